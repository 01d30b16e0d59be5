/*
 * Shows one fault received as a Parcelable extra, with its description as plain text and its
 * decision as HTML in a WebView. A banner ad loads only while the app's no_ads flag is 0;
 * otherwise the ad view collapses to zero height. The back button only finishes the activity.
 */
package ru.belvetro.faultsearcher;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class FaultDetailsActivity extends AppCompatActivity {
    ImageButton back_from_fault_details_ib;
    MyApp app;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fault_details);

        app = ((MyApp) getApplicationContext());

        if (app.no_ads==0) {
            mAdView = (AdView) findViewById(R.id.adViewFaultDetails);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView = (AdView) findViewById(R.id.adViewFaultDetails);
            mAdView.requestLayout();
            // Height is changed on the existing LayoutParams, and the layout pass queued by
            // requestLayout picks it up.
            mAdView.getLayoutParams().height = 0;
        }

        back_from_fault_details_ib = (ImageButton)findViewById(R.id.back_from_fault_details_ib);
        Intent i = this.getIntent();
        // The key is Fault's canonical class name, the key FaultsArrayActivity puts; without the
        // extra this is null and the setText below throws.
        final Fault fault_details = i.getParcelableExtra(Fault.class.getCanonicalName());
        TextView tvFaultsListText = (TextView)findViewById(R.id.tvFaultDescriptionText);
        tvFaultsListText.setText(fault_details.Description);

        //обработчик нажатия на кнопку
        View.OnClickListener back_listener = new View.OnClickListener(){
            public void onClick(View v) {
                finish();
            }
        };
        //помещаем обработчик для кнопки
        back_from_fault_details_ib.setOnClickListener(back_listener);

        //Реализация подсветки ссылок
        final WebView tvFaultDecisionText = (WebView)findViewById(R.id.wvFaultDecisionText);
        tvFaultDecisionText.getSettings();
        // Transparent, so the layout's background shows behind the HTML.
        tvFaultDecisionText.setBackgroundColor(Color.TRANSPARENT);
        // With a null base URL and text/html in utf-8, markup in Decision is rendered rather than
        // shown as raw text.
        tvFaultDecisionText.loadDataWithBaseURL(null, fault_details.Decision, "text/html", "utf-8", null);
    }
}
