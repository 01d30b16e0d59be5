/*
 * Shows the about layout and closes the screen when its back image button is pressed.
 */
package ru.belvetro.faultsearcher;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows what the app does.
 */
public class AboutActivity extends AppCompatActivity {
    ImageButton back_from_about_ib;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        back_from_about_ib = (ImageButton) findViewById(R.id.back_from_about_ib);
        back_from_about_ib.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // finish() only ends this activity; no result is set for the screen that started
                // it.
                finish();
            }
        });
    }
}
