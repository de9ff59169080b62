/*
 * Reads the logback SQLite log tables from the database file that TSLog names, and either renders
 * them as text or empties them. exportLogs first gathers the exception trace lines into a map
 * keyed by event id. It then walks the events ordered on their timestamp and hands each row, with
 * that map, to formatEvent, which builds one line per event. exportLogs and clearLogs both hold
 * the LogExporter class lock while they use the database, and that also keeps the shared date
 * formatter on one thread at a time. Every literal passes through StringCipher and then
 * StringDecoder before use.
 */
package com.dorbefen.locationmanager.logger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ch.qos.logback.classic.db.names.ColumnName;
import ch.qos.logback.classic.db.names.DefaultDBNameResolver;
import ch.qos.logback.classic.db.names.TableName;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LogExporter {
    /**
     * Maps logback's table and column enums to their default SQL names; every query and column
     * lookup in this class goes through it.
     */
    private static DefaultDBNameResolver nameResolver                                = new DefaultDBNameResolver();
    /**
     * Shared by all calls, and SimpleDateFormat is not thread-safe, so format calls must stay
     * inside the class lock, as they do through formatEvent's only caller.
     */
    private static SimpleDateFormat      dateFormat                                  = new SimpleDateFormat(StringDecoder.decrypt(StringCipher.decrypt("")), Locale.ENGLISH);
    private static final String          prefixText                                  = StringDecoder.decrypt(StringCipher.decrypt(""));
    private static final String          suffixText                                  = StringDecoder.decrypt(StringCipher.decrypt(""));

    /**
     * Projection for the event query; formatEvent looks up each of these six columns by name on
     * the resulting cursor.
     */
    private static final String[] eventColumns = new String[] {
            ColumnName.EVENT_ID.toString(),
            ColumnName.TIMESTMP.toString(),
            ColumnName.LEVEL_STRING.toString(),
            ColumnName.CALLER_CLASS.toString(),
            ColumnName.CALLER_METHOD.toString(),
            ColumnName.FORMATTED_MESSAGE.toString()
    };

    static {
        // Runs once at class load, so timestamps use the default time zone of that moment; a later
        // zone change is not picked up.
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Returns every logged event as one string, or null when the database does not open. Two
     * passes run under the lock: exception rows first, then events.
     */
    public static String exportLogs() {
        SQLiteDatabase db = openLogDatabase(SQLiteDatabase.OPEN_READONLY);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(StringDecoder.decrypt(StringCipher.decrypt(""))));
            return null;
        }
        // One buffer serves twice: first it joins the trace lines of a single event, then, once
        // cleared, it collects the formatted output that is returned.
        StringBuffer sb = new StringBuffer();
        Cursor c = null;
        // This is the same lock clearLogs takes, so a clear cannot remove rows between the
        // exception pass and the event pass of an export.
        synchronized (LogExporter.class) {
            try {
                // Exception rows are sorted on the event id, so the trace lines of one event
                // arrive next to each other; the grouping loop below depends on that.
                c = db.query(
                        false,
                        nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION),
                        null,
                        null,
                        null,
                        null,
                        null,
                        ColumnName.EVENT_ID + StringDecoder.decrypt(StringCipher.decrypt("")),
                        null
                );

                Map<Long, String> exceptions = new HashMap<>();
                // 0 marks that no event has been seen yet, so the first row does not flush an
                // empty trace.
                long currentEventID = 0;

                while (c.moveToNext()) {
                    // Column 0 of this unprojected query is read as the event id.
                    long eventID = c.getInt(0);
                    // When the id changes, the lines gathered so far belong to the previous event.
                    // For example, with rows for ids 7, 7, 9, the two lines of 7 are stored when 9
                    // arrives, and the buffer starts afresh for 9.
                    if ((currentEventID != 0) && (eventID != currentEventID)) {
                        exceptions.put(currentEventID, sb.toString());
                        sb.setLength(0);
                    }
                    sb.append(c.getString(c.getColumnIndex(nameResolver.getColumnName(ColumnName.TRACE_LINE))) + StringDecoder.decrypt(StringCipher.decrypt("")));
                    currentEventID = eventID;
                }
                // The last event has no id change after it, so its trace is stored here; this is
                // skipped when the table had no rows.
                if (currentEventID != 0) {
                    exceptions.put(currentEventID, sb.toString());
                }
                sb.setLength(0);
                // Closed before c is reassigned, because the finally block only sees the second
                // cursor and could not close this one.
                c.close();

                c = db.query(
                        false,
                        nameResolver.getTableName(TableName.LOGGING_EVENT),
                        eventColumns,
                        null,
                        null,
                        null,
                        null,
                        ColumnName.TIMESTMP + StringDecoder.decrypt(StringCipher.decrypt("")),
                        null
                );

                while (c.moveToNext()) {
                    sb.append(formatEvent(c, exceptions));
                }
                c.close();

            } finally {
                // Covers an exception thrown partway through reading; after a normal run both
                // cursors are already closed and only the database is closed here.
                if((c != null) && !c.isClosed()){
                    c.close();
                }
                db.close();
            }
        }

        return sb.toString();
    }

    /**
     * Deletes all records from the database.
     * @return Whether the delete succeeded
     */
    public static boolean clearLogs() {
        // Opens the database writable; if it is not open, the call logs an error and reports
        // failure without deleting anything.
        SQLiteDatabase db = openLogDatabase(SQLiteDatabase.OPEN_READWRITE);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(StringDecoder.decrypt(StringCipher.decrypt(""))));
            return false;
        }

        int deleted = 0;

        synchronized (LogExporter.class) {
            try {
                // Event rows go first. Exception and property rows are removed only after that
                // delete returns a count, and a count of zero (an already empty table) still
                // counts as success.
                deleted = db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT), null, null);
                if (deleted >= 0) {
                    db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION), null, null);
                    db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_PROPERTY), null, null);
                    TSLog.logger.info(TSLog.ok(StringDecoder.decrypt(StringCipher.decrypt(""))));
                } else {
                    TSLog.logger.error(TSLog.error(StringDecoder.decrypt(StringCipher.decrypt(""))));
                }
            } finally {
                db.close();
            }
        }

        return deleted >= 0;
    }

    /**
     * Builds one line from the cursor's current row: timestamp, level, last piece of the caller
     * class, method, message, then the event's stored trace if the map has one, and finally a
     * closing separator. The cursor must already be on a row.
     */
    private static String formatEvent(Cursor c, Map<Long, String> exceptions) {
        StringBuffer sb = new StringBuffer(1024);

        try {
            // Read as an int and widened to long, the same way exportLogs reads ids, so the boxed
            // Long matches the map keys.
            long eventID = c.getInt(c.getColumnIndex(nameResolver.getColumnName(ColumnName.EVENT_ID)));

            // Millisecond timestamp
            long timestmp = c.getLong(c.getColumnIndex(nameResolver.getColumnName(ColumnName.TIMESTMP)));
            sb.append(dateFormat.format(timestmp)).append(StringDecoder.decrypt(StringCipher.decrypt("")));
            // Log level
            sb.append(c.getString(c.getColumnIndex(nameResolver.getColumnName(ColumnName.LEVEL_STRING)))).append(StringDecoder.decrypt(StringCipher.decrypt("")));
            // Class name
            sb.append(StringDecoder.decrypt(StringCipher.decrypt("")));
            // Only the last piece of the split caller class is kept; if the split yields no
            // pieces, nothing is appended.
            String[] parts = c.getString(c.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_CLASS))).split(StringDecoder.decrypt(StringCipher.decrypt("")));
            if (parts.length > 0) {
                sb.append(parts[parts.length - 1]);
            }
            sb.append(StringDecoder.decrypt(StringCipher.decrypt("")));
            // Class method
            sb.append(c.getString(c.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_METHOD)))).append(StringDecoder.decrypt(StringCipher.decrypt("")));
            // Log message
            sb.append(c.getString(c.getColumnIndex(nameResolver.getColumnName(ColumnName.FORMATTED_MESSAGE))));

            if (exceptions.containsKey(eventID)) {
                sb.append(StringDecoder.decrypt(StringCipher.decrypt("")));
                sb.append(exceptions.get(eventID));
            }
        } catch (IllegalStateException e) {
            // If reading the row throws IllegalStateException, the partial line gets the error
            // text. The separator below is still added, so later events stay on their own lines.
            e.printStackTrace();
            sb.append(TSLog.error(StringDecoder.decrypt(StringCipher.decrypt("")) + e.getMessage()));
        }
        sb.append(StringDecoder.decrypt(StringCipher.decrypt("")));

        return sb.toString();
    }

    private static SQLiteDatabase openLogDatabase(int mode) {
        // The null factory argument selects the default cursor factory.
        return SQLiteDatabase.openDatabase(TSLog.getDatabaseFile().getPath(), null, mode);
    }
}
