// Stand-in for Play Billing's com.android.billingclient.api.Purchase: a completed purchase as the
// stand-in BillingClient reports it.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String mSku;
    private final String mPurchaseToken;
    private final boolean mAcknowledged;

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    public static class PurchasesResult {
        private final List<Purchase> mPurchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            mPurchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchasesList;
        }
    }

    /**
     * Play Billing builds a Purchase from its JSON and signature instead.
     */
    Purchase(String sku, String purchaseToken, boolean acknowledged) {
        mSku = sku;
        mPurchaseToken = purchaseToken;
        mAcknowledged = acknowledged;
    }

    public String getSku() {
        return mSku;
    }

    /** Recorded purchases are always complete. */
    public int getPurchaseState() {
        // Play Billing can return PENDING here.
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }
}
