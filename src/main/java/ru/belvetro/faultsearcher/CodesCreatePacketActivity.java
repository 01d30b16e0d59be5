/*
 * Lets the user assemble a list of diagnostic codes one character at a time and then open a search
 * screen for that whole list. Each plus or minus button moves one position's index with
 * wrap-around, and UpdateCode redraws the five characters and rebuilds the single code string. The
 * add button appends that string to the packet, the clear button resets everything, and the find
 * button either warns about an empty packet or passes the packet to CodesSearchPacketResActivity.
 * The indices and both strings are static, so onCreate resets them. The vehicle-type spinner reads
 * and saves its choice through the application object.
 */
package ru.belvetro.faultsearcher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class CodesCreatePacketActivity extends AppCompatActivity implements View.OnClickListener {

    ImageButton
            find_codes_button,
            add_code_button,
            back_from_dtc_add_to_packet_ib;

    MyApp app;

    ImageButton
            litera_plus_packet_B,
            litera_minus_packet_B,
            housend_plus_packet_B,
            housend_minus_packet_B,
            hundred_plus_packet_B,
            hundred_minus_packet_B,
            ten_plus_packet_B,
            ten_minus_packet_B,
            one_plus_packet_B,
            one_minus_packet_B;
    Button clear_codes_group_B;

    TextView
            litera_char_packet_TV,
            housend_char_packet_TV,
            hundred_char_packet_TV,
            ten_char_packet_TV,
            one_char_packet_TV,
            code_text_packet_TV;

    AdRequest adRequest;

    private AdView mAdView;

    /**
     * Static state outlives any single activity instance; Code stays empty until UpdateCode runs,
     * so pressing add before any plus or minus press appends nothing.
     */
    static String Code="";
    /**
     * Accumulated packet: each added code ends with a newline, so two adds give a string such as
     * "P0300\nB0A3F\n"; adding the same code twice stores it twice.
     */
    static String CodesPacket="";
    static int liter_index=0;
    static int housend_index=0;
    static int hundred_index=0;
    static int ten_index=0;
    static int one_index=0;

    /**
     * Letter choices, indexed by liter_index in the range 0 to 3.
     */
    static String[] liters = new String[] {"P", "B", "C", "U"};
    /**
     * Sixteen hexadecimal characters, indexed 0 to 15 by hundred_index, ten_index and one_index;
     * housend_index only reaches 0 to 3, so that position shows 0 to 3.
     */
    static String[] digits = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_codes_create_packet);

        app = (MyApp) getApplicationContext();

        // рекламный блок //////////////
        if (app.no_ads==0) {
            // With ads enabled an ad request is built and loaded into the banner.
            mAdView = findViewById(R.id.adViewPacketCodeSearch);
            adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView = findViewById(R.id.adViewPacketCodeSearch);
            mAdView.requestLayout();
            // With ads disabled the banner's height is set to zero, so it takes no space in the
            // layout.
            mAdView.getLayoutParams().height = 0;
        }
