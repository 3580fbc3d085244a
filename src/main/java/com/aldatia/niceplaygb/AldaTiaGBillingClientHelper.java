/*
 * Wraps the Play Billing client for two jobs: looking up prices for a list of product ids, and
 * recovering one-time purchases that were paid for but never acknowledged. The price lookup
 * connects, queries INAPP details and then SUBS details into one shared JSONArray, and reports
 * once through OnGBillingItemListener. checkOwnedItem connects and lists owned INAPP purchases. It
 * posts the first unacknowledged PURCHASED one to the purchase URL; on code 1 it consumes the
 * purchase, posts the receipt to the verify URL and reports success through
 * OnGBillingclientHelperListener. Both HTTP posts block on get() until the reply arrives, and both
 * listeners must be set before their callbacks fire.
 */
package com.aldatia.niceplaygb;

import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.aldatia.auth.util.NPUtil;
import com.aldatia.niceplayevent.AldaTiaEvent;
import com.aldatia.serverutil.HttpPostAsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both billing callbacks, so the same instance is registered as the purchases listener
 * in the constructor and passed as the details listener to querySkuDetailsAsync.
 */
public class AldaTiaGBillingClientHelper implements PurchasesUpdatedListener, SkuDetailsResponseListener {

    private Activity activity;
    private BillingClient billingClient;
    private AldaTiaEvent logger;
    /**
     * Set by querySkuDetails and read later inside the async connection callback, and reused
     * unchanged for both the INAPP and the SUBS query.
     */
    private List<String> skus;//記錄所有品項
    private OnGBillingItemListener onGBillingItemListener = null;
    /**
     * Collects one price object per returned product across both the INAPP and SUBS responses; it
     * is replaced with a new empty array at the start of each querySkuDetails call.
     */
    private JSONArray jsonArray;
    /**
     * Records which product type the outstanding details query is for, so onSkuDetailsResponse can
     * decide whether to chain to SUBS or to report the final result.
     */
    private String currentQueryType;

    /**
     * Resolved once per instance from a system property, falling back to the built-in default when
     * the property is absent.
     */
    private final String NINES_PURCHASE_URL = System.getProperty("aldatia.purchase.url", "https://api.gamepay.example/api/Google/Purchase");
    private final String NINES_PURCHASE_TEST_URL = "https://apitest.gamepay.example/api/Google/Purchase";
    private final int BILLING_SUPPORT_OK = 0;
    /**
     * Compared against the integer "code" field of the purchase server's JSON reply; only this
     * value lets a recovered purchase go on to consumption and verification.
     */
    private final int NINES_PURCHASE_ADD_OK = 1;

    /**
     * These values are passed as the first argument of onQueryFinished to tell the caller how the
     * price lookup ended.
     */
    public static final int QUERY_ITEMS_DETAIL_FAIL = 0;//查詢商品資訊失敗
    public static final int QUERY_ITEMS_DETAIL_SUCCESS = 1;//查詢商品資訊成功
    public static final int QUERY_ITEMS_DETAIL_SERVICE_UNAVAILABLE = 2;//Google payment service 不可使用
    public static final int QUERY_ITEMS_DETAIL_BILLING_UNAVAILABLE = 3;//支援的api版本與目前的裝置版本不同

    /**
     * Builds the client with pending purchases enabled and this object as the purchase listener;
     * no connection is opened here, since each query method calls startConnection itself.
     */
    public AldaTiaGBillingClientHelper(Activity activity){
        this.activity = activity;
        logger = new AldaTiaEvent(activity);
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
    }

//---------------------------------------------------------------------------------------------------------------------------------------------

    private OnGBillingclientHelperListener onGBillingclientHelperListener = null;
    public interface OnGBillingclientHelperListener {//購買商品監聽
        void onEvent(int status, String message, Bundle data);
    }
    /**
     * Returns this so the setter can be chained right after the constructor.
     */
    public AldaTiaGBillingClientHelper setGBillingclientHelperListener(OnGBillingclientHelperListener onGBillingclientHelperListener){
        this.onGBillingclientHelperListener = onGBillingclientHelperListener;
        return this;
    }

//---------------------------------------------------------------------------------------------------------------------------------------------

