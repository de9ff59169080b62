/*
 * Handles the scheduler's alarm broadcast. It reads whether tracking should now be on, stores
 * that, asks the schedule manager to schedule from the current time, and then starts or stops
 * tracking and posts a ScheduleEvent. If the scheduler setting is off, it stops the manager and
 * returns without changing the tracking state.
 */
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
    public static String EXTRA_ENABLED = StringDecoder.decode(StringDecoderAlt.decode(""));

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra counts as false, so this alarm then turns tracking off.
        Boolean enabled = intent.getBooleanExtra(StringDecoder.decode(StringDecoderAlt.decode("")), false);
        
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context.getApplicationContext(), intent);
        Settings.load(context.getApplicationContext());

        if (!Settings.getSchedulerEnabled()) {

            TSLog.logger.warn(TSLog.warn(StringDecoder.decode(StringDecoderAlt.decode(""))));

            TSScheduleManager.getInstance(context).stop(context);
            
            return;
        }

        TSLog.logger.info(TSLog.header(StringDecoder.decode(StringDecoderAlt.decode("")) + enabled));

        // This is stored before scheduleAt, so the Settings.getEnabled() passed to it gives this
        // alarm's value.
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
