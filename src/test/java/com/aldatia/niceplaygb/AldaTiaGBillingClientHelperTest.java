/*
 * Robolectric tests of AldaTiaGBillingClientHelper against the local server that TestServer
 * starts. They cover a price query for an in-app item and a subscription item, and checkOwnedItem
 * with no owned purchase, with one whose trade the server created, and with one whose trade it
 * never issued. Tests fill the static BillingClient.ownedPurchases list, and tearDown empties it
 * so no purchase carries over. Results reach the listener on the main looper, so each test idles
 * it until answer is written or the wait runs out.
 */
package com.aldatia.niceplaygb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.aldatia.TestServer;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AldaTiaGBillingClientHelperTest {
    private Activity activity;
    private Bundle event;
    private String answer;

    @Before
    public void setUp() throws Exception {
        // Starts the server once per JVM and sets the system properties before any helper is
        // built.
        TestServer.url();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The list is static and shared by every test in the JVM, so it has to be cleared after
        // each one.
        BillingClient.ownedPurchases.clear();
    }

    private static Purchase owned(String tradeId, String token) throws Exception {
        JSONObject json = new JSONObject().put("orderId", "GPA." + token).put("packageName", "com.aldatia.sdk.android")
                .put("productId", "gas").put("purchaseTime", 1L).put("purchaseState", Purchase.PurchaseState.PURCHASED)
                .put("purchaseToken", token).put("obfuscatedAccountId", "player7").put("obfuscatedProfileId", tradeId);
        return new Purchase(json.toString(), "signature-" + token);
    }

    @Test
    public void pricesOfInappAndSubscriptionItems() throws Exception {
        new AldaTiaGBillingClientHelper(activity).querySkuDetails(Arrays.asList("gas", "gas_sub"),
                (status, result, response) -> answer = status + " " + result);
        TestServer.idleUntil(() -> answer != null);
        // The answer is the status, a space, then a JSON array of prices; substring(2) drops the
        // "1 " prefix.
        assertTrue(answer.startsWith("1 "));
        JSONArray prices = new JSONArray(answer.substring(2));
        // Two ids were asked for and two prices come back, in the order the ids were requested.
        assertEquals(2, prices.length());
        JSONObject gas = prices.getJSONObject(0);
        assertEquals("gas", gas.getString("id"));
        assertEquals("NT$", gas.getString("currencySymbol"));
        assertEquals("30.00", gas.getString("price"));
        assertEquals("TWD", gas.getString("currencyCode"));
        assertEquals("gas_sub", prices.getJSONObject(1).getString("id"));
    }

    @Test
    public void ownedPurchaseIsRestoredWithItsTradeId() throws Exception {
        // The trade is created on the server first, so the owned purchase refers to one the server
        // knows.
        String tradeId = TestServer.createTrade("player7", "com.aldatia.sdk.android", "gas", "1001").getString("TradeID");
        BillingClient.ownedPurchases.add(owned(tradeId, "tok9"));
        new AldaTiaGBillingClientHelper(activity).setGBillingclientHelperListener((status, message, data) -> {
            answer = status + " " + message;
            event = data;
        }).checkOwnedItem("1001", "player7");
        TestServer.idleUntil(() -> answer != null);
        assertEquals("1 ok", answer);
        assertEquals(tradeId, event.getString("tradeID"));
        // After the event the owned list is empty, so the helper took the purchase off it.
        assertTrue(BillingClient.ownedPurchases.isEmpty());
    }

    @Test
    public void noEventWithoutOwnedPurchaseOrForAnUnknownTrade() throws Exception {
        AldaTiaGBillingClientHelper helper = new AldaTiaGBillingClientHelper(activity)
                .setGBillingclientHelperListener((status, message, data) -> answer = status + " " + message);
        helper.checkOwnedItem("1001", "player7");
        // This condition never holds, so idleUntil runs all 200 rounds of about 25 ms, roughly 5
        // seconds, giving a late callback time to arrive.
        TestServer.idleUntil(() -> false);
        assertNull(answer);

        BillingClient.ownedPurchases.add(owned("T1001-unknown", "tok10"));
        helper.checkOwnedItem("1001", "player7");
        // The unknown trade still leaves the owned list; the extra full wait afterwards makes sure
        // no event follows.
        TestServer.idleUntil(() -> BillingClient.ownedPurchases.isEmpty());
        TestServer.idleUntil(() -> false);
        assertNull(answer);
    }
}
