/*
 * Bean for one purchase as sent to the purchase server. It holds the order, package, product,
 * time, state, payload and token. Every field is a String, null until set, and no setter checks
 * its value.
 */
package com.aldatia.niceplaygb;

/** An owned, unacknowledged purchase as it is posted to the purchase server. */
public class NPGBOwnedItem {
    private String orderId;
    private String packageName;
    private String productId;
    private String purchaseTime;
    /**
     * Kept as text, so callers must convert numbers themselves before storing them.
     */
    private String purchaseState;
    private String developerPayload;
    /**
     * The token is stored as given; this class neither checks nor trims it.
     */
    private String purchaseToken;

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getPurchaseTime() { return purchaseTime; }
    public void setPurchaseTime(String purchaseTime) { this.purchaseTime = purchaseTime; }
    public String getPurchaseState() { return purchaseState; }
    public void setPurchaseState(String purchaseState) { this.purchaseState = purchaseState; }
    public String getDeveloperPayload() { return developerPayload; }
    public void setDeveloperPayload(String developerPayload) { this.developerPayload = developerPayload; }
    public String getPurchaseToken() { return purchaseToken; }
    public void setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; }
}
