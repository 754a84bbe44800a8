package com.evvera.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * NotificationSyncJobService - job service behind the sync alarm: a periodic backup job that
 * keeps the sync going when alarms are deferred, and a one-off connected-retry job that runs the
 * sync once a network is there.
 */
public class NotificationSyncJobService extends JobService {

    private static final int BACKUP_JOB_ID = 2002;
    private static final int CONNECTED_RETRY_JOB_ID = 2003;
    // The shortest period that JobScheduler allows.
    private static final long BACKUP_INTERVAL_MS = 15 * 60 * 1000L;

    /** Schedules (or replaces) the periodic backup job, which needs a network **/
    public static void scheduleJob(Context context) {
        schedule(context, builder(context, BACKUP_JOB_ID).setPeriodic(BACKUP_INTERVAL_MS));
    }

    /** Schedules (or replaces) a one-off sync that runs as soon as a network is connected **/
    public static void scheduleConnectedRetry(Context context) {
        schedule(context, builder(context, CONNECTED_RETRY_JOB_ID));
    }

    private static JobInfo.Builder builder(Context context, int jobId) {
        return new JobInfo.Builder(jobId, new ComponentName(context, NotificationSyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
    }

    private static void schedule(Context context, JobInfo.Builder builder) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) scheduler.schedule(builder.build());
        } catch (Exception ignored) {}
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Network logic MUST be executed on a background thread
        new Thread(() -> {
            try {
                NotificationSyncReceiver.performNotificationCheckSync(getApplicationContext());
            } catch (Exception ignored) {
            } finally {
                jobFinished(params, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
