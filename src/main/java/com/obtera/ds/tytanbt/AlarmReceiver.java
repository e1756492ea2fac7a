package com.obtera.ds.tytanbt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.screens.DebugLog;
import app.screens.PackageNames;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        DebugLog.logInfo(MainActivity.TAG, "AlarmReceiver onReceive context:" + context.toString());

			SharedPreferences prefs = context.getSharedPreferences(PackageNames.PARK_PACKAGE, Context.MODE_PRIVATE);
			// A true flag marks this alarm as the early reminder, not the end of parking.
			boolean reminderOnTime = prefs.getBoolean(PrefKeys.showReminderKey, false);

			// Settings and locale are loaded before any text is read, so notifications use the app
			// language.
			AppSettings.loadSettings2(context);

			AppSettings.setLocale2(context, AppSettings.appLocale);

			if (reminderOnTime) {
				// Cleared with commit before rescheduling, so the next alarm takes the final
				// branch.
				prefs.edit().putBoolean(PrefKeys.showReminderKey, false).commit(); //show reminder only once time for one park count
				// show push notification BEFORE final message

				long time;
				String reminderMsg;
				reminderMsg = context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_REMINDER_TEXT);
				reminderMsg = reminderMsg.replace("%minutes%", "2");

				AppSettings.showNotification3(context, context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TITLE), reminderMsg, false, AppSettings.useVibrations);

				// Keep this delay in step with the minute count written into the reminder text.
				time = 120;
				AlarmScheduler.setAlarm2(context, time);

			} else {
				AppState.parkometerEnabled = false;
				prefs.edit().putBoolean(PrefKeys.isStartedKey, false).commit(); //save because parking not started

				AppSettings.showNotification3(context, context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TITLE), context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TEXT), false, AppSettings.useVibrations);
				MainActivity main = MainActivity.instance;
				// Brings the app forward only when no activity exists or it is paused; NEW_TASK is
				// needed to start an activity from a receiver context.
				if (main == null || main.paused) {
                    Intent launchIntent = new Intent();
                    launchIntent.setClassName(context.getPackageName(), MainActivity.class.getName());
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					launchIntent.putExtra(AlarmScheduler.launchFromAlarmExtra, true);
                    context.startActivity(launchIntent);

				}
			}
	}
}
