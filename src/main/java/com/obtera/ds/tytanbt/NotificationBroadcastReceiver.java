/*
 * Stops the siren alarm when the broadcast's com.obtera.ds.tytan.action extra equals
 * notificationSwipe, ignoring case. Other intents are ignored, and any exception is logged rather
 * than thrown.
 */
package com.obtera.ds.tytanbt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.screens.DebugLog;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String actionName = intent.getStringExtra("com.obtera.ds.tytan.action");
			if (actionName != null && actionName.equalsIgnoreCase("notificationSwipe")) {
				Common.stopSireneAlarm(context);
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			DebugLog.logInfo(MainActivity.TAG, "NotificationBroadcastReceiver Exception: "+e.toString());
		}
	}

}
