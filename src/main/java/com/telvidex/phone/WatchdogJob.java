/*
 * Runs a persisted periodic system job that checks whether Userland reports the service as held.
 * If it does not, the job starts TelvidexService with the CHECK action; schedule leaves an already
 * pending job untouched.
 */
package com.telvidex.phone;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

/**
 * Периодическое задание системы: если сервис не держится, поднимает
 * его снова.
 */
public final class WatchdogJob extends JobService {

    /**
     * Fixed id, so schedule can find an existing job and not register it twice.
     */
    private static final int JOB_ID = 1;

    /** Минимум, который JobScheduler вообще принимает за период. */
    private static final long PERIOD_MS = 15 * 60 * 1000L;

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Задание уже взведено.
        if (scheduler.getPendingJob(JOB_ID) != null) {
            return;
        }
        // Persisted, so the job survives a reboot, which requires the app to hold the
        // boot-completed permission.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, WatchdogJob.class))
                .setPeriodic(PERIOD_MS)
                .setPersisted(true)
                .build();
        if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
            Log.w("TelvidexPhone", "could not schedule the watchdog job");
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i("TelvidexPhone", "trigger: watchdog job");
        if (!new Userland(this).held()) {
            TelvidexService.start(this, "com.telvidex.phone.action.CHECK");
        }
        // Returning false says the work is finished synchronously, so jobFinished is never needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false: the job is not retried when stopped, and the periodic schedule runs it again
        // anyway.
        return false;
    }
}
