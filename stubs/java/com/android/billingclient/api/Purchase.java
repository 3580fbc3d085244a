/* Stand-in of the Play billing library (3.x API), written for this SDK: only the members it calls. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** A purchase as the store reports it, read from its JSON. */
public class Purchase {
    private final String json;
    private final String signature;
    private final JSONObject parsed;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        this.parsed = new JSONObject(json);
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public String getOrderId() { return parsed.optString("orderId"); }

    public String getPackageName() { return parsed.optString("packageName"); }

    public String getSku() { return parsed.optString("productId"); }

    public long getPurchaseTime() { return parsed.optLong("purchaseTime"); }

    public int getPurchaseState() { return parsed.optInt("purchaseState", PurchaseState.PURCHASED); }

    /**
     * Reads only the purchaseToken key in this stub, where the Play library first looks for a
     * token key.
     */
    public String getPurchaseToken() { return parsed.optString("purchaseToken"); }

    /**
     * A missing acknowledged key gives false in this stub, where the Play library treats it as
     * true.
     */
    public boolean isAcknowledged() { return parsed.optBoolean("acknowledged"); }

    public String getDeveloperPayload() { return parsed.optString("developerPayload"); }

    public String getOriginalJson() { return json; }

    public String getSignature() { return signature; }

    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers(parsed.optString("obfuscatedAccountId", null),
                parsed.optString("obfuscatedProfileId", null));
    }

    @Override
    public String toString() { return "Purchase. Json: " + json; }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public int getResponseCode() { return billingResult.getResponseCode(); }

        public BillingResult getBillingResult() { return billingResult; }

        public List<Purchase> getPurchasesList() { return purchases; }
    }
}
