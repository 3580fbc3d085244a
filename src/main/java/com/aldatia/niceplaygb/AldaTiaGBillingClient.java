/*
 * Runs a one-shot Android activity that carries out an in-app purchase with the Google Play
 * Billing Library and hands the outcome back to its caller through setResult. onCreate checks that
 * a Play Store package is installed and validates the launching intent's extras into an
 * NPGBillingParams. It then gets a trade id from a remote server with a blocking HTTP GET. With
 * that id it connects a BillingClient, settles any unacknowledged owned purchase first, looks up
 * the requested SKU (in-app, then subscription) and launches the purchase flow. onPurchasesUpdated
 * stores the receipt locally, consumes or acknowledges it, posts it for verification, and reports
 * through sendOnAldaTiaTradeGoogleFinished, which sets the result and finishes the activity.
 */
package com.aldatia.niceplaygb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.aldatia.auth.util.NPUtil;
import com.aldatia.authclient_three.LocalData;
import com.aldatia.niceplayevent.AldaTiaEvent;
import com.aldatia.niceplaygb.model.NPGBillingParams;
import com.aldatia.serverutil.HttpGetAsyncTask;
import com.aldatia.serverutil.HttpPostAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that runs one purchase per launch and also receives the billing library's purchase
 * results as the client's PurchasesUpdatedListener. The caller passes parameters as intent extras
 * under the key constants below and reads the result code plus the code and message extras.
 */
@SuppressWarnings("deprecation")
public class AldaTiaGBillingClient extends Activity implements PurchasesUpdatedListener{

    /**
     * Keys the caller must use for the launching extras and that the result bundle uses. The
     * values are the literal extra names, so ItemID is "i" and User_ID_9s is "u", not the constant
     * names.
     */
    public final static String APPID = "APPID";
    public final static String ItemID = "i";
    public final static String Server = "ServerID";
    public final static String LEVEL = "level";
    public final static String Role = "RoleID";
    public final static String Order = "GameOrder";
    public final static String User_ID_9s = "u";
    public final static String DebugMode = "debugmode";
    public final static String base64EncodedPublicKey = "base64EncodedPublicKey";
    public final static String IS_LIVE = "isLive";
    public final static String DEVICE_ID = "DeviceID";
    public final static String Consume_Check = "Consume";
    public final static String Tradeid = "Tradeid";
    /**
     * code and message are the keys sendOnAldaTiaTradeGoogleFinished writes into the result
     * bundle, next to the number passed to setResult.
     */
    public final static String code = "code";
    public final static String message = "message";
    public static final String consumeBlock = "ConsumeBlock";
    protected String TAG = "NicePlayGBillingClientV3";
    private String testItemId = "gas";
    private String testSubItemId = "gas_sub";
    /**
     * Type used for every SKU query and for choosing consume or acknowledge in handlePurchase. It
     * starts as INAPP and querySkuDetails switches it to SUBS when the in-app lookup returns
     * nothing. Nothing in this class switches it back.
     */
    private String mSkuType = BillingClient.SkuType.INAPP;
    /**
     * Launching extras kept by setBillingParameter and returned under "Data" when the result code
     * is 1.
     */
    protected Bundle TTBundle = null;
    /**
     * Dialog texts filled by setLoadingMessage from string resources, with English fallbacks when
     * a resource lookup returns an empty string.
     */
    protected String loading = "";
    protected String loadingchecknetwork = "";
    protected String paymentforbidden = "";
    private AldaTiaEvent logger = null;
    private static BillingClient checkbillingClient;
    /**
     * Trade id from the server. It is set only when trade creation returns Status 1, and
     * onPurchasesUpdated checks it for null before saving a purchase.
     */
    protected String mTradeid;
    private boolean isBlock = false;
    private boolean isFirstPay = true;
    public boolean testUnConsume = false;

    /**
     * Endpoint that sendOwnedItemInfoToServer posts leftover purchases to. It can be overridden
     * with the JVM system property named here and otherwise uses the default.
     */
    private final String NINES_PURCHASE_URL = System.getProperty("aldatia.purchase.url", "https://api.billing.example/api/Google/Purchase");
    private final int BILLING_SUPPORT_OK = 0;
    private final int NINES_PURCHASE_ADD_OK = 1;

    private BillingClient billingClient;
    private NPGBCustomProgressDialogV3 customProgressDialog;

    public static int GBilling_REQUEST = 101;

    /**
     * Result codes passed to setResult and to the code extra. 1 is success and each negative value
     * names a failure kind, so callers compare against these numbers.
     */
    private static int ErrorCode_Success = 1;
    private static int ErrorCode_GoogleServer = -1;
    private static int ErrorCode_9sServerCreateTrade = -2;
    private static int ErrorCode_9sServerVerify = -3;
    private static int ErrorCode_GooglePurchaseVerify = -4;
    private static int ErrorCode_GooglePurchaseDisable = -5;
    private static int ErrorCode_Params = -10;
    private static int ErrorCode_NotGooglePlayer = -11;
    private static int ErrorCode_AlreadySubscription = -12;
    private static int ErrorCode_PurchaseStatePending = -13;

    /**
     * checkGooglePlayAppInstalled accepts either package name as a sign that the Play Store is
     * present.
     */
    protected static final String GooglePlayStorePackageNameNew = "com.android.vending";
    protected static final String GooglePlayStorePackageNameOld = "com.google.market";
    /**
     * Written to the debug log in onCreate and sent as the message of the first server debug log
     * after a trade id is created.
     */
    protected static final String SDK_VERSION = "aldatia_googlebillingV3_V0.1.19";

