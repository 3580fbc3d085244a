/* Stand-in of the Play billing library (3.x API), written for this SDK: only the members it calls. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** An item as the store lists it: {"productId","type","price","price_currency_code"}. */
public class SkuDetails {
    private final String json;
    private final JSONObject parsed;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        this.parsed = new JSONObject(json);
    }

    public String getSku() { return parsed.optString("productId"); }

    public String getType() { return parsed.optString("type"); }

    public String getPrice() { return parsed.optString("price"); }

    public String getPriceCurrencyCode() { return parsed.optString("price_currency_code"); }

    @Override
    public String toString() { return "SkuDetails: " + json; }
}
