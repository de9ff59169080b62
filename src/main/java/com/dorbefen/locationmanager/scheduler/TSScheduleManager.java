/*
 * Turns a list of schedules from Settings into one pending wake-up that will switch tracking on or
 * off. start loads the schedules, sorts them by start time, sets the scheduler-enabled flag and
 * calls scheduleAt with the current time and the current tracking state. scheduleAt finds the
 * first schedule covering that time and books one alarm at the next transition, stepping forward a
 * day at a time when nothing applies. Bookings go through JobScheduler on API 22 and up and
 * through AlarmManager below that. Both use one fixed identity, so a new booking replaces the old
 * one and cancelScheduled removes it. Config-change events from EventBus trigger reload, which
 * clears the cached schedules and restarts only if the scheduler was running.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Manages tracking via Android's tool for scheduling alarms.
 */

public class TSScheduleManager {

    /**
     * Volatile so the unsynchronized null check in getInstance(Context) sees a fully constructed
     * instance.
     */
    private static volatile TSScheduleManager instance;

    /**
     * Shared by scheduleAlarm and cancelScheduled; scheduling a job with an id already in use
     * replaces the pending job.
     */
    private static int JOB_ID         = 666;
    private SimpleDateFormat dateFormat;
    /**
     * Kept sorted by start time by loadSchedules and emptied by reload; scheduleAt takes the first
     * schedule that matches, so this order decides which overlapping schedule wins.
     */
    private List<Schedule> schedules  = new ArrayList<>();
    /**
     * True only while loadSchedules is running; start returns at once while it is set.
     */
    private boolean isLoading         = false;

    /**
     * Returns the shared instance, loading Settings first when it is created.
     */
    public static TSScheduleManager getInstance(Context context) {
        // Settings is loaded with the application context before the instance is first built, so
        // later Settings reads find it populated.
        if (instance == null) {
            Settings.load(context.getApplicationContext());
            instance = getInstance();
        }
        return instance;
    }
    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    private static synchronized TSScheduleManager getInstance() {
        if (instance == null) {
            instance = new TSScheduleManager();
        }
        return instance;
    }

    public TSScheduleManager() {
        // Used only to format alarm times in scheduleAlarm's log line; Locale.US keeps that output
        // the same on every device locale.
        dateFormat = new SimpleDateFormat(StringDecoder.decode(StringDecoderAlt.decode("")), Locale.US);

        EventBus eventBus = EventBus.getDefault();
        // Avoids registering the same subscriber twice.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * ASYNC delivery runs reload on a background thread, so the posting thread does not wait on
     * this synchronized method.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Reloads only when the one setting tested here has changed; other config changes leave
        // the schedules alone.
        if (Settings.changed(StringDecoder.decode(StringDecoderAlt.decode("")))) {
            reload(event.getContext());
        }
    }

    /**
     * Entry-point to start the ScheduleManager.  Only call this method when #schedule is configured and
     * Settings#schedulerEnabled == false
     */
    public synchronized void start(Context context) {
        if (isLoading) {
            return;
        }
        // An empty cache means a first start or a start after reload. If nothing can be loaded,
        // stop clears the flag and cancels any pending alarm. With a non-empty cache and the flag
        // already set, start does nothing, so no second booking is made.
        if (schedules.isEmpty()) {
            if (!loadSchedules()) {
                stop(context);
                return;
            }
        } else if (Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(StringDecoder.decode(StringDecoderAlt.decode("")));
            return;
        }
        // The flag is set before the first booking; reload and stop read it to decide whether a
        // restart or a log line is needed.
        Settings.setSchedulerEnabled(true);

        StringBuffer msg = new StringBuffer();
        msg.append(TSLog.header(StringDecoder.decode(StringDecoderAlt.decode(""))));
        for (Schedule schedule : schedules) {
            msg.append(TSLog.boxRow(schedule.toString()));
        }
        msg.append(StringDecoder.decode(StringDecoderAlt.decode("")));

        TSLog.logger.info(msg.toString());

        // Passing the current tracking state lets scheduleAt choose whether the next alarm turns
        // tracking on or off.
        scheduleAt(context.getApplicationContext(), Calendar.getInstance(Locale.US), Settings.getEnabled());
    }

