/*
 * Gives the library one slf4j logger and attaches a logback SQLiteAppender to the root logger,
 * writing into a database file under the app's database directory. init replaces the appender only
 * when the target file changes. setLogLevel maps a number from 0 to 5 onto logback levels, and the
 * string helpers only add prefixes or box lines to a message; they never log by themselves.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.SQLiteAppender;

/**
 * The library's logger: every message goes to logback, whose SQLiteAppender keeps it for LogExporter.
 */
public class TSLog {
    /**
     * Named after the package; its messages reach the root logger's appender through logback's
     * additivity.
     */
    public static final Logger logger = LoggerFactory.getLogger(TSLog.class.getPackage().getName());

    private static final String DATABASE_NAME = "tslocationmanager_log.db";
    private static final String LINE = "------------------------------------------------";

    private static File databaseFile;
    private static SQLiteAppender appender;

    /**
     * Points the SQLiteAppender at this context's log database (called from Settings.load).
     */
    public static synchronized void init(Context context) {
        File file = context.getDatabasePath(DATABASE_NAME);
        // Repeated calls for the same file return here, so the frequent Settings.load calls don't
        // stack duplicate appenders.
        if (appender != null && file.equals(databaseFile)) {
            return;
        }
        // SQLite cannot create the file inside a missing directory.
        file.getParentFile().mkdirs();
        ch.qos.logback.classic.Logger root = root();
        // The old appender is detached and stopped first, so each message is written once, to the
        // new file only.
        if (appender != null) {
            root.detachAppender(appender);
            appender.stop();
        }
        appender = new SQLiteAppender();
        // The cast holds only while logback is the slf4j binding; otherwise it throws
        // ClassCastException.
        appender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
        appender.setFilename(file.getPath());
        appender.start();
        root.addAppender(appender);
        // Recorded only after the appender is attached.
        databaseFile = file;
    }

    public static File getDatabaseFile() {
        return databaseFile;
    }

    /**
     * 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose.
     */
    public static void setLogLevel(int level) {
        Level[] levels = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};
        // Out-of-range numbers are clamped: 7 becomes 5, giving TRACE, and -1 becomes 0, giving
        // OFF. Setting the root level affects every logger without a level of its own.
        root().setLevel(levels[Math.max(0, Math.min(level, levels.length - 1))]);
    }

    private static ch.qos.logback.classic.Logger root() {
        return (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    }

    public static String header(String message) {
        // header("x") gives a newline, a dashed line, a newline, "| x", another newline and a
        // dashed line.
        return "\n" + LINE + "\n| " + message + "\n" + LINE;
    }

    public static String boxRow(String message) {
        return "\n| " + message;
    }

    public static String ok(String message) {
        return "[ok] " + message;
    }

    public static String error(String message) {
        return "[error] " + message;
    }

    public static String warn(String message) {
        return "[warn] " + message;
    }

    public static String info(String message) {
        return "[info] " + message;
    }

    public static String on(String message) {
        return "[on] " + message;
    }

    public static String off(String message) {
        return "[off] " + message;
    }

    public static String notice(String message) {
        return "[notice] " + message;
    }

    public static String calendar(String message) {
        return "[calendar] " + message;
    }
}
