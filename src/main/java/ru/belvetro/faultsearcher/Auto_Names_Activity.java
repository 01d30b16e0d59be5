/*
 * Lists the brand names from R.array.auto_names and, on a tap, opens CodesActivitydb with the
 * tapped row's position as the "auto_id" extra. The position is also the brand index:
 * CodesActivitydb looks the name up in the same array, so the two must stay in the same order.
 */
package ru.belvetro.faultsearcher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Auto_Names_Activity extends AppCompatActivity
{
    ListView auto_names_list;
    TextView pos;
    MyApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The cast only succeeds if the manifest declares MyApp as the application class;
        // otherwise it throws ClassCastException here.
        app = (MyApp)getApplicationContext();
        setTitle("Выберите марку вашего автомобиля");
        setContentView(R.layout.activity_auto_names);
        auto_names_list = (ListView) findViewById(R.id.auto_names_list);
        pos = (TextView) findViewById(R.id.select_auto_tv);

        // The adapter shows the array in resource order, so the position a row reports equals that
        // brand's index in R.array.auto_names.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.
                simple_list_item_1, getResources().getStringArray(R.array.auto_names));

        auto_names_list.setAdapter(adapter);
        auto_names_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View selectedView, int position, long id)
            {
                StartSearchActivity(position);
            }
        });
    }
    /**
     * autoId is a position in R.array.auto_names. CodesActivitydb takes its brand from this
     * "auto_id" extra.
     */
    public void StartSearchActivity(int autoId)
    {
        Intent intent = new Intent(this, CodesActivitydb.class);
        intent.putExtra("auto_id", autoId);
        startActivity(intent);
    }
}
