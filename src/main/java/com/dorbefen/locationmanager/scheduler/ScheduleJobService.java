/*
 * Rebuilds the scheduled on/off flag as an Intent and runs ScheduleAlarmReceiver's handling
 * synchronously, inside the job.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

/**
 * The job that TSScheduleManager schedules on API 22 and up: hands its extras on to ScheduleAlarmReceiver.
 */
public class ScheduleJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Intent intent = new Intent(this, ScheduleAlarmReceiver.class);
        // Only the enabled flag is passed on, and a missing extra reads as false.
        intent.putExtra(ScheduleAlarmReceiver.EXTRA_ENABLED, params.getExtras().getBoolean(ScheduleAlarmReceiver.EXTRA_ENABLED));
        new ScheduleAlarmReceiver().onReceive(this, intent);
        // Returning false tells the scheduler the work has already finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
