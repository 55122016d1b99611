/*
 * Keeps the app in the foreground with an ongoing, low-importance notification whose tap opens
 * DeviceTracking; it does no other work and refuses binding.
 */
package com.fw.nmsh.tthl.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.fw.nmsh.R;
import com.fw.nmsh.tthl.activity.DeviceTracking;

/**
 * The background service of a login: it runs in the foreground with a notification that leads
 * back to the tracking screen, from start until logout or exit stops it.
 */
public class Alert extends Service {
	/**
	 * startForeground needs a non-zero id, and reusing 1 on every start replaces the one
	 * notification instead of adding more.
	 */
	static final int NOTIFICATION_ID = 1;
	static final String CHANNEL_ID = "alert";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification.Builder builder;
		// Since Android O a notification needs a channel; creating one with an existing id only
		// updates it, so repeated starts still leave one channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		// Android 12 and later require a mutability flag. The fixed request code 0 and an equal
		// intent make every start reuse one PendingIntent.
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, DeviceTracking.class), PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.alert_running)).setContentIntent(open).setOngoing(true);
		startForeground(NOTIFICATION_ID, builder.build());
		// START_STICKY has the system recreate the service after killing it; the restart may pass
		// a null intent, which this method never reads.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
