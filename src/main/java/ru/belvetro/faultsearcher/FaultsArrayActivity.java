/*
 * Lists the faults of one car system. It reads System_id from the launching intent, gets a cursor
 * from the shared database object and binds either the Russian or English description column to
 * each row through a SimpleCursorAdapter. Tapping a row moves that same cursor to the row's
 * position, builds a Fault from it and sends it as a Parcelable to FaultDetailsActivity. Banner ad
 * handling and the back button work as on the details screen.
 */
package ru.belvetro.faultsearcher;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

//Класс реализующий активити, содержащее список неисправностей кокретной системы автомобиля
public class FaultsArrayActivity extends AppCompatActivity {
    ListView lvFaults;
    /**
     * Shared by the adapter and StartFaultDatailsActivity, which repositions it;
     * startManagingCursor ties its closing to the activity lifecycle.
     */
    Cursor cursor;
    ImageButton back_from_faults_list_ib;
    String[] from;
    MyApp app;
    SimpleCursorAdapter scAdapter;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faults_array);

        app = ((MyApp) getApplicationContext());

        if (app.no_ads==0) {
            mAdView = (AdView) findViewById(R.id.adViewFaultsList);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView = (AdView) findViewById(R.id.adViewFaultsList);
            mAdView.requestLayout();
            mAdView.getLayoutParams().height = 0;
        }

        Intent i = this.getIntent();
        // Defaults to 1 when the extra is absent, so a launch without System_id lists the faults
        // of system 1.
        int System_id = i.getIntExtra("System_id",1);

        cursor = MyApp.db.getAllFaultsInSystem(System_id);
        startManagingCursor(cursor);

        // Выбор языка интерфейса
        if (app.getLanguage() == DB.RUSSIAN_LANGUAGE) {
            from = new String[] {FaultDBSchema.Faults_Table.Cols.DESCRIPTION_RU};
        } else {
            from = new String[] {FaultDBSchema.Faults_Table.Cols.DESCRIPTION_EN};
        }

        // Parallel to from: the single chosen column fills R.id.tvFaultText in each faults_item
        // row.
        int[] to= new int[] { R.id.tvFaultText };
        //Создаем адаптер
        scAdapter = new SimpleCursorAdapter(this,R.layout.faults_item,cursor,from,to);
        lvFaults = (ListView)findViewById(R.id.lvFaults);
        lvFaults.setAdapter(scAdapter);

        back_from_faults_list_ib = (ImageButton)findViewById(R.id.back_from_faults_list_ib);

        lvFaults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the list position, not the row id, because the cursor is positioned by
                // index.
                StartFaultDatailsActivity(position);
            }
        });
        //обработчик нажатия на кнопку
        View.OnClickListener back_listener = new View.OnClickListener(){
            public void onClick(View v) {
                finish();
            }
        };
        //помещаем обработчик для кнопки
        back_from_faults_list_ib.setOnClickListener(back_listener);
    }

    public void StartFaultDatailsActivity(int position){
        //Передача на экран с конкреной неисправностью через Parcelable
        cursor.moveToPosition(position);
        Fault fault_details = MyApp.db.getFaultFromCursor(cursor, app.getLanguage());
        Intent intent = new Intent(this, FaultDetailsActivity.class);
        // The key must equal the one FaultDetailsActivity reads with getParcelableExtra.
        intent.putExtra(Fault.class.getCanonicalName(), fault_details);
        startActivity(intent);
    }

}
