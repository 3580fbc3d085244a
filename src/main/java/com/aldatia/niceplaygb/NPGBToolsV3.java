package com.aldatia.niceplaygb;

import android.content.Context;

public class NPGBToolsV3 {
    /** The app's string resource of that name, or "" when it has none. */
    public static String getStringByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
