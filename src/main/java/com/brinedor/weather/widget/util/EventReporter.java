/*
 * Writes each event as an info log line under the tag EventReporter, which tests read back.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * Reports usage events. The analytics service is not part of this project: events go to the log.
 */
public final class EventReporter {

    private static final String TAG = "EventReporter";

    private EventReporter() {
    }

    public static void report(String event) {
        Log.i(TAG, event);
    }
}
