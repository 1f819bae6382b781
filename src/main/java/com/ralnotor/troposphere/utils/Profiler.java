/*
 * Measures elapsed milliseconds per normalized tag, only while logging is enabled. startProfile
 * records a start time, profile logs the time since it without resetting it, and clear forgets the
 * tag.
 */
package com.ralnotor.troposphere.utils;

import android.util.Log;

import java.util.HashMap;

public class Profiler {

    private static HashMap<String, Long> map = new HashMap<>();

    private Profiler() {
    }

    public static void startProfile(String tag) {
        if (!Utils.isLoggingEnabled()) {
            return;
        }
        tag = Utils.unifyPath(tag);
        map.put(tag, System.currentTimeMillis());
    }

    public static void profile(String tag, String message, Object... args) {
        if (!Utils.isLoggingEnabled()) {
            return;
        }
        tag = Utils.unifyPath(tag);
        // Tags that were never started log nothing.
        if (map.containsKey(tag)) {
            long delta = System.currentTimeMillis() - map.get(tag);
            // The message is put into the line first and args are applied afterwards, so format
            // specifiers in message are filled from args.
            Log.e("PROFILE", String.format(String.format("[%s] [%4dms] %25s", tag, delta, message), args));
        }
    }

    public static void clear(String tag) {
        if (!Utils.isLoggingEnabled()) {
            return;
        }
        map.remove(Utils.unifyPath(tag));
    }
}
