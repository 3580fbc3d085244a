package com.aldatia.toollist_three.tool;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class NPToolUtils {
    /** The app's drawable of that name, 0 when there is none. */
    public static int getIDFromDrawable(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** The app's string of that name, "" when there is none. */
    public static String getStringFromXml(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    /** Puts the default locale back on the activity's resources; from Android 7 a new WebView
     * resets it to the system language. */
    @SuppressWarnings("deprecation")
    public static void settingToolListLanguage(Activity activity) {
        Resources res = activity.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(Locale.getDefault());
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
