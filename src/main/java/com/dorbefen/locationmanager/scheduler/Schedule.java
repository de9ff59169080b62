/*
 * Turns a schedule string into a start and end Calendar, plus either a list of weekday numbers or
 * a fixed date range, and answers whether a moment falls inside it. The constructor parses once.
 * For weekday schedules only the hour and minute of the stored times matter, and resetToDate moves
 * them onto the day being checked. Date-based schedules keep their parsed dates, so isExpired
 * compares the real end with the current time.
 */
package com.dorbefen.locationmanager.scheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Schedule {
    public Calendar startTime;
    public Calendar endTime;
    /**
     * Holds Calendar.DAY_OF_WEEK values; it stays empty for date-based schedules, which
     * isWithinSchedule never checks against it.
     */
    private List<Integer> daysOfWeek = new ArrayList<>();
    private boolean isDateBased = false;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(StringDecoderAlt.decode("")));
    private static Pattern datePattern = Pattern.compile(StringDecoder.decode(StringDecoderAlt.decode("")));

    public Schedule(String schedule) {
        parseSchedule(schedule);
    }
    /**
     * For weekday schedules this first moves the shared start and end fields onto timeToCheck's
     * day and rejects days not listed; the result then rests only on timeToCheck being before
     * endTime.
     */
    public boolean isWithinSchedule(Calendar timeToCheck) {
        if (!isDateBased) {
            resetToDate(timeToCheck);
            if (!isDayScheduled(timeToCheck.get(Calendar.DAY_OF_WEEK))) {
                return false;
            }
        }
        return timeToCheck.before(endTime);
    }

    public boolean isDateBased() {
        return isDateBased;
    }

    public boolean isExpired() {
        Calendar now = Calendar.getInstance(Locale.US);
        return now.after(endTime);
    }

    // Moves the daily start/end times onto the given day; date-based schedules keep their dates
    public void resetToDate(Calendar date) {
        if (isDateBased) return;
        startTime.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
        startTime.set(Calendar.YEAR, date.get(Calendar.YEAR));
        endTime.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
        endTime.set(Calendar.YEAR, date.get(Calendar.YEAR));
        // This handles overnight windows: with start 22:00 and end 06:00 on the same day, the end
        // is earlier, so it moves to 06:00 on the next day.
        if (endTime.before(startTime)) {
            endTime.add(Calendar.DAY_OF_YEAR, 1);
        }
    }
    private void parseSchedule(String schedule) {
        // pairs[0] is the day or date part and pairs[1] the time part; every path reads pairs[1],
        // so a string with one part throws ArrayIndexOutOfBoundsException.
        String[] pairs = schedule.split(StringDecoder.decode(StringDecoderAlt.decode("")));

        startTime = Calendar.getInstance(Locale.US);
        endTime = Calendar.getInstance(Locale.US);
        // The first part is either a date range or a range/list of weekdays
        if (pairs[0].contains(StringDecoder.decode(StringDecoderAlt.decode("")))) {
            if (datePattern.matcher(pairs[0]).matches()) {
                isDateBased = true;
                String[] dateParts = pairs[0].split(StringDecoder.decode(StringDecoderAlt.decode("")));
                startTime.set(Calendar.YEAR, Integer.parseInt(dateParts[0]));
                // Calendar months are zero-based, so a parsed 3 becomes MONTH 2, which is March.
                startTime.set(Calendar.MONTH, Integer.parseInt(dateParts[1]) - 1);
                startTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateParts[2]));
                if (datePattern.matcher(pairs[1]).matches()) {
                    String[] endDateParts = pairs[1].split(StringDecoder.decode(StringDecoderAlt.decode("")));
                    endTime.set(Calendar.YEAR, Integer.parseInt(endDateParts[0]));
                    endTime.set(Calendar.MONTH, Integer.parseInt(endDateParts[1]) - 1);
                    endTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(endDateParts[2]));
                    // When both ends are dates, each date's fourth field is its time of day; the
                    // two are joined back into pairs[1] so the time parsing below handles both
                    // cases alike.
                    pairs[1] = dateParts[3] + StringDecoder.decode(StringDecoderAlt.decode("")) + endDateParts[3];
                } else {
                    // With only a start date, the end falls on that same date, and pairs[1] is
                    // read as the time range.
                    endTime.set(Calendar.YEAR, startTime.get(Calendar.YEAR));
                    endTime.set(Calendar.MONTH, startTime.get(Calendar.MONTH));
                    endTime.set(Calendar.DAY_OF_MONTH, startTime.get(Calendar.DAY_OF_MONTH));
                }
            } else {
                String[] dayParts = pairs[0].split(StringDecoder.decode(StringDecoderAlt.decode("")));
                Integer rangeStart = Integer.parseInt(dayParts[0]);
                Integer rangeStop = Integer.parseInt(dayParts[1]);
                // The range is inclusive: 2 to 6 adds 2, 3, 4, 5 and 6, while a start above the
                // stop adds nothing, so no day matches.
                for (int i = rangeStart; i <= rangeStop; i++) {
                    daysOfWeek.add(i);
                }
            }
        } else {
            String[] dayParts = pairs[0].split(StringDecoder.decode(StringDecoderAlt.decode("")));
            for (int i=0; i<dayParts.length; i++) {
                daysOfWeek.add(Integer.parseInt(dayParts[i]));
            }
        }
        String[] timeParts = pairs[1].split(StringDecoder.decode(StringDecoderAlt.decode("")));


        String[] startTimeParts = timeParts[0].split(StringDecoder.decode(StringDecoderAlt.decode("")));
        startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTimeParts[0]));
        startTime.set(Calendar.MINUTE, Integer.parseInt(startTimeParts[1]));
        // Zeroing seconds and milliseconds makes comparisons depend only on hour and minute, not
        // on the instant getInstance captured.
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        String[] endTimeParts = timeParts[1].split(StringDecoder.decode(StringDecoderAlt.decode("")));
        endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTimeParts[0]));
        endTime.set(Calendar.MINUTE, Integer.parseInt(endTimeParts[1]));
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);

        // Only date-based schedules roll the end forward here; weekday schedules do it in
        // resetToDate each time they are moved onto a day.
        if (isDateBased) {
            if (endTime.before(startTime)) {
                endTime.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
    }
    public Boolean isDayScheduled(int day) {
        return daysOfWeek.contains(day);
    }
    @Override
    public String toString() {
        return StringDecoder.decode(StringDecoderAlt.decode("")) + dateFormat.format(startTime.getTime()) + StringDecoder.decode(StringDecoderAlt.decode("")) + dateFormat.format(endTime.getTime()) + StringDecoder.decode(StringDecoderAlt.decode("")) + daysOfWeek + StringDecoder.decode(StringDecoderAlt.decode(""));
    }
}
