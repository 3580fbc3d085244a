/*
 * Stores each pending purchase in a private SharedPreferences file, keyed by trade id, as JSON
 * holding the target URL and the data. saveData writes an entry and deleteVerifyFinishData removes
 * it. BundletoJson builds the data object from a Bundle.
 */
package com.aldatia.niceplaygb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps each paid but not yet verified purchase on the device, by trade id, until its receipt is
 * verified. */
public class AldaTiaGBillingInBackGroundV3 {
    private static final String PREFS = "AldaTiaGBillingInBackGroundV3";

    public static JSONObject BundletoJson(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            // Values go in as their Bundle objects, so nested or non-JSON types end up as whatever
            // JSONObject makes of them.
            json.put(key, bundle.get(key));
        }
        return json;
    }

    public static void saveData(Context context, String url, JSONObject data) throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put("url", url);
        entry.put("data", data);
        // The data must hold "tradeid", or getString throws JSONException and nothing is saved.
        // Saving the same trade id again replaces the earlier entry.
        prefs(context).edit().putString(data.getString("tradeid"), entry.toString()).apply();
    }

    public static void deleteVerifyFinishData(Context context, String tradeId) {
        // Removing a trade id that was never saved changes nothing.
        prefs(context).edit().remove(tradeId).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
