/*
 * Process-wide holder for what the game passes at start-up. getInstance lazily creates the one
 * instance. initPlayGameServices fills its fields, and the getters read them back. Until init has
 * run, getAppName and getAppId return null. The SSL flag and memo are static, so they apply
 * whether or not init ever ran.
 */
package com.aldatia.authclient_three;

import android.app.Application;
import android.util.Log;

/** Holds what the game gave at start-up for the rest of the SDK. */
public class NPPlayGameSDK {
    private static final String TAG = "NPPlayGameSDK";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static NPPlayGameSDK instance;
    /**
     * Static, so getScheme answers the same for every caller; false until setSSL(true) is called.
     */
    private static boolean ssl = false;
    public static String memo = "";

    private Application application;
    private String appName;
    private String appId;
    private String key;
    private int orientation;
    private int version;
    private boolean debug;

    public static void setSSL(boolean useSSL) {
        ssl = useSSL;
    }

    /** "https://" when SSL was chosen, else "http://". */
    public static String getScheme() {
        return ssl ? "https://" : "http://";
    }

    /**
     * Synchronized so two threads calling at once cannot each see null and build separate
     * instances.
     */
    public static synchronized NPPlayGameSDK getInstance() {
        if (instance == null) {
            instance = new NPPlayGameSDK();
        }
        return instance;
    }

    /**
     * Calling it again overwrites every stored value with the new arguments.
     */
    public void initPlayGameServices(Application application, String appName, String appId,
                                     String key, int orientation, int version, boolean debug) {
        this.application = application;
        this.appName = appName;
        this.appId = appId;
        this.key = key;
        this.orientation = orientation;
        this.version = version;
        this.debug = debug;
        Log.i(TAG, "initPlayGameServices appName=" + appName + " appId=" + appId);
    }

    public String getAppName() {
        return appName;
    }

    public String getAppId() {
        return appId;
    }
}
