/* Stand-in of the Adjust attribution SDK (not served), written for this SDK: only the members its
 * classes call. It keeps and logs the configuration and the events it receives. */
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;
    private static final List<AdjustEvent> events = Collections.synchronizedList(new ArrayList<AdjustEvent>());

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "started: " + adjustConfig);
    }

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
        Log.i(TAG, "event: " + event);
    }

    public static AdjustConfig getConfig() { return config; }

    public static List<AdjustEvent> getEvents() { return events; }
}
