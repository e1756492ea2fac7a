/*
 * Broadcast hook that only logs and asks BackgroundScheduler to schedule the BLE job, so the job
 * chain can be restarted from whatever broadcast reaches this receiver.
 */
package com.obtera.ds.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import scheduling.BackgroundScheduler;

import app.screens.DebugLog;

public class BLEJobServiceReceiver extends BroadcastReceiver {
    public BLEJobServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
            DebugLog.logDebug("TytanBT-BLE", "BLEJobServiceReceiver onReceive()");
            BackgroundScheduler.scheduleJob(context);
    }
}