    /**
     * Holds the validated parameters and, after createTreadId, the trade id.
     * sendOnAldaTiaTradeGoogleFinished sets it to null, so it only holds data while a purchase is
     * in progress.
     */
    private NPGBillingParams npGBillingParams;


    /**
     * Debug mode is read from the extras before anything else logs, so the SDK_VERSION lines
     * already honour it. All later work starts from checkGooglePlayAppInstalled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        NPGBLog.SetDebugMode(bundle.getBoolean(AldaTiaGBillingClient.DebugMode, false));
        NPGBLog.i("AldaTiaGBillingClient");
        NPGBLog.i("SDK_VERSION : " + SDK_VERSION);

        logger = new AldaTiaEvent(this);
        checkGooglePlayAppInstalled();
    }

    /**
     * Uses an empty transparent RelativeLayout that fills the window as the content view, so the
     * activity draws nothing of its own over the caller.
     */
    private void setUI(){
        RelativeLayout TransParentLayout = new RelativeLayout(this);

        RelativeLayout.LayoutParams relativeLayoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        TransParentLayout.setPadding(0, 0, 0, 0);
        TransParentLayout.setBackgroundColor(Color.TRANSPARENT);
        TransParentLayout.setLayoutParams(relativeLayoutParams);

        setContentView(TransParentLayout);
    }

    /**
     * Scans the installed package list. GET_UNINSTALLED_PACKAGES also lists packages that were
     * removed but kept their data. The scan stops at the first Play Store match. With no match the
     * activity ends with ErrorCode_Params and never reaches the billing setup.
     */
    private void checkGooglePlayAppInstalled() {
        final List<PackageInfo> packinfos = getApplication().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        boolean checkInstall = false;
        for (int i = 0; i < packinfos.size(); i++) {
            PackageInfo pak = packinfos.get(i);

            if (pak.packageName.equals(GooglePlayStorePackageNameOld) ||
                    pak.packageName.equals(GooglePlayStorePackageNameNew)) {
                checkInstall = true;
                break;
            }
        }
        if (checkInstall) {
            setBillingParameter();
        }
        else {
            sendOnAldaTiaTradeGoogleFinished(ErrorCode_Params, "Google Play App Not Installed");
        }
    }

    private void checkOwnedItem(){
        Log.i(TAG,  "checkOwnedItem here");
    }

    /**
     * Checks the required extras in a fixed order: public key, user id, item id and app id, plus
     * server id and level when is_Live is false. The first missing or empty one ends the activity
     * through isParamNullOrEmpty, and the method returns null. Role and Order are optional and
     * copied even when null. The field is assigned here as well, but setBillingParameter
     * overwrites it with the return value.
     */
    private NPGBillingParams checkBillingParameter(Bundle bundle, boolean is_Live) {
        npGBillingParams = new NPGBillingParams();

        if (isParamNullOrEmpty(bundle.getString(AldaTiaGBillingClient.base64EncodedPublicKey), "base64"))
            return null;
        npGBillingParams.setBase64(bundle.getString(AldaTiaGBillingClient.base64EncodedPublicKey));

        if (isParamNullOrEmpty(bundle.getString(AldaTiaGBillingClient.User_ID_9s), "User_Id"))
            return null;
        npGBillingParams.setUid(bundle.getString(AldaTiaGBillingClient.User_ID_9s));

        if (isParamNullOrEmpty(bundle.getString(AldaTiaGBillingClient.ItemID), "Item_ID"))
            return null;
        npGBillingParams.setItemId(bundle.getString(AldaTiaGBillingClient.ItemID));

        if (isParamNullOrEmpty(bundle.getString(AldaTiaGBillingClient.APPID), "Appid"))
            return null;
        npGBillingParams.setAppId(bundle.getString(AldaTiaGBillingClient.APPID));

        // In live mode Server and Level are not read, so createTreadId then puts a null ServerID
        // into its request map.
        if (!is_Live) {
            if (isParamNullOrEmpty(bundle.getString(AldaTiaGBillingClient.Server), "ServerId"))
                return null;
            npGBillingParams.setServer(bundle.getString(AldaTiaGBillingClient.Server));

            if (isParamNullOrEmpty(bundle.getString(AldaTiaGBillingClient.LEVEL), "Level"))
                return null;
            npGBillingParams.setLevel(bundle.getString(AldaTiaGBillingClient.LEVEL));
        }
        npGBillingParams.setRole(bundle.getString(AldaTiaGBillingClient.Role));
        npGBillingParams.setOrder(bundle.getString(AldaTiaGBillingClient.Order));

        return npGBillingParams;
    }

    /**
     * Returns true for null or "" and, as a side effect, reports ErrorCode_Params and finishes the
     * activity, so every caller must stop at once by returning. Values that pass are logged at
     * info level, including the public key and user id.
     */
    protected boolean isParamNullOrEmpty(String str, String msg) {
        if (str == null || str.equals("")) {

            String errorMsg = msg + " is null or empty";
            NPGBLog.e(errorMsg);

            sendOnAldaTiaTradeGoogleFinished(ErrorCode_Params, errorMsg);

            return true;
        }
        else {
            NPGBLog.i(msg + " = " + str);

            return false;
        }
    }

