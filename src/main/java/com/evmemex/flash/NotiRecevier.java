package com.evmemex.flash;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alsatra.tentears.uc.R;

/**
 * Receives the alarm set by Tool.Notification and posts its "text" as a notification that opens
 * the game and then clears itself.
 */
public class NotiRecevier extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context, mainActivity.class), 0);
		Notification notification = new Notification.Builder(context)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(intent.getStringExtra("text"))
				.setSmallIcon(R.drawable.ic)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(0, notification);
	}
}
