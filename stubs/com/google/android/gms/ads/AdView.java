// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView: an empty view that never
// shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    /**
     * Used when a layout holds the view.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes no room where the layout wraps it, as a banner with no ad loaded.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    /**
     * Does nothing: no ad is loaded or shown.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
