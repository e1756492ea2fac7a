/*
 * Handles the parking-meter alarm broadcast in two stages, chosen by a saved reminder flag. If the
 * flag is set, it clears the flag, posts a reminder notification and sets a follow-up alarm. If
 * the flag is clear, it ends the parking session, posts the final notification and opens
 * MainActivity when that activity is missing or paused. Example: the first alarm finds the flag
 * true and sets another alarm with 120; that second alarm finds the flag false and takes the
 * ending branch.
 */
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
			boolean reminderOnTime = prefs.getBoolean(ParkingMeterFragment.showReminderKey, false);

			// Settings are loaded before Common.appLocale and Common.useVibrations are read below.
			Common.loadSettings(context);

			Common.setLocale(context, Common.appLocale);

			if (reminderOnTime) {
				// commit writes synchronously, so the flag is already false before the follow-up
				// alarm is set.
				prefs.edit().putBoolean(ParkingMeterFragment.showReminderKey, false).commit(); //show reminder only once time for one park count
				// show push notification BEFORE final message

				long time;
				String reminderMsg;
				reminderMsg = context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_REMINDER_TEXT);
				reminderMsg = reminderMsg.replace("%minutes%", "2");

				Common.showNotification(context, context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TITLE), reminderMsg, false, Common.useVibrations);

				time = 120;
				ParkingMeterFragment.setAlarm(context, time);

			} else {
				HomeFragment.parkometerEnabled = false;
				prefs.edit().putBoolean(ParkingMeterFragment.isStartedKey, false).commit(); //save because parking not started

				Common.showNotification(context, context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TITLE), context.getString(R.string.STR_PARKINGMETER_NOTIFICATION_TEXT), false, Common.useVibrations);
				MainActivity main = MainActivity.instance;
				// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
				// context.
				if (main == null || main.paused) {
                    Intent launchIntent = new Intent();
                    launchIntent.setClassName(context.getPackageName(), MainActivity.class.getName());
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					launchIntent.putExtra(ParkingMeterFragment.launchFromAlarmExtra, true);
                    context.startActivity(launchIntent);

				}
			}
	}
}
