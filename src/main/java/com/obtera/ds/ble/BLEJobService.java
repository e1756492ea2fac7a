/*
 * Runs as a scheduled job. It reloads settings and locale, then either runs one background BLE
 * pass and schedules the next job, or sends a stop for the active car's persistent connection,
 * which ends the chain. Either way it refreshes the BLE notification and marks the job finished
 * before returning.
 */
package com.obtera.ds.ble;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.obtera.ds.tytanbt.Common;
import com.obtera.ds.tytanbt.MainActivity;

import app.screens.DebugLog;

import scheduling.BackgroundScheduler;

public class BLEJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters pars) {
        DebugLog.logDebug("TytanBT-BLE", "- - - - - - - - - - - - - - - - - - - -  BLEJobService onStartJob() - - - - - - - - - - - - - - - - - - - - ");

        Common.loadSettings(getApplicationContext());
        Common.setLocale(this, Common.appLocale);
            if (BleController.isBLEBackgroundNeeded(getApplicationContext())) {
                BleController.backgroundTask(BLEJobService.this);

                BackgroundScheduler.scheduleJob(getApplicationContext());

            } else {
                BleController.sendBLEPersistConnStop(getApplicationContext(), MainActivity.getActiveCarId());
            }
            BleController.updateBLENotification(getApplicationContext());

        jobFinished(pars, false); // finalize job; the active branch has scheduled the next one
        return true;
    }


    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        DebugLog.logDebug("TytanBT-BLE", "--- BLEJobService onStopJob() ---");

        // Returning true asks the system to reschedule the job when it is stopped early.
        return true;
    }
}