    /**
     * Entry-point to stop the ScheduleManager.
     */
    public void stop(Context context) {
        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.info(TSLog.off(StringDecoder.decode(StringDecoderAlt.decode(""))));
        }
        Settings.setSchedulerEnabled(false);
        // Cancels even when the flag was already false, so a stray pending alarm is removed
        // anyway.
        cancelScheduled(context.getApplicationContext());
    }

    /**
     * Stop/start if Scheduler is currently running and settings have been changed.
     */
    public synchronized void reload(Context context) {
        // Always cleared, so the next start or scheduleAt reloads from Settings. Clearing the flag
        // before start lets start book afresh; if no schedules remain, start's stop path leaves
        // the scheduler off.
        schedules.clear();
        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.debug(TSLog.calendar(StringDecoder.decode(StringDecoderAlt.decode(""))));
            cancelScheduled(context.getApplicationContext());
            Settings.setSchedulerEnabled(false);
            start(context.getApplicationContext());
        }
    }

    /**
     * Process a schedule for the given calendar-time and schedules one alarm to start or stop tracking.
     *
     * The given calendar instance is iterated and re-used to check subsequent days.
     */
    public synchronized void scheduleAt(Context context, Calendar calendar, final Boolean enabled) {
        Context appContext = context.getApplicationContext();
        if (schedules.isEmpty() && !loadSchedules()) {
            stop(appContext);
            return;
        }

        Calendar now = Calendar.getInstance();
        // toDays truncates, so 6 days 23 hours gives 6 and the search goes on, while 7 days ends
        // it. This bounds the day-by-day recursion below to about a week.
        long millis = calendar.getTimeInMillis() - now.getTimeInMillis();
        long days = TimeUnit.MILLISECONDS.toDays(millis);

        if (days >= 7) {
            TSLog.logger.warn(TSLog.warn(StringDecoder.decode(StringDecoderAlt.decode(""))));
            return;
        }

        // The weekday is used only in log messages.
        final int day = calendar.get(Calendar.DAY_OF_WEEK);

        TSLog.logger.debug(TSLog.calendar(StringDecoder.decode(StringDecoderAlt.decode("")) + day + StringDecoder.decode(StringDecoderAlt.decode(""))));

        Schedule match = null;
        for (Schedule schedule : schedules) {
            if (!schedule.isWithinSchedule(calendar)) { continue; }
            match = schedule;
            break;
        }

        if (match != null) {
            // Inside the window: if tracking is off, turn it on right away at this time; if it is
            // on, book the switch-off at the window's end.
            if (calendar.after(match.startTime) && calendar.before(match.endTime)) {
                if (!enabled) {
                    TSLog.logger.debug(TSLog.calendar(StringDecoder.decode(StringDecoderAlt.decode(""))));
                    scheduleAlarm(appContext, true, calendar);
                } else {
                    scheduleAlarm(appContext, false, match.endTime);
                }
            } else if (calendar.before(match.startTime)) {
                if (enabled) {
                    TSLog.logger.debug(TSLog.calendar(StringDecoder.decode(StringDecoderAlt.decode(""))));
                    scheduleAlarm(appContext, false, calendar);
                } else {
                    scheduleAlarm(appContext, true, match.startTime);
                }
            } else if (calendar.after(match.endTime)) {
                if (enabled) {
                    TSLog.logger.debug(TSLog.calendar(StringDecoder.decode(StringDecoderAlt.decode(""))));
                    scheduleAlarm(appContext, false, calendar);

                } else {
                    TSLog.logger.debug(TSLog.calendar(StringDecoder.decode(StringDecoderAlt.decode(""))));
                    // Moves to midnight of the next day; seconds and milliseconds are kept from
                    // the incoming calendar. For example, Tuesday 21:30 after an 18:00 end with
                    // tracking off becomes Wednesday 00:00, which is then checked again.
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    scheduleAt(appContext, calendar, enabled);
                }
            } else {
                TSLog.logger.warn(TSLog.warn(StringDecoder.decode(StringDecoderAlt.decode(""))));
            }
        } else {
            // No matching schedule: disable now if enabled, otherwise check the next day.
            if (enabled) {
                // No schedule matches: tracking that is on is turned off right away; otherwise the
                // next day is tried.
                TSLog.logger.debug(TSLog.calendar(StringDecoder.decode(StringDecoderAlt.decode(""))));
                scheduleAlarm(appContext, false, calendar);
            } else {
                TSLog.logger.debug(TSLog.calendar(StringDecoder.decode(StringDecoderAlt.decode("")) + day + StringDecoder.decode(StringDecoderAlt.decode(""))));
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                scheduleAt(appContext, calendar, enabled);
            }
        }
    }

    public void cancelScheduled(Context context) {
        Context appContext  = context.getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            JobScheduler scheduler = (JobScheduler) appContext.getSystemService(StringDecoder.decode(StringDecoderAlt.decode("")));
            scheduler.cancel(JOB_ID);
        } else {
            Intent intent = new Intent(appContext, ScheduleAlarmReceiver.class);
            // Request code 0 and the same receiver class match the PendingIntent built in
            // scheduleAlarm; extras are not part of that match, so the alarm is cancelled whatever
            // flag it carries.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);

            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(StringDecoder.decode(StringDecoderAlt.decode("")));
            alarmManager.cancel(alarmIntent);
        }
    }

    private void scheduleAlarm(Context context, Boolean enabled, Calendar at) {
        Context appContext          = context.getApplicationContext();
        Locale locale               = Locale.getDefault();

        TSLog.logger.info(TSLog.calendar(StringDecoder.decode(StringDecoderAlt.decode(""))
                + (enabled ? StringDecoder.decode(StringDecoderAlt.decode("")) : StringDecoder.decode(StringDecoderAlt.decode("")))
                + StringDecoder.decode(StringDecoderAlt.decode(""))
                + dateFormat.format(at.getTime())
                + StringDecoder.decode(StringDecoderAlt.decode(""))
                + at.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale))
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            PersistableBundle extras = new PersistableBundle();
            // The receiving job reads this flag to learn whether to start or stop tracking.
            extras.putBoolean(StringDecoder.decode(StringDecoderAlt.decode("")), enabled);

            // Times in the past or present give an offset of 0, so the job runs as soon as
            // possible. Equal minimum latency and deadline pin the run time; for example, at 10:00
            // with now at 09:45 the offset is 900000 ms.
            Calendar now = Calendar.getInstance(Locale.US);
            long offset = 0;
            if (at.after(now)) {
                offset = at.getTimeInMillis() - now.getTimeInMillis();
            }
            TSLog.logger.debug(TSLog.info(StringDecoder.decode(StringDecoderAlt.decode("")) + offset));

            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(appContext, ScheduleJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setOverrideDeadline(offset)
                    .setMinimumLatency(offset)
                    .setRequiresDeviceIdle(false)
                    .setRequiresCharging(false)
                    .setExtras(extras)
                    .setPersisted(false);           // Not kept across reboots

            JobScheduler scheduler = (JobScheduler) appContext.getSystemService(StringDecoder.decode(StringDecoderAlt.decode("")));
            scheduler.schedule(builder.build());

        } else {
            Intent alarmIntent = new Intent(appContext, ScheduleAlarmReceiver.class);
            alarmIntent.putExtra(StringDecoder.decode(StringDecoderAlt.decode("")), enabled);
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent, so the new enabled extra is the
            // one delivered.
            PendingIntent pending = PendingIntent.getBroadcast(appContext, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(StringDecoder.decode(StringDecoderAlt.decode("")));
            // Use exact alarms where the platform supports them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On M and above the alarm is exact and also fires in Doze; on KitKat setExact
                // avoids the batching that plain set allows there; on older versions set is
                // already exact.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), pending);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), pending);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), pending);
            }
        }
    }

    /**
     * Loads the schedules from Settings#getSchedule, sorted by start time.
     * Returns true if at least one schedule was loaded.
     */
    private boolean loadSchedules() {
        JSONArray scheduleStrings = Settings.getSchedule();
        // Null or empty input returns false and leaves the cached list untouched.
        if ((scheduleStrings == null) || (scheduleStrings.length() == 0)) {
            TSLog.logger.warn(TSLog.warn(StringDecoder.decode(StringDecoderAlt.decode(""))));
            return false;
        }

        isLoading = true;

        for (int i = 0; i < scheduleStrings.length(); i++) {
            try {
                // An entry that fails to parse is logged and skipped; the remaining entries still
                // load.
                Schedule schedule = new Schedule(scheduleStrings.getString(i));
                // Don't add date-based schedules that have already expired
                if (schedule.isDateBased() && schedule.isExpired()) { continue; }
                schedules.add(schedule);
            } catch (JSONException | IndexOutOfBoundsException | NumberFormatException e) {
                TSLog.logger.error(TSLog.error(StringDecoder.decode(StringDecoderAlt.decode(""))), e);
            }
        }
        // Ensure schedule is in memory sorted by time.
        Collections.sort(schedules, new Comparator<Schedule>() {
            @Override
            public int compare(Schedule a, Schedule b) {
                // Equal start times compare as 0, and Collections.sort is stable, so those keep
                // their order from Settings.
                if (a.startTime.before(b.startTime)) {
                    return -1;
                } else if (a.startTime.after(b.startTime)) {
                    return 1;
                }
                return 0;
            }
        });

        isLoading = false;

        // False when every entry was expired or failed to parse.
        return !schedules.isEmpty();
    }

    /**
     * Stops only when Settings asks for it, but always unregisters, so the singleton no longer
     * receives config events.
     */
    public void onTerminate(Context context) {
        if (Settings.getStopOnTerminate()) {
            stop(context);
        }

        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }
}
