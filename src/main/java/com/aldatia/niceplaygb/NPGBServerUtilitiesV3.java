package com.aldatia.niceplaygb;

import com.aldatia.serverutil.HttpPostAsyncTask;

import java.util.HashMap;
import java.util.Map;

/** Pay server addresses and the debug log sent to it. The domain comes from the system property
 * aldatia.pay.domain; a purchase's "domain" extra replaces both addresses. */
public class NPGBServerUtilitiesV3 {
    private static final String DOMAIN = System.getProperty("aldatia.pay.domain", "https://api.gamepay.example");
    public static String TradeInfoUrl = DOMAIN + "/IAP/MobileCreate";
    public static String VerifyReceiptUrl = DOMAIN + "/IAP/MobileReceipt";
    public static String appId = "";
    public static String userId = "";

    /** Posts one log line to the pay server's debug log; runs on the caller's (background) thread. */
    public static String sendDebugLog(String function, String append, String value, String log) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("AppID", appId);
        params.put("UID", userId);
        params.put("Function", function);
        params.put("Append", append == null ? "" : append);
        params.put("Value", value);
        params.put("Log", log);
        String base = TradeInfoUrl.substring(0, TradeInfoUrl.lastIndexOf("/IAP/"));
        return HttpPostAsyncTask.post(base + "/IAP/DebugLog", params);
    }
}
