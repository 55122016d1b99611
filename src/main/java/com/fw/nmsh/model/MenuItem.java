/*
 * Plain public fields: the icon and label resource ids plus the tap listener.
 */
package com.fw.nmsh.model;

import android.view.View;

/**
 * A cell of the Home menu; labelRes 0 marks an empty padding cell.
 */
public class MenuItem {
	public int iconRes;
	public int labelRes;
	public View.OnClickListener listener;
}
