// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener: the callback the app
// overrides; the stand-in ads never call it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
