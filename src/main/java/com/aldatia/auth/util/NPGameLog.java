/*
 * Forwards debug lines unchanged to Android's Log.d under the caller's tag.
 */
package com.aldatia.auth.util;

import android.util.Log;

public class NPGameLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