////////// рекламный блок /////////////////////////


        litera_plus_packet_B = findViewById(R.id.litera_plus_packet_B);
        litera_plus_packet_B.setOnClickListener(this);
        litera_minus_packet_B = findViewById(R.id.litera_minus_packet_B);
        litera_minus_packet_B.setOnClickListener(this);
        housend_plus_packet_B = findViewById(R.id.housend_plus_packet_B);
        housend_plus_packet_B.setOnClickListener(this);
        housend_minus_packet_B = findViewById(R.id.housend_minus_packet_B);
        housend_minus_packet_B.setOnClickListener(this);
        hundred_plus_packet_B = findViewById(R.id.hundred_plus_packet_B);
        hundred_plus_packet_B.setOnClickListener(this);
        hundred_minus_packet_B = findViewById(R.id.hundred_minus_packet_B);
        hundred_minus_packet_B.setOnClickListener(this);
        ten_plus_packet_B = findViewById(R.id.ten_plus_packet_B);
        ten_plus_packet_B.setOnClickListener(this);
        ten_minus_packet_B = findViewById(R.id.ten_minus_packet_B);
        ten_minus_packet_B.setOnClickListener(this);
        one_plus_packet_B = findViewById(R.id.one_plus_packet_B);
        one_plus_packet_B.setOnClickListener(this);
        one_minus_packet_B = findViewById(R.id.one_minus_packet_B);
        one_minus_packet_B.setOnClickListener(this);
        find_codes_button = findViewById(R.id.find_codes_button);
        find_codes_button.setOnClickListener(this);
        add_code_button = findViewById(R.id.add_code_button);
        add_code_button.setOnClickListener(this);

        back_from_dtc_add_to_packet_ib = findViewById(R.id.back_from_dtc_add_to_packet_ib);
        back_from_dtc_add_to_packet_ib.setOnClickListener(this);

        litera_char_packet_TV = findViewById(R.id.litera_char_packet_TV);
        housend_char_packet_TV = findViewById(R.id.housend_char_packet_TV);
        hundred_char_packet_TV = findViewById(R.id.hundred_char_packet_TV);
        ten_char_packet_TV = findViewById(R.id.ten_char_packet_TV);
        one_char_packet_TV = findViewById(R.id.one_char_packet_TV);
        code_text_packet_TV = findViewById(R.id.code_packet_TV);

        clear_codes_group_B = findViewById(R.id.clear_codes_group_B);
        clear_codes_group_B.setOnClickListener(this);

        // The static fields keep values from an earlier visit, so each new screen starts with an
        // empty code and packet and all indices at zero.
        Code="";
        CodesPacket="";

        liter_index=0;
        housend_index=0;
        hundred_index=0;
        ten_index=0;
        one_index=0;

        // выбор типа автомобиля - в спинере ///////////////////////////////////////////
        app.cur_auto_id = app.getAutoNameId();
        Spinner spinner = findViewById(R.id.auto_names_spinner_packet);
        spinner.setSelection(app.cur_auto_id);

        // Обработчик выбора элемента
        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // Each selection is both persisted and mirrored into cur_auto_id, so other screens
                // reading the application object see the same choice.
                app.saveAutoNameId(selectedItemPosition);
                app.cur_auto_id = selectedItemPosition;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        };
        // устанавливаем обработчик выбора
        spinner.setOnItemSelectedListener(itemSelectedListener);

    }

    @Override
    public void onClick(View v) {
        // Every button registered in onCreate is dispatched by its view id.
        switch (v.getId()) {

            case R.id.litera_plus_packet_B:
                // The letter index wraps: plus at 3 goes to 0 and minus at 0 goes to 3, so it
                // cycles P, B, C, U.
                if (liter_index < 3) { liter_index++; } else { liter_index = 0;	} UpdateCode();
                break;
            case R.id.litera_minus_packet_B:
                if (liter_index > 0) { liter_index--; } else { liter_index = 3; } UpdateCode();
                break;
            case R.id.housend_plus_packet_B:
                // This position wraps within 0 to 3 like the letter, not over the full sixteen
                // characters.
                if (housend_index < 3) {housend_index++; } else { housend_index = 0; } UpdateCode();
                break;
            case R.id.housend_minus_packet_B:
                if (housend_index > 0) { housend_index--; } else { housend_index = 3; } UpdateCode();
                break;
            case R.id.hundred_plus_packet_B:
                // The three lower positions wrap within 0 to 15, e.g. plus on F shows 0 and minus
                // on 0 shows F.
                if (hundred_index < 15) { hundred_index++; } else { hundred_index = 0; } UpdateCode();
                break;
            case R.id.hundred_minus_packet_B:
                if (hundred_index > 0) { hundred_index--; } else { hundred_index = 15; } UpdateCode();
                break;
            case R.id.ten_plus_packet_B:
                if (ten_index < 15) { ten_index++; } else { ten_index = 0; } UpdateCode();
                break;
            case R.id.ten_minus_packet_B:
                if (ten_index > 0) { ten_index--; } else { ten_index = 15; } UpdateCode();
                break;
            case R.id.one_plus_packet_B:
                if (one_index < 15) { one_index++; } else { one_index = 0; } UpdateCode();
                break;
            case R.id.one_minus_packet_B:
                if (one_index > 0) { one_index--; } else { one_index = 15; } UpdateCode();
                break;

            // Clearing redraws the characters directly instead of calling UpdateCode, so Code
            // stays empty until the next plus or minus press.
            case R.id.clear_codes_group_B:
                Code="";
                CodesPacket="";
                code_text_packet_TV.setText(CodesPacket);

                liter_index=0;
                housend_index=0;
                hundred_index=0;
                ten_index=0;
                one_index=0;

                litera_char_packet_TV.setText(liters[liter_index]);
                housend_char_packet_TV.setText(digits[housend_index]);
                hundred_char_packet_TV.setText(digits[hundred_index]);
                ten_char_packet_TV.setText(digits[ten_index]);
                one_char_packet_TV.setText(digits[one_index]);
                break;

            case R.id.back_from_dtc_add_to_packet_ib:
                // Closing the activity returns to the previous screen; the static state remains
                // until the next onCreate.
                this.finish();
                break;

            case R.id.add_code_button:
                // Code already carries its trailing newline, so no separator is added here.
                CodesPacket=CodesPacket + Code;
                code_text_packet_TV.setText(CodesPacket);
                break;

            case R.id.find_codes_button:
                // With nothing added yet, a dialog that can only be closed with its OK button is
                // shown instead of starting the search.
                if (CodesPacket.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.no_codes_in_packet_header)
                            .setMessage(R.string.no_codes_in_packet_message)
                            .setCancelable(false)
                            .setNegativeButton("ОК",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else
                {
                    // The whole newline-separated packet is passed under the key "CodesPacket" for
                    // the result screen to read.
                    Intent intent_codes_search_packet_res = new Intent(this, CodesSearchPacketResActivity.class);
                    intent_codes_search_packet_res.putExtra("CodesPacket", CodesPacket);
                    startActivity(intent_codes_search_packet_res);
                } break;


        }
    }

    /**
     * Shows the character at each current index in its text view and rebuilds Code from the same
     * indices; every plus and minus case calls it after changing an index.
     */
    public void UpdateCode() {

        litera_char_packet_TV.setText(liters[liter_index]);
        housend_char_packet_TV.setText(digits[housend_index]);
        hundred_char_packet_TV.setText(digits[hundred_index]);
        ten_char_packet_TV.setText(digits[ten_index]);
        one_char_packet_TV.setText(digits[one_index]);

        // обновляем строку с кодом
        Code=liters[liter_index] + digits[housend_index] + digits[hundred_index] + digits[ten_index] + digits[one_index] + "\n";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
