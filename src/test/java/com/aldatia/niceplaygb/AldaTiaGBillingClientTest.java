/*
 * Robolectric tests that run the AldaTiaGBillingClient activity end to end with the local server.
 * setUp installs a package under GooglePlayStorePackageNameNew in the shadow package manager.
 * extras builds the launching intent, and run creates the activity and idles until it finishes.
 * The static BillingClient.flowAnswer decides how the purchase flow ends, and tearDown puts it
 * back to UNPAID. Outcomes are read from the result code and intent: 1 paid, -1 a Google error,
 * -10 bad input or no store app, -2 server unreachable, -3 a trade the server rejects.
 */
package com.aldatia.niceplaygb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.aldatia.TestServer;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AldaTiaGBillingClientTest {
    private String domain;

    @Before
    public void setUp() throws Exception {
        // The server's base address goes into every intent as the domain extra.
        domain = TestServer.url();
        // The activity looks for this package before billing; emptyOrMissingInputGivesParamsError
        // removes it to get -10.
        PackageInfo store = new PackageInfo();
        store.packageName = AldaTiaGBillingClient.GooglePlayStorePackageNameNew;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
    }

    @After
    public void tearDown() {
        // flowAnswer and ownedPurchases are static, so both are reset here to give each test the
        // same billing state.
        BillingClient.flowAnswer = BillingClient.UNPAID;
        BillingClient.ownedPurchases.clear();
    }

    private Intent extras(String item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AldaTiaGBillingClient.class);
        intent.putExtra(AldaTiaGBillingClient.DebugMode, true);
        intent.putExtra(AldaTiaGBillingClient.base64EncodedPublicKey, "base64key");
        intent.putExtra(AldaTiaGBillingClient.User_ID_9s, "player7");
        intent.putExtra(AldaTiaGBillingClient.ItemID, item);
        intent.putExtra(AldaTiaGBillingClient.APPID, "1001");
        intent.putExtra(AldaTiaGBillingClient.IS_LIVE, false);
        intent.putExtra(AldaTiaGBillingClient.Server, "s1");
        intent.putExtra(AldaTiaGBillingClient.LEVEL, "10");
        intent.putExtra("domain", domain);
        return intent;
    }

    /**
     * Only create is called. idleUntil returns after its 200 rounds even when the activity never
     * finishes, which serverFailuresGiveTheirCodes relies on to find the open dialog.
     */
    private Activity run(Intent intent) throws Exception {
        ActivityController<AldaTiaGBillingClient> controller = Robolectric.buildActivity(AldaTiaGBillingClient.class, intent);
        final AldaTiaGBillingClient activity = controller.create().get();
        TestServer.idleUntil(() -> activity.isFinishing());
        return activity;
    }

    private static Purchase paid(String item, String tradeId, String token) throws Exception {
        JSONObject json = new JSONObject().put("orderId", "GPA." + token).put("packageName", "com.aldatia.sdk.android")
                .put("productId", item).put("purchaseTime", 1L).put("purchaseState", Purchase.PurchaseState.PURCHASED)
                .put("purchaseToken", token).put("obfuscatedAccountId", "player7").put("obfuscatedProfileId", tradeId);
        return new Purchase(json.toString(), "signature-" + token);
    }

    @Test
    public void unpaidFlowEndsWithGoogleError() throws Exception {
        Activity activity = run(extras("gas"));
        // With the default UNPAID answer, the activity ends with -1 and the message USER_CANCELED.
        assertEquals(-1, shadowOf(activity).getResultCode());
        assertEquals("USER_CANCELED", shadowOf(activity).getResultIntent().getStringExtra(AldaTiaGBillingClient.message));
    }

    @Test
    public void paidFlowEndsWithTheServersTradeId() throws Exception {
        // The flow answer adds a paid purchase for the requested sku and carries back the profile
        // id that the activity put into the flow params.
        BillingClient.flowAnswer = (params, purchases) -> {
            try {
                purchases.add(paid(params.getSkuDetails().getSku(), params.getObfuscatedProfileId(), "tok1"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return new BillingResult(BillingClient.BillingResponseCode.OK, "");
        };
        Activity activity = run(extras("gem_pack"));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1, shadowOf(activity).getResultCode());
        // The server's trade ids for app 1001 start with T1001-.
        assertTrue(result.getStringExtra(AldaTiaGBillingClient.Tradeid).startsWith("T1001-"));
        assertEquals("gem_pack", result.getBundleExtra("Data").getString(AldaTiaGBillingClient.ItemID));
        // The billing event is the second-to-last one recorded, so exactly one more event follows
        // it.
        com.adjust.sdk.AdjustEvent billing = com.adjust.sdk.Adjust.getEvents().get(com.adjust.sdk.Adjust.getEvents().size() - 2);
        assertEquals("EventBilling", billing.getEventToken());
        // The callback parameter 9spaymentid holds the same trade id as the result intent.
        assertEquals(result.getStringExtra(AldaTiaGBillingClient.Tradeid), billing.getCallbackParameters().get("9spaymentid"));
    }

    @Test
    public void emptyOrMissingInputGivesParamsError() throws Exception {
        // An empty ItemID fails with -10 and a message naming the field.
        Activity activity = run(extras(""));
        assertEquals(-10, shadowOf(activity).getResultCode());
        assertEquals("Item_ID is null or empty", shadowOf(activity).getResultIntent().getStringExtra(AldaTiaGBillingClient.message));

        // Without the store package, the same code -10 comes with a different message.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(AldaTiaGBillingClient.GooglePlayStorePackageNameNew);
        activity = run(extras("gas"));
        assertEquals(-10, shadowOf(activity).getResultCode());
        assertEquals("Google Play App Not Installed", shadowOf(activity).getResultIntent().getStringExtra(AldaTiaGBillingClient.message));
    }

    @Test
    public void serverFailuresGiveTheirCodes() throws Exception {
        Intent intent = extras("gas");
        intent.putExtra("domain", "http://127.0.0.1:1");
        Activity activity = run(intent);
        // The activity waits on an alert instead of finishing; its positive button lets it end
        // with -2.
        assertEquals(false, activity.isFinishing());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.idleUntil(activity::isFinishing);
        assertEquals(-2, shadowOf(activity).getResultCode());

        BillingClient.flowAnswer = (params, purchases) -> {
            try {
                // A trade id the server never issued makes the activity end with -3.
                purchases.add(paid("gas", "T1001-unknown", "tok2"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return new BillingResult(BillingClient.BillingResponseCode.OK, "");
        };
        activity = run(extras("gas"));
        assertEquals(-3, shadowOf(activity).getResultCode());
    }

    @Test
    public void ownedPurchaseOfAnEarlierTradeIsSentAndConsumedFirst() throws Exception {
        // The earlier trade is created on the server so that its owned purchase is accepted.
        String earlier = TestServer.createTrade("player7", "com.aldatia.sdk.android", "gas", "1001").getString("TradeID");
        BillingClient.ownedPurchases.add(paid("gas", earlier, "tok3"));
        Activity activity = run(extras("gas"));
        assertTrue(BillingClient.ownedPurchases.isEmpty());
        // The owned purchase leaves the list; the new purchase then meets the default UNPAID flow,
        // hence -1.
        assertEquals(-1, shadowOf(activity).getResultCode());
    }
}
