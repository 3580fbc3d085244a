/* Stand-in of the Play billing library (3.x API), written for this SDK: only the members it calls. */
package com.android.billingclient.api;

/**
 * Carries the SKU and account ids that BillingClient hands unchanged to flowAnswer when a flow
 * runs.
 */
public class BillingFlowParams {
    private SkuDetails skuDetails;
    private String accountId;
    private String profileId;

    public static Builder newBuilder() { return new Builder(); }

    public SkuDetails getSkuDetails() { return skuDetails; }

    public String getObfuscatedAccountId() { return accountId; }

    public String getObfuscatedProfileId() { return profileId; }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) { params.skuDetails = skuDetails; return this; }

        public Builder setObfuscatedAccountId(String id) { params.accountId = id; return this; }

        public Builder setObfuscatedProfileId(String id) { params.profileId = id; return this; }

        public BillingFlowParams build() { return params; }
    }
}
