/*
 * Two small helpers. One hashes a string to MD5 in hex. The other turns the activity's first
 * configured locale into a language_COUNTRY string. Neither keeps any state.
 */
package com.aldatia.auth.util;

import android.app.Activity;

import java.security.MessageDigest;
import java.util.Locale;

public class NPUtil {
    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String MD5(String text) {
        try {
            // Any checked exception from the digest lookup or the encoding is rethrown unchecked
            // at 365, so callers never see a checked exception.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0–255 so %02x always gives two digits; byte
                // -1 becomes "ff", and byte 10 becomes "0a", not "a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity's locale as language_COUNTRY, e.g. "zh_TW". */
    public static String getCurrentLocale(Activity activity) {
        // Only the first locale of the configuration's list is used; an empty country gives a
        // trailing underscore, as in "en_".
        Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
        return locale.getLanguage() + "_" + locale.getCountry();
    }
}
