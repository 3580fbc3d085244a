/* Stand-in of the Play billing library (3.x API), written for this SDK: only the members it calls.
 * It is the store: it lists the items of stubs/billing/items.json (the directory is the system
 * property aldatia.stubs.dir), holds the purchases in ownedPurchases (none at first) and ends every
 * billing flow unpaid (USER_CANCELED) unless flowAnswer is replaced. Answers come on the main
 * thread, as the library gives them. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** How a billing flow ends: the result, with the purchases it made added to the list. */
    public interface FlowAnswer {
        BillingResult answer(BillingFlowParams params, List<Purchase> purchases);
    }

    public static final FlowAnswer UNPAID = new FlowAnswer() {
        @Override
        public BillingResult answer(BillingFlowParams params, List<Purchase> purchases) {
            return new BillingResult(BillingResponseCode.USER_CANCELED, "The purchase was not paid");
        }
    };

    public static FlowAnswer flowAnswer = UNPAID;
    public static final List<Purchase> ownedPurchases = Collections.synchronizedList(new ArrayList<Purchase>());

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing in this stub, and build never checks it or a missing listener, whereas the
         * Play library's build throws when pending purchases were not enabled or no listener was
         * set.
         */
        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        public BillingClient build() { return new BillingClient(listener); }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Ready at once and always answered OK, and onBillingServiceDisconnected is never called,
        // while the Play library binds to the Play service and can report a failed setup.
        ready = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(ok());
            }
        });
    }

    public boolean isReady() { return ready; }

    public void endConnection() { ready = false; }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<Purchase>();
        synchronized (ownedPurchases) {
            for (Purchase p : ownedPurchases) {
                if (skuType.equals(typeOf(p.getSku()))) list.add(p);
            }
        }
        return new Purchase.PurchasesResult(ok(), list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
        final List<SkuDetails> found = new ArrayList<SkuDetails>();
        BillingResult result = ok();
        try {
            JSONArray items = items();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item.getString("type").equals(params.type) && params.skus.contains(item.getString("productId"))) {
                    found.add(new SkuDetails(item.toString()));
                }
            }
        } catch (Exception e) {
            result = new BillingResult(BillingResponseCode.ERROR, "Item list unreadable: " + e);
        }
        final BillingResult answer = result;
        main.post(new Runnable() {
            @Override
            public void run() {
                l.onSkuDetailsResponse(answer, found);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        main.post(new Runnable() {
            @Override
            public void run() {
                List<Purchase> made = new ArrayList<Purchase>();
                BillingResult result = flowAnswer.answer(params, made);
                ownedPurchases.addAll(made);
                listener.onPurchasesUpdated(result, made.isEmpty() ? null : made);
            }
        });
        return ok();
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener l) {
        final BillingResult result = remove(params.getPurchaseToken());
        main.post(new Runnable() {
            @Override
            public void run() {
                l.onConsumeResponse(result, params.getPurchaseToken());
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
        // Removes the purchase just as consumeAsync does, unlike the Play library, where an
        // acknowledged purchase stays owned and is afterwards reported as acknowledged.
        final BillingResult result = remove(params.getPurchaseToken());
        main.post(new Runnable() {
            @Override
            public void run() {
                l.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener l) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // Always an empty history in this stub, while the Play library returns records of
                // the account's past purchases.
                l.onPurchaseHistoryResponse(ok(), new ArrayList<PurchaseHistoryRecord>());
            }
        });
    }

    private static BillingResult remove(String token) {
        synchronized (ownedPurchases) {
            for (Purchase p : ownedPurchases) {
                if (p.getPurchaseToken().equals(token)) {
                    ownedPurchases.remove(p);
                    return ok();
                }
            }
        }
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token");
    }

    private static String typeOf(String sku) {
        try {
            JSONArray items = items();
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).getString("productId").equals(sku)) {
                    return items.getJSONObject(i).getString("type");
                }
            }
        } catch (Exception e) {
            // an unreadable list knows no item
        }
        return SkuType.INAPP;
    }

    private static JSONArray items() throws Exception {
        String dir = System.getProperty("aldatia.stubs.dir", "stubs");
        return new JSONArray(new String(Files.readAllBytes(Paths.get(dir, "billing", "items.json")), StandardCharsets.UTF_8));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }
}
