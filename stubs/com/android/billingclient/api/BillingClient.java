// Stand-in for Play Billing's com.android.billingclient.api.BillingClient: a store that always
// connects, knows the one product "no_ads_inapp" and holds no purchase, unless a test records one
// with recordPurchaseForTest. Callbacks are posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    /** The one product the stand-in store sells. */
    static final String KNOWN_SKU = "no_ads_inapp";

    /** Purchases recorded by tests, by sku. Shared by every client, like the account on a device. */
    private static final Map<String, Purchase> sPurchases = new LinkedHashMap<>();

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Test hook: records a purchase of sku (state PURCHASED, not yet acknowledged). Only a test
     * calls this; nothing in the app or the stand-in does.
     */
    public static synchronized void recordPurchaseForTest(String sku) {
        sPurchases.put(sku, new Purchase(sku, "test-purchase-token-" + sku, false));
    }

    /** Test hook: forgets every recorded purchase. */
    public static synchronized void resetForTest() {
        sPurchases.clear();
    }

    private static synchronized List<Purchase> purchases() {
        return new ArrayList<>(sPurchases.values());
    }

    private static synchronized Purchase purchase(String sku) {
        return sPurchases.get(sku);
    }

    /** Marks the purchase with this token acknowledged; returns false if there is none. */
    private static synchronized boolean acknowledge(String purchaseToken) {
        for (Purchase p : sPurchases.values()) {
            if (p.getPurchaseToken().equals(purchaseToken)) {
                sPurchases.put(p.getSku(), new Purchase(p.getSku(), p.getPurchaseToken(), true));
                return true;
            }
        }
        return false;
    }

    /** The connection always succeeds. */
    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    /** Answers OK with a SkuDetails for each asked in-app sku that the store knows. */
    public void querySkuDetailsAsync(SkuDetailsParams params,
                                     final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        if (SkuType.INAPP.equals(params.getSkuType())) {
            for (String sku : params.getSkusList()) {
                if (KNOWN_SKU.equals(sku)) {
                    details.add(new SkuDetails(sku));
                }
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (SkuType.INAPP.equals(skuType)) {
            return new Purchase.PurchasesResult(purchases());
        }
        return new Purchase.PurchasesResult(new ArrayList<Purchase>());
    }

    /**
     * The flow ends with OK and the purchase if a test recorded one for the sku, otherwise with
     * USER_CANCELED and no purchases. Without sku details it answers ITEM_UNAVAILABLE.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.getSkuDetails() == null) {
            BillingResult unavailable = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
            postPurchasesUpdated(unavailable, null);
            return unavailable;
        }
        Purchase purchase = purchase(params.getSkuDetails().getSku());
        if (purchase != null) {
            List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            postPurchasesUpdated(new BillingResult(BillingResponseCode.OK), list);
        } else {
            postPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        final int responseCode = acknowledge(params.getPurchaseToken())
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(new BillingResult(responseCode));
            }
        });
    }

    private void postPurchasesUpdated(final BillingResult result, final List<Purchase> purchases) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(result, purchases);
            }
        });
    }
}