    public void checkOwnedItem(String appKey, String uid) {
        // These are static fields, so the app key and user id are shared by every instance and
        // overwritten by each call.
        NPGBServerUtilitiesV3.appId = appKey;
        NPGBServerUtilitiesV3.userId = uid;
        //启动与 Google Play 的连接
        billingClient.startConnection(new BillingClientStateListener() {
            // OK and ITEM_ALREADY_OWNED both lead to the same INAPP owned-purchase scan; any other
            // code only builds a local message, and no listener is called.
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                //表示准备就绪可以开始查询购买情况
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    queryOwnedPurchase(BillingClient.SkuType.INAPP);
                }
                //表示用户帐户中已拥有商品，不应重复购买，此时仍然进行查询发货补单
                else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // The billing client is ready. You can query purchases here.
                    queryOwnedPurchase(BillingClient.SkuType.INAPP);
                }
                else {
                    String response = "Billing client connect fail : "+billingResult.getResponseCode()+" "+billingResult.getDebugMessage();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
            }
        });
    }

//---------------------------------------------------------------------------------------------------------------------------------------------

    public interface OnGBillingItemListener {//上架商品查詢監聽
        void onQueryFinished(int status, String result, String response);
    }

    /**
     * Calls should not overlap, because the listener, the product list and the result array are
     * instance fields that the async callbacks read later.
     */
    public void querySkuDetails(List<String> skus, OnGBillingItemListener onGBillingItemListener){
        this.onGBillingItemListener = onGBillingItemListener;
        this.skus = skus;
        NPGBLog.d("querySkuDetails");
        NPGBLog.d("querySkuDetailsAsync");
        jsonArray = new JSONArray();
        querySkuDetailsAllType(BillingClient.SkuType.INAPP);
    }

    /**
     * The INAPP branch opens a fresh connection before querying. The SUBS branch queries at once,
     * relying on the connection opened for INAPP still being up, since it is only reached from the
     * INAPP response.
     */
    private void querySkuDetailsAllType(String Type) {
        currentQueryType = Type;
        if (Type.equals(BillingClient.SkuType.INAPP)){
            //启动与 Google Play 的连接
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    //表示准备就绪可以开始查询购买情况
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The caller's full product list is sent as the INAPP query; products of
                        // the other type are simply not returned in this response.
                        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(skus).build();
                        billingClient.querySkuDetailsAsync(params, AldaTiaGBillingClientHelper.this);
                    } else {
                        String response = "Billing client connect fail : "+billingResult.getResponseCode()+" "+billingResult.getDebugMessage();
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                }
            });
        }else {
            // Same product list queried again as subscriptions; the response comes back to
            // onSkuDetailsResponse with currentQueryType now SUBS.
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(skus).build();
            billingClient.querySkuDetailsAsync(params, this);
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        // A null result is reported as a failure with an empty result string, and the type chain
        // stops here.
        if (billingResult == null) {
            NPGBLog.d("onSkuDetailsResponse: null BillingResult");
            onGBillingItemListener.onQueryFinished(QUERY_ITEMS_DETAIL_FAIL, "","null BillingResult");
            return;
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        NPGBLog.d("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // The map is keyed by product id, so the count logged below counts distinct ids,
                // while jsonArray still gets one entry per returned item.
                Map<String, SkuDetails> newSubscriptionMap = new HashMap<>();
                for (SkuDetails skuDetails : list) {
                    NPGBLog.d("skuDetail : "+skuDetails.toString());
                    String sku = skuDetails.getSku();
                    newSubscriptionMap.put(sku, skuDetails);

                    String priceAmountMicros = "";
                    String currencySymbol = "";
                    Map<String, String> priceMap = new HashMap<>();
                    String originalPriceAmountMicros = skuDetails.getPrice();
                    // Splits the formatted price at its first digit. For "$4.99" the loop stops at
                    // index 1, giving symbol "$" and price "4.99"; for "NT$30" it stops at 3,
                    // giving "NT$" and "30". With no digit, i ends at the string length, so the
                    // symbol is the whole string and the price stays empty.
                    if (originalPriceAmountMicros.compareTo("") != 0) {
                        // split the formatted price into the leading currency symbol and the numeric part
                        char[] priceAmountMicros_c = originalPriceAmountMicros.toCharArray();
                        int i = 0;
                        for (char word : priceAmountMicros_c) {
                            if (Character.isDigit(word)) {
                                priceAmountMicros = originalPriceAmountMicros.substring(i, priceAmountMicros_c.length);
                                break;
                            } else {
                                i++;
                            }
                        }
                        // Runs whether or not a digit was found, so i is either the first digit's
                        // index or the full length.
                        currencySymbol = originalPriceAmountMicros.substring(0, i);
                    }

                    priceMap.put("id", sku);
                    priceMap.put("currencyCode", skuDetails.getPriceCurrencyCode());
                    priceMap.put("currencySymbol", currencySymbol);
                    priceMap.put("price", priceAmountMicros);

                    // Each entry carries the keys id, currencyCode, currencySymbol and price, all
                    // as strings.
                    JSONObject obj = new JSONObject(priceMap);
                    jsonArray.put(obj);
                }
                NPGBLog.d("onSkuDetailsResponse: count " + newSubscriptionMap.size());
                NPGBLog.d("SkuDetailsResult: "+jsonArray.toString());
                // The listener is called only after the SUBS response, with INAPP and SUBS entries
                // together. If the SUBS query fails, the error branch reports an empty result, and
                // the INAPP entries already gathered are not passed on.
                if (currentQueryType.equals(BillingClient.SkuType.SUBS)){
                    onGBillingItemListener.onQueryFinished(QUERY_ITEMS_DETAIL_SUCCESS, jsonArray.toString(),"success");//取得所有商品詳細資料
                }else {
                    querySkuDetailsAllType(BillingClient.SkuType.SUBS);
                }
                break;
            // Disconnected and unavailable service are both reported as
            // QUERY_ITEMS_DETAIL_SERVICE_UNAVAILABLE.
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                String response =  "onSkuDetailsResponse: " + responseCode + " " + debugMessage;
                NPGBLog.d(response);
                onGBillingItemListener.onQueryFinished(QUERY_ITEMS_DETAIL_SERVICE_UNAVAILABLE, "",response);// Google payment service 不可使用。
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                String response1 =  "onSkuDetailsResponse: " + responseCode + " " + debugMessage;
                NPGBLog.d(response1);
                onGBillingItemListener.onQueryFinished(QUERY_ITEMS_DETAIL_BILLING_UNAVAILABLE, "",response1 );
                break;
            default:
                String response2 =  "onSkuDetailsResponse: " + responseCode + " " + debugMessage;
                NPGBLog.d(response2);
                onGBillingItemListener.onQueryFinished(QUERY_ITEMS_DETAIL_FAIL, "",response2);//有其他的Google server錯誤
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
    }


//---------------------------------------------------------------------------------------------------------------------------------------------

    private void queryOwnedPurchase(String type) {
        // Reads the purchases of the given type that the connected client already knows about; the
        // call returns its result directly rather than through a callback.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(type);
        NPGBLog.d("Helper_purchasesResult.getResponseCode() = " + purchasesResult.getResponseCode());
        NPGBLog.d("Helper_purchasesResult.getBillingResult() = " + purchasesResult.getBillingResult().getDebugMessage());
        // A null or empty purchase list means there is nothing to recover, and the method returns
        // without reporting anything.
        if (purchasesResult.getPurchasesList() != null && purchasesResult.getPurchasesList().size() != 0) { //有訂閱的商品

            for (Purchase purchase : purchasesResult.getPurchasesList()) {//查詢所有擁有商品
                NPGBLog.d("purchase = " + purchase.toString());
                // Acknowledged purchases are skipped entirely; only unacknowledged ones are
                // checked for PURCHASED or PENDING.
                if (!purchase.isAcknowledged()) {//是尚未確認（通常是 App 被關閉的情況）的商品才進入
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        try {
                            NPGBLog.d("Helper_PurchaseState_Purchased");
                            NPGBLog.d(purchase.toString());
                            NPGBLog.d("purchase.getOrderId() = " + purchase.getOrderId());
                            NPGBLog.d("purchase.getSignature() = " + purchase.getSignature());
                            NPGBLog.d("purchase.getPackageName = " + purchase.getPackageName());
                            NPGBLog.d("purchase.getPurchaseTime = " + purchase.getPurchaseTime());
                            NPGBLog.d("purchase.getPurchaseState = " + purchase.getPurchaseState());
                            NPGBLog.d("purchase.developerPayload = " + purchase.getAccountIdentifiers().getObfuscatedProfileId());
                            NPGBLog.d("purchase.getPurchaseToken = " + purchase.getPurchaseToken());
                            NPGBLog.d("purchase.getproductId = "+purchase.getSku());

                            NPGBOwnedItem ownedItem = new NPGBOwnedItem();
                            ownedItem.setOrderId(purchase.getOrderId());
                            ownedItem.setPackageName(purchase.getPackageName());
                            ownedItem.setProductId(purchase.getSku());
                            ownedItem.setPurchaseTime(String.valueOf(purchase.getPurchaseTime()));
                            ownedItem.setPurchaseState(String.valueOf(purchase.getPurchaseState()));
                            ownedItem.setDeveloperPayload(purchase.getAccountIdentifiers().getObfuscatedProfileId());
                            ownedItem.setPurchaseToken(purchase.getPurchaseToken());

                            sendOwnedItemInfoToServer(ownedItem, purchase, type);
                            // After the first PURCHASED item has been handed to the server, the
                            // loop ends, so at most one purchase is recovered per scan.
                            break;
                        } catch (Exception e) {
                            // An exception while reading or sending one purchase is only logged,
                            // and the loop moves on to the next purchase.
                            e.printStackTrace();
                            NPGBLog.d("Helper_queryOwnedPurchase_fail" + e.toString());
                        }
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        // A pending purchase also ends the scan, so later purchases in the list
                        // are not examined in this pass.
                        NPGBLog.d("Helper_PurchaseState_Pending");
                        break;
                    }
                }
            }

        }
    }

    /**
     * Posts the seven purchase fields taken from ownedItem and blocks until the reply arrives.
     * Only a JSON reply whose "code" equals NINES_PURCHASE_ADD_OK continues to handlePurchase; a
     * null reply, any other code or a parse error only logs.
     */
    private void sendOwnedItemInfoToServer(NPGBOwnedItem ownedItem, Purchase purchase, String type) {
        Map<String, String> map = new HashMap<>();

        map.put("orderId", ownedItem.getOrderId());
        map.put("packageName", ownedItem.getPackageName());
        map.put("productId", ownedItem.getProductId());
        map.put("purchaseTime", ownedItem.getPurchaseTime());
        map.put("purchaseState", ownedItem.getPurchaseState());
        map.put("developerPayload", ownedItem.getDeveloperPayload());
        map.put("purchaseToken", ownedItem.getPurchaseToken());

        HttpPostAsyncTask httpPostAsyncTask = new HttpPostAsyncTask(map, null);
        String url = NINES_PURCHASE_URL;
        // execute starts the post and get() below waits for its result, so this method does not
        // return until the request finishes or throws.
        httpPostAsyncTask.execute(url);
        String result;
        try {
            result = httpPostAsyncTask.get();
            if (result != null) {
                NPGBLog.d("post result : " + result);
                JSONObject json = new JSONObject(result);
                try {
                    int returnCode = json.getInt("code");
                    if (returnCode == NINES_PURCHASE_ADD_OK) {
                        handlePurchase(purchase, type);
                    } else {
                        NPGBLog.d("9S server error : " + returnCode);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

//---------------------------------------------------------------------------------------------------------------------------------------------
    private void savePurchase(Purchase purchase) {//儲存購買資訊
        // Fetches the advertising id asynchronously; the listener builds the saved record only
        // once onFinish delivers the id, so the listener must be registered before getAdId is
        // called.
        NPAdidHelper adidHelper = new NPAdidHelper();
        adidHelper.setAdIdListener(activity, new NPAdidHelper.OnAdIdListener() {
            @Override
            public void onFinish(String Adid) {
                Bundle data = new Bundle();
                String tradeId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
                data.putString("tradeid", tradeId);
                data.putString("billingorder", purchase.getOrderId());//訂單編號
                data.putString("ordernote", purchase.getOriginalJson());
                data.putString("receipt", purchase.getSignature());//購買憑證
                data.putString("BillingType", "GOOGLE");
                data.putString("DBVersion", "3");
                data.putString("DeviceID", Adid);
                try {
                    // Stores the bundle as JSON together with the verify URL via the background
                    // helper.
                    AldaTiaGBillingInBackGroundV3.saveData(activity, NPGBServerUtilitiesV3.VerifyReceiptUrl, AldaTiaGBillingInBackGroundV3.BundletoJson(data));
                } catch (Exception e) {
                    // A failed save is sent to the debug log under this trade id and not retried.
                    AldaTiaGBillingClient.sendDebugLogToServer("OnIabPurchaseFinishedListener", tradeId, "Exception", e.toString());
                }
            }
        });
        adidHelper.getAdId();

    }

//---------------------------------------------------------------------------------------------------------------------------------------------

    private void handlePurchase(Purchase purchase, String currentQueryType) {
        NPGBLog.d(purchase.toString());
        NPGBLog.d("purchase.getOrderId() = " + purchase.getOrderId());
        NPGBLog.d("purchase.getSignature() = " + purchase.getSignature());

        //唯獨在一次性的商品要消耗，消耗完Google才會再記錄購買項目，也才能完成Acknowledge_Purchase
        if (currentQueryType.equals(BillingClient.SkuType.INAPP)){
            // INAPP purchases are consumed first and verified only once consumption returns OK and
            // the captured purchase is still PURCHASED. Subscriptions skip consumption and go
            // straight to verification. A failed consume is only logged, so nothing is reported to
            // the caller.
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    NPGBLog.d("onConsumeResponse : ");
                    NPGBLog.d("billingResult.getResponseCode() = "+billingResult.getResponseCode());
                    NPGBLog.d("billingResult.getDebugMessage() = "+billingResult.getDebugMessage());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Reads the state of the Purchase object captured when handlePurchase was
                        // called, not a freshly queried one.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) { //已完成付款
                            NPGBLog.d("Consume OK");
                            // Handle the success of the consume operation.
                            verifyReceiptToServer(purchase);
                        }
                    }else {
                        NPGBLog.d("Failed to Consume Item: "+ billingResult.getResponseCode()+ ", " + billingResult.getDebugMessage());
                    }
                }
            };
            billingClient.consumeAsync(consumeParams, listener);
        }else {
            verifyReceiptToServer(purchase);
        }


    }

    /**
     * Posts the receipt for server verification and, on an accepted status, clears the locally
     * saved data for this trade and notifies the purchase listener.
     */
    private void verifyReceiptToServer(Purchase purchase) {
        AldaTiaGBillingClient.sendDebugLogToServer("verifyReceipt", purchase.getAccountIdentifiers().getObfuscatedProfileId(), "Log", "verifyReceipt start");

        // Without a profile id there is no trade id to sign with, so the method returns before any
        // post and no listener is called.
        if (purchase.getAccountIdentifiers().getObfuscatedProfileId() == null) {
            NPGBLog.e("Trade id is null");
            AldaTiaGBillingClient.sendDebugLogToServer("verifyReceipt", purchase.getDeveloperPayload(), "Log", "Trade id is null");
            return;
        }
        NPGBLog.d("Trade id is " + purchase.getAccountIdentifiers().getObfuscatedProfileId());

        String mUid = purchase.getAccountIdentifiers().getObfuscatedAccountId();
        Bundle logData = new Bundle();
        logData.putString("UID", mUid);
        logData.putString("PaymentInfo", purchase.getOriginalJson());
        // The analytics event carries the account id and the raw purchase JSON and is sent before
        // the verify request.
        logger.logEvent("EventBillingSendParseInfo", logData);


        String tradeId = purchase.getAccountIdentifiers().getObfuscatedProfileId();

        Map<String, String> postparams = new HashMap<>();
        // The sign is MD5 of trade id, timestamp and the literal "buy" joined together; for trade
        // id "T1" and ts "1000" the hashed text is "T11000buy".
        String ts = String.valueOf(System.currentTimeMillis());
        postparams.put("ts", ts);
        String r = NPUtil.MD5(tradeId + ts + "buy");
        postparams.put("sign", r);
        postparams.put("billingorder", purchase.getOrderId());//訂單編號
        postparams.put("DBVersion", "3");
        postparams.put("tradeid", purchase.getAccountIdentifiers().getObfuscatedProfileId());
        postparams.put("receipt", purchase.getSignature());
        postparams.put("ordernote", purchase.getOriginalJson());
        postparams.put("BillingType", "GOOGLE");

        final HttpPostAsyncTask postAsyncTask = new HttpPostAsyncTask(postparams, null);
        // Blocks on get() below until the verify post completes.
        postAsyncTask.execute(NPGBServerUtilitiesV3.VerifyReceiptUrl);
        try {
            String result = postAsyncTask.get();
            if (result != null) {
                NPGBLog.d("post result : " + result);
                JSONObject json = new JSONObject(result);
                int returnCode;
                // getInt throws if "Status" is missing or not a number; that exception lands in
                // the outer catch, and nothing is reported.
                returnCode = json.getInt("Status");

                // 1: verified, -410: already processed
                if (returnCode == 1 || returnCode == -410) {
                    // Both accepted statuses lead to the same path: delete the saved data keyed by
                    // trade id, send a debug log, then report status 1 with trade id, order id and
                    // product id.
                    NPGBLog.d("VerifyReceipt success");
                    AldaTiaGBillingInBackGroundV3.deleteVerifyFinishData(activity.getApplicationContext(), purchase.getAccountIdentifiers().getObfuscatedProfileId());
                    AldaTiaGBillingClient.sendDebugLogToServer("verifyReceiptToServer", purchase.getAccountIdentifiers().getObfuscatedProfileId(), "Log", "VerifyReceipt success");

                    Bundle data = new Bundle();
                    data.putString("tradeID", purchase.getAccountIdentifiers().getObfuscatedProfileId());
                    data.putString("billingorder", purchase.getOrderId());
                    data.putString("itemID", purchase.getSku());
                    // The purchase listener must already be set by this point; it is the only
                    // place success is reported to the caller.
                    onGBillingclientHelperListener.onEvent(1, "ok", data);
                } else {
                    // Any other status is only logged locally and to the debug server; the saved
                    // data is kept and the listener is not called.
                    NPGBLog.d("VerifyReceiptError: " + returnCode);
                    AldaTiaGBillingClient.sendDebugLogToServer("verifyReceiptToServer", purchase.getAccountIdentifiers().getObfuscatedProfileId(), "Log", "VerifyReceiptError : " + returnCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
