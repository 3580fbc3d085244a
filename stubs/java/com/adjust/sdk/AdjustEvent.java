/* Stand-in of the Adjust attribution SDK (not served), written for this SDK: only the members its
 * classes call. It keeps and logs the configuration and the events it receives. */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    private final String eventToken;
    private final Map<String, String> callbackParameters = new LinkedHashMap<String, String>();

    public AdjustEvent(String eventToken) { this.eventToken = eventToken; }

    public void addCallbackParameter(String key, String value) { callbackParameters.put(key, value); }

    public String getEventToken() { return eventToken; }

    public Map<String, String> getCallbackParameters() { return callbackParameters; }

    @Override
    public String toString() { return eventToken + " " + callbackParameters; }
}
