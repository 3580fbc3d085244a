/* Stand-in of the Play billing library (3.x API), written for this SDK: only the members it calls. */
package com.android.billingclient.api;

public class ConsumeParams {
    String purchaseToken;

    public static Builder newBuilder() { return new Builder(); }

    public String getPurchaseToken() { return purchaseToken; }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String token) { params.purchaseToken = token; return this; }

        public ConsumeParams build() { return params; }
    }
}
