// Stand-in for Google Mobile Ads' com.google.android.gms.ads.InterstitialAd: an interstitial that
// never loads, so isLoaded() is always false and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Does nothing: the ad never loads.
     */
    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    /**
     * The listener is never called, since no ad is ever shown.
     */
    public void setAdListener(AdListener adListener) {
    }
}
