/*
 * Alarm-driven BLE handler. On LOLLIPOP and later it reloads settings and locale. While background
 * BLE is needed, it calls BleController.setAlarm and then runs one background pass; the BLE
 * notification is refreshed on every call.
 */
package com.obtera.ds.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obtera.ds.tytanbt.Common;

import app.screens.DebugLog;

public class JokerAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logDebug("TytanBT-BLE",  "- - - - - - - - - - - - - - - - - - - - JokerAlarmReceiver onReceive() - - - - - - - - - - - - - - - - - - - -");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Common.loadSettings(context);
            Common.setLocale(context, Common.appLocale);
            if (BleController.isBLEBackgroundNeeded(context)) {
                // setAlarm runs before backgroundTask, so the next alarm is already set even if
                // the pass throws.
                BleController.setAlarm(context, 5000L, false, 101);
                BleController.backgroundTask(context);
        }
	}
        BleController.updateBLENotification(context);
    }
}
