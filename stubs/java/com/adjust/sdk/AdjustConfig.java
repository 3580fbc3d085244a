/* Stand-in of the Adjust attribution SDK (not served), written for this SDK: only the members its
 * classes call. It keeps and logs the configuration and the events it receives. */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_PRODUCTION = "production";
    public static final String ENVIRONMENT_SANDBOX = "sandbox";

    private final String appToken;
    private final String environment;
    private String defaultTracker;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setDefaultTracker(String defaultTracker) { this.defaultTracker = defaultTracker; }

    public String getAppToken() { return appToken; }

    public String getDefaultTracker() { return defaultTracker; }

    @Override
    public String toString() {
        return "appToken=" + appToken + " environment=" + environment + " defaultTracker=" + defaultTracker;
    }
}
