/*
 * Lists vehicle systems from a database cursor, one row per system with a mipmap image and a
 * description in the app's language. Tapping a row moves the same cursor to that row and opens
 * FaultsArrayActivity with the row's SYS_ID as an int extra. A banner ad is requested only when
 * MyApp.no_ads is 0. The activity manages the cursor, so it is never closed by hand.
 */
package ru.belvetro.faultsearcher;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Systems_List_Activity extends AppCompatActivity{
    MyApp app;
    ImageButton back_from_systems_list_ib;
    ListView lvSystems;
    Cursor cursor;
    SimpleCursorAdapter scAdapter;
    String[] from;
    int language;
    private AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_systems_list);

        app = (MyApp)getApplicationContext();
        // On the else branch the ad view is not removed; its height is set to 0, so it takes no
        // space.
        if (app.no_ads == 0) {
            mAdView = (AdView) findViewById(R.id.adViewSystemsList);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView = (AdView) findViewById(R.id.adViewSystemsList);
            mAdView.requestLayout();
            mAdView.getLayoutParams().height = 0;
        }
        cursor = MyApp.db.getAllSystems();
        // A managed cursor follows the activity's lifecycle and is closed when the activity is
        // destroyed, so onDestroy does not close it.
        startManagingCursor(cursor);

        // Only DB.RUSSIAN_LANGUAGE picks the Russian column; any other value, including MyApp's
        // default of 0, shows English.
        if (app.getLanguage() == DB.RUSSIAN_LANGUAGE) {
            from = new String[]{"SYS_IMG", "SYS_DESCRIPTION_RU"};
        } else {
            from = new String[]{"SYS_IMG", "SYS_DESCRIPTION_EN"};
        }
        // Matched to from by position: SYS_IMG goes to systemImg and the description column goes
        // to tvSystemNameText.
        int[] to = {R.id.systemImg, R.id.tvSystemNameText};
        scAdapter = new SimpleCursorAdapter(this, R.layout.systems_item, cursor, from, to);
        back_from_systems_list_ib= (ImageButton) findViewById(R.id.back_from_systems_list_ib);
        lvSystems = (ListView) findViewById(R.id.lvSystems);
        lvSystems.setAdapter(scAdapter);
        lvSystems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is backed by the cursor, so the list position is also the cursor
                // row.
                StartFaultsActivity(position);
            }
        });
        View.OnClickListener backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        back_from_systems_list_ib.setOnClickListener(backClickListener);

        // the image column holds a mipmap resource name
        scAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // The image column holds a resource name, not image data, so it is resolved to an
                // id here; getIdentifier returns 0 when no mipmap has that name. Returning false
                // for other views lets the adapter bind the description text in its default way.
                if (view.getId() == R.id.systemImg) {
                    int resId = getResources().getIdentifier(cursor.getString(cursor.getColumnIndex("SYS_IMG")), "mipmap", getPackageName());
                    ImageView imgView = (ImageView) view;
                    imgView.setImageResource(resId);

                    return true;
                }
                return false;
            }
        });

    }

    public void StartFaultsActivity(int position){
        // This moves the activity's shared cursor. The query must include SYS_ID, or
        // getColumnIndex returns -1 and getInt fails.
        cursor.moveToPosition(position);
        int system_id = cursor.getInt(cursor.getColumnIndex("SYS_ID"));
        Intent intent = new Intent(this, FaultsArrayActivity.class);
        intent.putExtra("System_id", system_id);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w("MY", "CloseDB");
    }
}
