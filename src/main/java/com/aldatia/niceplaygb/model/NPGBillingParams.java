/*
 * Plain mutable bean, filled by setters and read by getters. Every field is a String, null until
 * its setter runs, and nothing is validated here.
 */
package com.aldatia.niceplaygb.model;

/** The purchase extras AldaTiaGBillingClient checked, plus the trade id the pay server issued. */
public class NPGBillingParams {
    /**
     * The app's key string, stored as passed; no decoding happens in this class.
     */
    private String base64;
    private String uid;
    private String itemId;
    private String appId;
    private String server;
    private String level;
    private String role;
    /**
     * The game's own order value, kept apart from tradeId, which the pay server sets.
     */
    private String order;
    private String tradeId;

    public String getBase64() { return base64; }
    public void setBase64(String base64) { this.base64 = base64; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getServer() { return server; }
    public void setServer(String server) { this.server = server; }
    public String getLevel() { return level; }
    public void setLevel(String level) { this.level = level; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
    public String getOrder() { return order; }
    public void setOrder(String order) { this.order = order; }
    public String getTradeId() { return tradeId; }
    public void setTradeId(String tradeId) { this.tradeId = tradeId; }
}
