/*
 * Wakeful variant of the alarm handler. On LOLLIPOP and later it reloads settings and copies the
 * BLE-use and paired-vehicle checks into BleController's jokerThreadRunning and advertisingStarted
 * flags. It then calls setAlarm and backgroundTask without checking whether background BLE is
 * needed, and refreshes the notification on every call. It starts no service, so
 * WakefulBroadcastReceiver takes no wake lock here.
 */
package com.obtera.ds.ble;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obtera.ds.tytanbt.Common;

import app.screens.DebugLog;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class JokerAlarmWakefulReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logDebug("TytanBT-BLE", "- - - - - - - - - - - - - - - - - - - - JokerAlarmWakefulReceiver onReceive() - - - - - - - - - - - - - - - - - - - -");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Common.loadSettings(context);

            // Both flags are overwritten from the current settings each time this receiver runs.
            BleController.jokerThreadRunning = BleController.isBLEUse();
            BleController.advertisingStarted = BleController.isActiveVehicleBLEPaired();

            if (!BleController.jokerThreadRunning) {
                if (BleController.advertisingStarted) {
                }
            }

            BleController.setAlarm(context, 5000L, false, 101);
            BleController.backgroundTask(context);
        }
        BleController.updateBLENotification(context);
    }
}