    /**
     * Validates the extras, then, only on success, applies the optional domain, shows the progress
     * dialog, loads the texts and creates the trade. When validation fails, finishing has already
     * been requested by isParamNullOrEmpty.
     */
    private void setBillingParameter() {
        Bundle bundle = getIntent().getExtras();
        // IS_LIVE defaults to false, which makes the server id and level mandatory when the caller
        // omits it.
        final boolean is_Live = getIntent().getBooleanExtra(AldaTiaGBillingClient.IS_LIVE, false);

        npGBillingParams = checkBillingParameter(bundle, is_Live);

        TTBundle = getIntent().getExtras();

        if(npGBillingParams != null) {
            // The domain extra is optional; setDomain ignores null or empty values and keeps the
            // existing URLs.
            String domain = getIntent().getExtras().getString("domain");
            setDomain(domain);

            // Replaces the logger created in onCreate with a new AldaTiaEvent for the same
            // activity.
            logger = new AldaTiaEvent(this);
			showProgressbar();
			setLoadingMessage();
            createTreadId();
        }
    }

	/**
	 * NPGBToolsV3.getStringByName looks up a string resource by name. An empty result counts as
	 * not found and falls back to the English default, so each field ends up non-empty.
	 */
	private void setLoadingMessage() {
        loadingchecknetwork = NPGBToolsV3.getStringByName(this, "loadingchecknetwork");
        loading = NPGBToolsV3.getStringByName(this,"loading");
        paymentforbidden = NPGBToolsV3.getStringByName(this,"paymentforbidden");

        if (loadingchecknetwork.compareTo("") == 0) {
            loadingchecknetwork = "Connecting, please ensure your internet connection is working";
        }

        if (loading.compareTo("") == 0) {
            loading = "Connecting to server";
        }
        
        if (paymentforbidden.compareTo("") == 0) {
        	paymentforbidden = "Your Google payment has been suspended";
        }
	}

	/**
	 * Creates the dialog once and reuses it afterwards. verifyReceiptToServer uses the same field
	 * to show its own message. Any exception is only logged, so a dialog failure does not stop the
	 * purchase.
	 */
	protected void showProgressbar() {
        try {
            String RetStr = null;
            RetStr = NPGBToolsV3.getStringByName(this, "payingprogressmsg");
            
            if(RetStr.compareTo("") == 0){
                RetStr = "Processing payment";
            }

            if(customProgressDialog == null)
            {
                customProgressDialog = NPGBCustomProgressDialogV3.createDialog(this);
            }
            customProgressDialog.setMessage(RetStr);
            customProgressDialog.show();
        } catch (Exception e) {
            NPGBLog.d("Can't show progress bar \n" + e.toString());
        }
	}

    /**
     * Rewrites two static URLs in NPGBServerUtilitiesV3, so the change lasts for later launches in
     * the same process. For a domain D the trade URL becomes D/IAP/MobileCreate and the verify URL
     * D/IAP/MobileReceipt.
     */
    private void setDomain(String domain) {
        if (domain == null || domain.compareTo("") == 0) {
            return;
        } else {
            NPGBServerUtilitiesV3.TradeInfoUrl = domain + "/IAP/MobileCreate";
            NPGBServerUtilitiesV3.VerifyReceiptUrl = domain + "/IAP/MobileReceipt";
        }
    }

