package com.aldatia.authclient_three;

import android.content.Context;

/** Account values the SDK keeps in the app's SharedPreferences; "" when none is stored. */
public class LocalData {
    private static final String PREFS = "AldaTiaLocalData";
    public static final String NP_UID = "NPUid";
    public static final String BINDING_CHANNEL = "BindingChannel";

    public static String getNPUid(Context context, boolean log) {
        return get(context, NP_UID, log);
    }

    /** The JSON array of channel ids the account is bound to. */
    public static String getBindingChannel(Context context, boolean log) {
        return get(context, BINDING_CHANNEL, log);
    }

    private static String get(Context context, String key, boolean log) {
        String value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
        if (log) {
            android.util.Log.d("LocalData", key + " = " + value);
        }
        return value;
    }
}
