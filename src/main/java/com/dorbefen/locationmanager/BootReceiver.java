/*
 * Handles broadcasts sent to the app. It gets the BackgroundGeolocation instance, logs the action
 * under a header that includes the package name, and runs handleBoot for either of two matching
 * actions. handleBoot checks Settings in a fixed order: stop-on-terminate aborts with a warning,
 * start-on-boot turned off aborts silently, and then the scheduler and tracking each start on
 * their own if enabled.
 */
package com.dorbefen.locationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        BackgroundGeolocation.getInstance(context, intent);

        String action = intent.getAction();
        StringBuffer msg = new StringBuffer();
        msg.append(TSLog.header(StringDecoder.decode(LocationService$ActivityRecognitionService.l(""))+context.getPackageName()));
        msg.append(TSLog.boxRow(action));
        TSLog.logger.info(msg.toString());

        // Both actions are compared without regard to case and go to the same handler; any other
        // action is only logged.
        if (action.equalsIgnoreCase(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")))) {
            handleBoot(context, intent);
        } else if (action.equalsIgnoreCase(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")))) {
            handleBoot(context, intent);
        }
    }

    private void handleBoot(Context context, Intent intent)
    {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context, intent);
        // Stop-on-terminate is checked first, so it overrides start-on-boot even when both are
        // set.
        if (Settings.getStopOnTerminate()) {
            TSLog.logger.warn(StringDecoder.decode(LocationService$ActivityRecognitionService.l("")));
            return;
        }
        if (!Settings.getStartOnBoot()) { return; }

        Settings.print();

        // The scheduler and tracking checks are independent, so when both flags are set both
        // starts happen, scheduler first.
        if (Settings.getSchedulerEnabled()) {
            bgGeo.startSchedule();
        }

        if (Settings.getEnabled()) {
            bgGeo.startOnBoot();
        }
    }
}