    /**
     * Asks the server to create a trade for this item and user. The call blocks the calling thread
     * on asyncTask.get() until the GET completes. Status 1 stores the trade id and connects
     * billing; other statuses and exceptions end the activity, either at once or after a dialog.
     */
    private void createTreadId() {
        // The same millisecond timestamp goes into both the ts parameter and the signed string, so
        // the server can rebuild the signature from the request.
        String ts = String.valueOf(System.currentTimeMillis());
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("ItemID", npGBillingParams.getItemId());
        parms.put("OSType", "1");
        parms.put("PackageName", getPackageName());
        parms.put("DBVersion", "3");
        parms.put("ts", ts);
        parms.put("AppID", npGBillingParams.getAppId());
        parms.put("ServerID", npGBillingParams.getServer());
        parms.put("GameUID", npGBillingParams.getUid());
        parms.put("BillingType", "GOOGLE");

        if (npGBillingParams.getRole() != null) {
            parms.put("RoleID", npGBillingParams.getRole());
        } else {
            parms.put("RoleID", "");
        }
        if (npGBillingParams.getOrder() != null) {
            parms.put("GameOrder", npGBillingParams.getOrder());
        } else {
            parms.put("GameOrder", "");
        }
        parms.put("Key", npGBillingParams.getBase64());
        // The signature is the MD5 of uid, "GOOGLE", package name, item id, ts and app id joined
        // in this order with no separators. Uid "u1", package "p", item "i1", ts "1000" and app
        // "a" give MD5("u1GOOGLEpi11000a"). Changing the order or the parts breaks the server
        // check.
        String str_sign = npGBillingParams.getUid() + "GOOGLE"
                + getPackageName() + npGBillingParams.getItemId() + ts + npGBillingParams.getAppId();
        String sign = NPUtil.MD5(str_sign);
        parms.put("sign", sign);

        String tradeInfoUrl = NPGBServerUtilitiesV3.TradeInfoUrl;
        // App and user id are handed to NPGBServerUtilitiesV3 through static fields before the
        // request is made.
        NPGBServerUtilitiesV3.appId = npGBillingParams.getAppId();
        NPGBServerUtilitiesV3.userId = npGBillingParams.getUid();
        HttpGetAsyncTask asyncTask = new HttpGetAsyncTask(parms, null);
        asyncTask.execute(tradeInfoUrl);
        try {
            String result = asyncTask.get();
            NPGBLog.d(result);

            JSONObject obj = new JSONObject(result);
            int code = obj.getInt("Status");

            // The trade id goes both into the params, which startPurchase and
            // sendOnAldaTiaTradeGoogleFinished read, and into mTradeid, which onPurchasesUpdated
            // checks.
            if (code == 1) {
                String tradeid = obj.getString("TradeID");
                npGBillingParams.setTradeId(tradeid);
                mTradeid = tradeid;

                NPGBLog.d("npUID = " + npGBillingParams.getUid());
                Bundle FBBundle = new Bundle();
                FBBundle.putString("UID" , npGBillingParams.getUid());
                FBBundle.putString("9spaymentid" , tradeid);
                logger.logEvent("EventBilling", FBBundle);

                NPGBLog.d("tradeInfoCreateInNP code = " + code + "tradeid is " + tradeid);

                sendDebugLogToServer("onCreate","","Log", SDK_VERSION);

                setBillingClient();
            } else if(code == -414)  {
                sendOnAldaTiaTradeGoogleFinished(ErrorCode_NotGooglePlayer, "Google Play Not Logined");
            } else if(code == -137)  {
                aldaTiaCreateTradeFailShowDialog(ErrorCode_GooglePurchaseDisable, paymentforbidden);
            } else if(code == -415)  {
                aldaTiaCreateTradeFailShowDialog(ErrorCode_AlreadySubscription, "Item has been subscribed");
            } else {
                sendOnAldaTiaTradeGoogleFinished(ErrorCode_9sServerCreateTrade, "create trade id from server failed (" + code + ")");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            aldaTiaCreateTradeFailShowDialog(ErrorCode_9sServerCreateTrade, "create trade id from server failed : " + e.toString());
        } catch (InterruptedException e) {
            e.printStackTrace();
            aldaTiaCreateTradeFailShowDialog(ErrorCode_9sServerCreateTrade, "create trade id from server failed : " + e.toString());
        } catch (ExecutionException e) {
            e.printStackTrace();
            aldaTiaCreateTradeFailShowDialog(ErrorCode_9sServerCreateTrade, "create trade id from server failed : " + e.toString());
        }
    }

    private void setBillingClient() {
        // Version 3 of the library requires enablePendingPurchases before build. setListener(this)
        // routes purchase-flow results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG,  "ITEM_OK");

                    // queryPurchases returns the library's cached list synchronously. When owned
                    // in-app purchases exist, queryPurchase2 settles the first unacknowledged one
                    // before a new purchase starts. Otherwise the SKU is looked up and bought
                    // directly.
                    List<Purchase> purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                    if(purchases != null && purchases.size() > 0) {
                        Log.i(TAG, "queryPurchase 1");
                        queryPurchase2(BillingClient.SkuType.INAPP, true);
                    }else {
                        Log.i(TAG, "queryPurchase 2");
                        querySkuDetails(BillingClient.SkuType.INAPP);
                    }
                }
                else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    Log.i(TAG,  "ITEM_ALREADY_OWNED");
                    List<Purchase> purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                    if(purchases != null && purchases.size() > 0) {
                        queryPurchase2(BillingClient.SkuType.INAPP, true);
                    }
                }
                else {
                    String msg = "Billing client connect fail : " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage();
                    sendDebugLogToServer("onBillingSetupFinishedListener", mTradeid,"Log", msg);
                    sendOnAldaTiaTradeGoogleFinished(ErrorCode_GoogleServer, msg);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                sendOnAldaTiaTradeGoogleFinished(ErrorCode_GoogleServer, "Billing client disconnect");
            }
        });
    }

    /**
     * Forwards only the first unacknowledged purchase, whatever its state, to
     * sendOwnedItemInfoToServer and skips acknowledged ones. An empty list walks a fallback: INAPP
     * with isConnCheck goes on to buy, INAPP without it retries with SUBS and isConnCheck false,
     * and an empty SUBS list ends with ErrorCode_GoogleServer.
     */
    private void queryPurchase(String skuType, boolean isConnCheck) {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);

        NPGBLog.d("purchasesResult.getResponseCode() = " + purchasesResult.getResponseCode());
        NPGBLog.d("purchasesResult.getBillingResult() = " + purchasesResult.getBillingResult());

        if(purchasesResult.getPurchasesList().size() != 0) {
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                NPGBLog.d("purchase = " + purchase.toString());
                if(purchase.isAcknowledged()==false){
                    NPGBLog.d("ObfuscatedProfileId : "+purchase.getAccountIdentifiers().getObfuscatedProfileId());

                    NPGBOwnedItem npgbOwnedItem = new NPGBOwnedItem();
                    npgbOwnedItem.setOrderId(purchase.getOrderId());
                    npgbOwnedItem.setPackageName(purchase.getPackageName());
                    npgbOwnedItem.setProductId(purchase.getSku());
                    npgbOwnedItem.setPurchaseTime(String.valueOf(purchase.getPurchaseTime()));
                    npgbOwnedItem.setPurchaseState(String.valueOf(purchase.getPurchaseState()));
                    npgbOwnedItem.setDeveloperPayload(purchase.getAccountIdentifiers().getObfuscatedProfileId());
                    npgbOwnedItem.setPurchaseToken(purchase.getPurchaseToken());

                    Log.i(TAG, "sendOwnedItemInfoToServer 1 ");
                    sendOwnedItemInfoToServer(npgbOwnedItem, purchase, skuType, isConnCheck);

                    break;
                }
            }
        }else {
            if (skuType.equals(BillingClient.SkuType.INAPP)) {
                if(isConnCheck){
                    Log.i(TAG, "isConnCheck querySkuDetails HERE");
                    querySkuDetails(BillingClient.SkuType.INAPP);
                }else {
                    queryPurchase(BillingClient.SkuType.SUBS, false);
                }
            }else{
                sendOnAldaTiaTradeGoogleFinished(ErrorCode_GoogleServer, "Not find Purchase ");
            }
        }
    }

    /**
     * Same walk as queryPurchase, but only a PURCHASED purchase is sent to the server. PENDING
     * ends the activity with ErrorCode_PurchaseStatePending. Because of the break after the state
     * checks, only the first unacknowledged purchase is examined, and other states lead to no
     * further call.
     */
    public void queryPurchase2(String skuType, boolean isConnCheck) {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);

        NPGBLog.d("purchasesResult.getResponseCode() = " + purchasesResult.getResponseCode());
        NPGBLog.d("purchasesResult.getBillingResult() = " + purchasesResult.getBillingResult());

        if(purchasesResult.getPurchasesList().size() != 0) {
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                NPGBLog.d("purchase = " + purchase.toString());
                if(purchase.isAcknowledged()==false){
                    NPGBLog.d("2 ObfuscatedProfileId : "+purchase.getAccountIdentifiers().getObfuscatedProfileId());

                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                        NPGBOwnedItem npgbOwnedItem = new NPGBOwnedItem();
                        npgbOwnedItem.setOrderId(purchase.getOrderId());
                        npgbOwnedItem.setPackageName(purchase.getPackageName());
                        npgbOwnedItem.setProductId(purchase.getSku());
                        npgbOwnedItem.setPurchaseTime(String.valueOf(purchase.getPurchaseTime()));
                        npgbOwnedItem.setPurchaseState(String.valueOf(purchase.getPurchaseState()));
                        npgbOwnedItem.setDeveloperPayload(purchase.getAccountIdentifiers().getObfuscatedProfileId());
                        npgbOwnedItem.setPurchaseToken(purchase.getPurchaseToken());
                        sendOwnedItemInfoToServer(npgbOwnedItem, purchase, skuType, isConnCheck);
                        break;
                    }else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                        NPGBLog.d("PurchaseState_Pending");
                        sendOnAldaTiaTradeGoogleFinished(ErrorCode_PurchaseStatePending, "PurchaseState_Pending");
                    }
                    // Stops after the first unacknowledged purchase whatever its state, so later
                    // entries in the list are not examined.
                    break;
                }
            }
        }else {
            if (skuType.equals(BillingClient.SkuType.INAPP)) {
                if(isConnCheck){
                    Log.i(TAG, "isConnCheck querySkuDetails HERE");
                    querySkuDetails(BillingClient.SkuType.INAPP);
                }else {
                    queryPurchase(BillingClient.SkuType.SUBS, false);
                }
            }else{
                sendOnAldaTiaTradeGoogleFinished(ErrorCode_GoogleServer, "Not find Purchase ");
            }
        }
    }

    /**
     * Replaces billingClient with a new client bound to the given context and this listener. It
     * does not connect it, and skuType and isConnCheck are not read.
     */
    public void checkqueryPurchase(String skuType, boolean isConnCheck, Context context) {
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        Log.i(TAG, "checkqueryPurchase here");
    }

    /**
     * Posts a leftover purchase to NINES_PURCHASE_URL and blocks on the reply. Only code 1
     * consumes the purchase, and a successful consume continues with querySkuDetails so the
     * requested item is bought next. Other codes, a failed consume, and exceptions are only logged
     * or printed, and the activity stays open.
     */
    private void sendOwnedItemInfoToServer(NPGBOwnedItem npgbOwnedItem, Purchase purchase, String skuType, boolean isConnCheck) {
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("orderId", npgbOwnedItem.getOrderId());
        parms.put("packageName", npgbOwnedItem.getPackageName());
        parms.put("productId", npgbOwnedItem.getProductId());
        parms.put("purchaseTime", npgbOwnedItem.getPurchaseTime());
        parms.put("purchaseState", npgbOwnedItem.getPurchaseState());
        parms.put("developerPayload", npgbOwnedItem.getDeveloperPayload());
        parms.put("purchaseToken", npgbOwnedItem.getPurchaseToken());
        parms.put("Billingversion", "1");
        Log.i(TAG, "sendOwnedItemInfoToServer");
        HttpPostAsyncTask asyncTask = new HttpPostAsyncTask(parms, null);
        asyncTask.execute(NINES_PURCHASE_URL);
        try {
            String result = asyncTask.get();
            if (result != null) {
                NPGBLog.d("post result : " + result);
                JSONObject obj = new JSONObject(result);

                try {
                    int status = obj.getInt("code");
                    if (status == 1) {

                        // Consumption is requested whatever the purchase type, since skuType is
                        // not checked here.
                        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        ConsumeResponseListener listener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                NPGBLog.d("onConsumeResponse : ");
                                NPGBLog.d("billingResult.getResponseCode() = " + billingResult.getResponseCode());
                                NPGBLog.d("billingResult.getDebugMessage() = " + billingResult.getDebugMessage());

                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    NPGBLog.d("Consume OK");
                                    querySkuDetails("inapp");
                                } else {
                                    sendOnAldaTiaTradeGoogleFinished(ErrorCode_GoogleServer, "Failed to Consume Item: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
                                }
                            }
                        };
                        billingClient.consumeAsync(consumeParams, listener);

                        Log.i(TAG, "sendOwnedItemInfoToServer");
                    } else {
                        NPGBLog.d("9S server error : " + status);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs each record of the purchase history for the given type. Nothing else in this class
     * depends on the result.
     */
    private void queryPurchaseHistory(String skuType) {
        billingClient.queryPurchaseHistoryAsync(skuType, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {
                    NPGBLog.d("purchaseHistoryRecord = " + purchaseHistoryRecord.toString());
                }
            }
        });
    }

    /**
     * The requested item id is the only SKU asked for. The query type is mSkuType, while the
     * skuType argument only decides the fallback. After a switch to SUBS, later calls with "inapp"
     * still query subscriptions.
     */
    private void querySkuDetails(final String skuType) {
        List<String> skuList = new ArrayList<>();
        skuList.add(npGBillingParams.getItemId());
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(mSkuType);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        String msg = "QuerySkuDetails result: code = " + billingResult.getResponseCode() + " debugMessage = " + billingResult.getDebugMessage();
                        NPGBLog.d(msg);

                        // An empty INAPP result sets mSkuType to SUBS and queries again. An empty
                        // SUBS result ends the activity with the query's code and debug message.
                        // INAPP then SUBS is the full fallback, so this recursion goes at most one
                        // level deep.
                        if(skuDetailsList == null || skuDetailsList.size() == 0) {

                            if (skuType.equals(BillingClient.SkuType.INAPP)) {
                                mSkuType = BillingClient.SkuType.SUBS;
                                querySkuDetails(mSkuType);
                            }
                            else if (skuType.equals(BillingClient.SkuType.SUBS)) {
                                sendOnAldaTiaTradeGoogleFinished(ErrorCode_GoogleServer, msg);
                            }
                        }
                        else {

                            // A purchase flow is launched for every SkuDetails returned.
                            for (SkuDetails skuDetails : skuDetailsList) {
                                NPGBLog.d(skuDetails.toString());

                                startPurchase(skuDetails);
                            }
                        }
                    }
                });
    }

    private void startPurchase(SkuDetails skuDetails) {
        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(npGBillingParams.getUid())
                .setObfuscatedProfileId(npGBillingParams.getTradeId())
                .build();
        billingClient.launchBillingFlow(this, purchaseParams);
    }

    /**
     * Handles each purchase of a successful flow with two separate checks. The first saves a
     * PURCHASED one locally when mTradeid is set. The second consumes or acknowledges it and
     * verifies it even when mTradeid is null. Cancel, already-owned and other codes end the
     * activity with ErrorCode_GoogleServer.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        NPGBLog.d("BillingResult : " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        // The flow result is sent to the server debug log before it is inspected.
        sendDebugLogToServer("onPurchasesUpdatedListener", mTradeid, "Log", "PurchaseUpdated start , ResponseCode = " + billingResult.getResponseCode() + " , Message : " + billingResult.getDebugMessage());

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases.size() > 0) {
            for (Purchase purchase : purchases) {
                if (mTradeid == null) {
                    NPGBLog.e("Trade id is null");
                    sendDebugLogToServer("verifyReceipt", mTradeid, "Log", "Trade id is null");
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    NPGBLog.d("PurchaseState_Purchased");
                    savePurchase(purchase);

                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    NPGBLog.d("PurchaseState_Pending");
                    sendOnAldaTiaTradeGoogleFinished(ErrorCode_PurchaseStatePending, "PurchaseState_Pending");
                }

                // isConnCheck false makes handlePurchase continue with verifyReceiptToServer after
                // consuming instead of starting another purchase.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    NPGBLog.d("PurchaseState_Purchased");
                    handlePurchase(purchase, false);
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    NPGBLog.d("PurchaseState_Pending");
                    sendOnAldaTiaTradeGoogleFinished(ErrorCode_PurchaseStatePending, "PurchaseState_Pending");
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            NPGBLog.d("USER_CANCELED");
            sendOnAldaTiaTradeGoogleFinished(ErrorCode_GoogleServer, "USER_CANCELED");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The result is set and finish requested first. queryPurchase2 still runs in this same
            // call and can post, consume and verify an owned purchase while the activity is
            // finishing.
            NPGBLog.d("ITEM_ALREADY_OWNED");
            sendOnAldaTiaTradeGoogleFinished(ErrorCode_GoogleServer, "billingResult code : " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());

            if(billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList() != null) {
                queryPurchase2(BillingClient.SkuType.INAPP, false);
            }

        } else {
            sendOnAldaTiaTradeGoogleFinished(ErrorCode_GoogleServer, "billingResult code : " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
        }
    }

    /**
     * NPAdidHelper delivers an id asynchronously to onFinish, and only then is the receipt stored.
     * The stored fields match what verifyReceiptToServer posts, without ts and sign, plus the
     * delivered id under DEVICE_ID. It is saved through AldaTiaGBillingInBackGroundV3.saveData
     * with the verify URL. A failure to save is only sent to the debug log.
     */
    private void savePurchase(final Purchase purchase) {
        NPAdidHelper adidHelper = new NPAdidHelper();
        adidHelper.setAdIdListener(this, new NPAdidHelper.OnAdIdListener() {
            @Override
            public void onFinish(String id) {
                Bundle params = new Bundle();
                // The trade id is taken from the purchase itself, not from npGBillingParams, so
                // the record names the trade the purchase was made for.
                String tradeid = purchase.getAccountIdentifiers().getObfuscatedProfileId();
                String displaysign = purchase.getOrderId();

                params.putString("tradeid", tradeid);
                params.putString("billingorder", displaysign);
                params.putString("ordernote", purchase.getOriginalJson());
                params.putString("receipt", purchase.getSignature());
                params.putString("BillingType", "GOOGLE");
                params.putString("DBVersion", "3");
                params.putString(AldaTiaGBillingClient.DEVICE_ID, id);

                try {
                    Context context = getApplicationContext();
                    JSONObject jsonObject = AldaTiaGBillingInBackGroundV3.BundletoJson(params);
                    AldaTiaGBillingInBackGroundV3.saveData(context ,NPGBServerUtilitiesV3.VerifyReceiptUrl, jsonObject);
                } catch (Exception exception) {
                    sendDebugLogToServer("OnIabPurchaseFinishedListener", tradeid,"Exception", exception.toString());
                }
            }
        });
        adidHelper.getAdId();
    }

    /**
     * The choice uses mSkuType, the type of the last SKU query, not a property of the purchase.
     * In-app purchases are consumed and subscriptions are acknowledged, each before verification.
     * Any other case verifies directly. isConnCheck true sends a consumed item on to a new
     * purchase instead of verification.
     */
    private void handlePurchase(final Purchase purchase, final boolean isConnCheck) {
        if (mSkuType.equals(BillingClient.SkuType.INAPP) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    NPGBLog.d("onConsumeResponse : ");
                    NPGBLog.d("billingResult.getResponseCode() = " + billingResult.getResponseCode());
                    NPGBLog.d("billingResult.getDebugMessage() = " + billingResult.getDebugMessage());

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        NPGBLog.d("Consume OK");
                        if(isConnCheck){
                            querySkuDetails("inapp");
                        }else{
                            verifyReceiptToServer(purchase);
                        }
                    } else {
                        sendOnAldaTiaTradeGoogleFinished(ErrorCode_GoogleServer, "Failed to Consume Item: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
                    }
                }
            };

            billingClient.consumeAsync(consumeParams, listener);
        } else if (mSkuType.equals(BillingClient.SkuType.SUBS) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            AcknowledgePurchaseParams ackPurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    // Only an OK acknowledgement leads to verification; other codes are not
                    // reported.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.i(TAG,  "AcknowledgePurchase OK ");
                        verifyReceiptToServer(purchase);
                    }
                }
            };
            billingClient.acknowledgePurchase(ackPurchaseParams, listener);
        }else {
            verifyReceiptToServer(purchase);
        }
    }

    /**
     * Posts the receipt to the verify URL and blocks on the reply. Status 1 or -410 counts as
     * success and deletes the locally saved record by trade id. When the purchase's trade id
     * equals the current one the activity ends with success; otherwise the purchase was left over
     * from an earlier trade and the requested item is looked up and bought next.
     */
    private void verifyReceiptToServer(final Purchase purchase) {

        sendDebugLogToServer("verifyReceipt", purchase.getAccountIdentifiers().getObfuscatedProfileId(),"Log", "verifyReceipt start");

        // Without a profile id the purchase cannot be matched to a trade, so it ends with
        // ErrorCode_9sServerVerify before anything is posted.
        if (purchase.getAccountIdentifiers().getObfuscatedProfileId() == null) {
            NPGBLog.e("Trade id is null");
            sendDebugLogToServer("verifyReceipt", purchase.getDeveloperPayload(),"Log", "Trade id is null");
            sendOnAldaTiaTradeGoogleFinished(ErrorCode_9sServerVerify, "Trade id is null");
            return;
        } else {

            NPGBLog.d("getDeveloperPayload : " + purchase.getDeveloperPayload());
            NPGBLog.d("npGBillingParams.getTradeId().equals(purchase.getAccountIdentifiers().getObfuscatedProfileId()) : " + npGBillingParams.getTradeId().equals(purchase.getAccountIdentifiers().getObfuscatedProfileId()));

            NPGBLog.d("Trade id is " + purchase.getAccountIdentifiers().getObfuscatedProfileId());

            // The event carries the uid stored by LocalData and the raw purchase JSON.
            String uid = LocalData.getNPUid(this, true);
            Bundle bundle = new Bundle();
            bundle.putString("UID" , uid);
            bundle.putString("PaymentInfo" , purchase.getOriginalJson());

            logger.logEvent("EventBillingSendParseInfo", bundle);

            try {
                if(customProgressDialog == null)
                {
                    customProgressDialog = NPGBCustomProgressDialogV3.createDialog(this);
                }
                // The dialog is made non-cancelable while verification is in progress. Exceptions
                // from showing it are ignored.
                customProgressDialog.setCancelable(false);
                customProgressDialog.setMessage(loading);
                customProgressDialog.show();
            } catch (Exception e) {
            }

            // The signature is the MD5 of the current trade id, ts and "buy". Trade "T1" with ts
            // "1000" gives MD5("T11000buy"). It uses the current trade even when the posted
            // tradeid belongs to a leftover purchase.
            String UserID = npGBillingParams.getTradeId();
            Map<String, String> parms = new HashMap<String, String>();
            String ts = String.valueOf(System.currentTimeMillis());
            parms.put("ts", ts);
            String sign = NPUtil.MD5(UserID + ts + "buy");
            parms.put("sign", sign);
            String displaysign = purchase.getOrderId();
            parms.put("billingorder", displaysign);
            parms.put("DBVersion", "3");
            parms.put("tradeid", purchase.getAccountIdentifiers().getObfuscatedProfileId());
            parms.put("receipt", purchase.getSignature());
            parms.put("ordernote", purchase.getOriginalJson());
            parms.put("BillingType" , "GOOGLE");
            HttpPostAsyncTask asyncTask = new HttpPostAsyncTask(parms,null);
            asyncTask.execute(NPGBServerUtilitiesV3.VerifyReceiptUrl);
            try {
                String result = null;
                result = asyncTask.get();
                if (result != null) {
                    NPGBLog.d("post result : " + result);
                    JSONObject obj = new JSONObject(result);
                    int status = obj.getInt("Status");

                    if (customProgressDialog != null) {
                        customProgressDialog.dismiss();
                    }

                    if(status == 1 || status == -410) {
                        NPGBLog.d("VerifyReceipt success");
                        AldaTiaGBillingInBackGroundV3.deleteVerifyFinishData(getApplicationContext(), purchase.getAccountIdentifiers().getObfuscatedProfileId());

                        sendDebugLogToServer("verifyReceiptToServer", purchase.getAccountIdentifiers().getObfuscatedProfileId(),"Log","VerifyReceipt success");

                        // Only a purchase made for the current trade completes the caller's
                        // request. A leftover purchase falls through to buying the requested item.
                        if(npGBillingParams.getTradeId().equals(purchase.getAccountIdentifiers().getObfuscatedProfileId())){
                            sendOnAldaTiaTradeGoogleFinished(ErrorCode_Success, "ok");
                        }else{
                            NPGBLog.d("前次未消耗訂單："+ purchase.getAccountIdentifiers().getObfuscatedProfileId() + " 驗證完成");

                            querySkuDetails("inapp");

                        }
                    }
                    else {
                        NPGBLog.d("VerifyReceiptError: " + status );
                        sendOnAldaTiaTradeGoogleFinished(ErrorCode_9sServerVerify, "VerifyReceiptError: " + status);
                        sendDebugLogToServer("verifyReceiptToServer", purchase.getAccountIdentifiers().getObfuscatedProfileId(),"Log", "VerifyReceiptError : " + status);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Writes code and message into the launching intent and returns it with setResult, using the
     * same number as the result code. On success it adds the launching extras under "Data" and the
     * trade id. The trade id must be read here before npGBillingParams is cleared below. It then
     * dismisses the dialog and finishes the activity.
     */
    public void sendOnAldaTiaTradeGoogleFinished(int code, String msg) {
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        NPGBLog.i("seted code and message " + code + "  " + msg);
        bundle.putInt(AldaTiaGBillingClient.code, code);
        bundle.putString(AldaTiaGBillingClient.message, msg);

        if(code == 1) {
            bundle.putBundle("Data", TTBundle);
            bundle.putString(Tradeid, npGBillingParams.getTradeId());
        }
        intent.putExtras(bundle);
        setResult(code, intent);

        npGBillingParams = null;

        if(customProgressDialog != null){
            customProgressDialog.dismiss();
        }
        finish();
    }

    /**
     * Packs a result like sendOnAldaTiaTradeGoogleFinished but with the given trade and item id
     * and without "Data". It neither dismisses the dialog nor finishes, so the caller must end the
     * activity.
     */
    public void sendOnHelperAldaTiaTradeGoogleFinished(int code, String msg, String tradeid, String i) {
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        NPGBLog.i("seted code and message " + code + "  " + msg);
        bundle.putInt(AldaTiaGBillingClient.code, code);
        bundle.putString(AldaTiaGBillingClient.message, msg);

        if(code == 1) {
            bundle.putString(Tradeid, tradeid);
            bundle.putString(ItemID, i);
        }
        intent.putExtras(bundle);
        setResult(code, intent);
    }

    /**
     * Fire-and-forget: NPGBServerUtilitiesV3.sendDebugLog runs on an AsyncTask background thread
     * and its outcome is discarded. Being static, it needs no activity instance and can be called
     * from anywhere in the flow.
     */
    public static void sendDebugLogToServer(final String functionname, final String append, final String value, final String log) {
        new AsyncTask<Void, Void, JSONObject>() {
            protected JSONObject doInBackground(Void... unused) {
                NPGBServerUtilitiesV3.sendDebugLog(functionname, append, value, log);
                return null;
            }

            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
            }

        }.execute(null, null, null);
    }

    /**
     * The dialog is non-cancelable, so the result is sent only when the user presses confirm.
     * Until then the activity stays open with the given code pending.
     */
    protected void aldaTiaCreateTradeFailShowDialog (final int errorcode, final String errormessage)
    {
        NPGBCustomDialogV3 dialog = new NPGBCustomDialogV3(this);
        dialog.setCancelable(false);
        dialog.setMessage(errormessage);
        dialog.setCustomDialogConfirmListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                sendOnAldaTiaTradeGoogleFinished(errorcode, errormessage);
            }
        });
        dialog.show();
    }

    /**
     * Dismissing the dialog here keeps it from outliving its window. The billing connection is
     * ended only when the client exists and is ready; a client that never connected is left as is.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (customProgressDialog != null) {
            customProgressDialog.dismiss();
            customProgressDialog = null;
        }

        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }
}
