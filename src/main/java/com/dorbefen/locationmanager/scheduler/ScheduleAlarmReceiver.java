package com.dorbefen.locationmanager.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ScheduleAlarmReceiver extends BroadcastReceiver {
    public static String EXTRA_ENABLED = ScheduleJobService$ScheduleEvent.decode(ScheduleJobService$ScheduleJobService$ScheduleEvent.onStopJob(""));

    @Override
    public void onReceive(Context context, Intent intent) {
        Boolean enabled = intent.getBooleanExtra(ScheduleJobService$ScheduleEvent.decode(ScheduleJobService$ScheduleJobService$ScheduleEvent.onStopJob("")), false);
        
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context.getApplicationContext(), intent);
        Settings.load(context.getApplicationContext());

        if (!Settings.getSchedulerEnabled()) {

            TSLog.logger.warn(TSLog.warn(ScheduleJobService$ScheduleEvent.decode(ScheduleJobService$ScheduleJobService$ScheduleEvent.onStopJob(""))));

            TSScheduleManager.getInstance(context).stop(context);
            
            return;
        }

        TSLog.logger.info(TSLog.header(ScheduleJobService$ScheduleEvent.decode(ScheduleJobService$ScheduleJobService$ScheduleEvent.onStopJob("")) + enabled));

        Settings.setEnabled(enabled);

        TSScheduleManager.getInstance(context).scheduleAt(context, Calendar.getInstance(Locale.US), Settings.getEnabled());

        if (enabled) {
            bgGeo.startOnSchedule();
        } else {
            bgGeo.stopOnSchedule();
        }

        EventBus.getDefault().post(new ScheduleEvent(enabled, Settings.getState()));
    }
}
