/*
 * Keeps an in-memory log of at most 100 entries, guarded by locking on the list. Each logError,
 * logWarn or logInfo call appends "[thread id]tag:msg" when level allows it, then trims the oldest
 * entries. getLogText returns the entries newest first, joined with <br/> for HTML display.
 */
package com.garvavia.edu.lltexam.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class Logger {
    private static final List<String> logs = new ArrayList<>();
    /**
     * Errors are recorded when level <= 6, warnings when level <= 5 and info when level <= 4, so
     * with 3 all three are recorded.
     */
    private static int level = 3;

    /**
     * Removes from the front, so the oldest entries go first; 101 entries become the newest 100.
     */
    public static void trimLogs() {
        synchronized (logs) {
            while (logs.size() > 100) {
                logs.remove(0);
            }
        }
    }

    /**
     * Returns without recording anything, whatever the message.
     */
    public static void logVerbose(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
    }

    public static void logError(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (level <= 6) {
            synchronized (logs) {
                logs.add("[" + Thread.currentThread().getId() + "]" + tag + ":" + msg);
            }
            trimLogs();
        }
    }

    public static String getLogText() {
        StringBuffer buffer = new StringBuffer();
        synchronized (logs) {
            for (int i = logs.size() - 1; i >= 0; i--) {
                buffer.append(logs.get(i));
                buffer.append("<br/>");
            }
        }
        return buffer.toString();
    }

    public static void logInfo(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (level <= 4) {
            synchronized (logs) {
                logs.add("[" + Thread.currentThread().getId() + "]" + tag + ":" + msg);
            }
            trimLogs();
        }
    }

    public static void logWarn(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (level <= 5) {
            synchronized (logs) {
                logs.add("[" + Thread.currentThread().getId() + "]" + tag + ":" + msg);
            }
            trimLogs();
        }
    }
}
