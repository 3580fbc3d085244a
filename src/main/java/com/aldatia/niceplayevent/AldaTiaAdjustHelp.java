/*
 * Starts the attribution library once, from the game's Application, with the given tokens, then
 * logs the app name and id.
 */
package com.aldatia.niceplayevent;

import android.app.Application;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

/** Starts the attribution service with the game's tokens. */
public class AldaTiaAdjustHelp {
    public void initAdjustSDK(Application application, String adjustToken, String traceToken,
                              String appName, String appId) {
        // The environment is fixed to production here, whatever the game's debug setting is.
        AdjustConfig config = new AdjustConfig(application, adjustToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
        // The trace token becomes the default tracker for installs with no other attribution.
        config.setDefaultTracker(traceToken);
        Adjust.onCreate(config);
        Log.i("AldaTiaAdjustHelp", "attribution started for " + appName + " (" + appId + ")");
    }
}
