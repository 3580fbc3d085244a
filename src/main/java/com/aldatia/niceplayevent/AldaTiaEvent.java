/*
 * Turns an Android Bundle into an attribution event, copying each key as a callback parameter.
 */
package com.aldatia.niceplayevent;

import android.content.Context;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

/** Sends a named event with its values to the attribution service. */
public class AldaTiaEvent {
    private final Context context;

    public AldaTiaEvent(Context context) {
        this.context = context;
    }

    public void logEvent(String name, Bundle params) {
        AdjustEvent event = new AdjustEvent(name);
        for (String key : params.keySet()) {
            Object value = params.get(key);
            // Each value is sent as its toString; a null value is sent as "", so no key is
            // dropped.
            event.addCallbackParameter(key, value == null ? "" : value.toString());
        }
        Adjust.trackEvent(event);
    }
}
