/*
 * Queues a single run of BLEJobService a few seconds ahead; the job is one-shot, not periodic.
 */
package scheduling;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.obtera.ds.ble.BLEJobService;

/** Schedules BLEJobService, which runs BleController's background task. */
public class BackgroundScheduler {

    static final int JOB_ID = 12332;

    public static void scheduleJob(Context context) {
        // A minimum latency of 5000 ms and an override deadline of 6000 ms make the job run
        // between 5 and 6 s after scheduling; reusing JOB_ID replaces any job with the same id.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, BLEJobService.class))
                .setMinimumLatency(5000)
                .setOverrideDeadline(6000)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(job);
    }
}
