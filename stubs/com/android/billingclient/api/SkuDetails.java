// Stand-in for Play Billing's com.android.billingclient.api.SkuDetails: only the sku.
package com.android.billingclient.api;

public class SkuDetails {

    private final String mSku;

    SkuDetails(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
