package com.fw.nmsh.tthl.activity;

import android.app.Activity;

// Only opened by the other screens; its label comes from the manifest
public class DeviceInfo extends Activity {}
