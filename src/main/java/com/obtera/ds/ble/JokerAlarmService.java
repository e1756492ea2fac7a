/*
 * IntentService that runs one BleController.backgroundTask per delivered intent on its worker
 * thread, then stops itself once its queue is empty. It never reads the intent's contents.
 */
package com.obtera.ds.ble;

import android.app.IntentService;
import android.content.Intent;

import app.screens.DebugLog;

public class JokerAlarmService extends IntentService {
    public JokerAlarmService() {
        // The name labels the IntentService worker thread.
        super("JokerAlarmService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.logDebug("TytanBT-BLE", "JokerAlarmService onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.logDebug("TytanBT-BLE", "JokerAlarmService onDestroy()");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DebugLog.logDebug("TytanBT-BLE", "JokerAlarmService onHandleIntent()");
        BleController.backgroundTask(this);
    }
}
