/*
 * Lets the user build a five-character trouble code by stepping each character with plus and minus
 * buttons, then looks its text up in MyApp.db and shows it with a category label. The five
 * character indexes are static, and UpdateCode turns them into the shown characters and the static
 * Code string. On a search, SearchCodeDefinition chooses a generic or a brand-specific query,
 * using app.cur_auto_id, which comes from the intent or the spinner. Banner and interstitial ads
 * load and show only while app.no_ads is 0, and sharing is allowed only when it is not.
 */
package ru.belvetro.faultsearcher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class CodesActivitydb extends AppCompatActivity implements View.OnClickListener
{
    ImageButton litera_plus_B, litera_minus_B,
            housend_plus_B, housend_minus_B,
            hundred_plus_B, hundred_minus_B,
            ten_plus_B, ten_minus_B,
            one_plus_B, one_minus_B,
            searchB,
            back_from_dtc_ib,
            share_code_definition_ib;
    Spinner auto_names_spinner;

    TextView litera_char_TV, housend_char_TV, hundred_char_TV, ten_char_TV, one_char_TV, code_definition_TV, code_field_TV, code_text_TV;

    /**
     * The first character of the code. Index 0 ("P") is the only letter whose generic-or-brand
     * choice in SearchCodeDefinition also depends on the third character.
     */
    static String [] liters = {"P", "B" ,"C", "U"};
    /**
     * Sixteen hex characters. The last three positions cycle through all 16, but onClick keeps the
     * second position within indexes 0 to 3 ("0" to "3").
     */
    static String [] digits = {"0", "1" ,"2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E" ,"F"};
    /**
     * Starts at "P0000", which matches all five indexes at 0. UpdateCode rebuilds it after every
     * step, and the search and share actions read it.
     */
    static String Code = "P0000";
    static String NoData;
    /**
     * Set to the same no-data text as NoData in onCreate and shown as HTML in the WebView.
     */
    static String bodyData = "";


    private InterstitialAd mInterstitialAd;
    private InterstitialAd mInterstitialAd_in_Codes;

    /**
     * Counts searches since the last interstitial attempt. It resets at 6 whether or not an ad was
     * shown.
     */
    int search_count = 0;

    String code_definition;
    String code_definition_en;
    Cursor cursor;
    AdRequest adRequest;

    /**
     * Each loaded array is indexed by hundred_index, which ranges from 0 to 15. Each must
     * therefore hold at least 16 entries, or a label lookup with a high third character throws
     * ArrayIndexOutOfBoundsException.
     */
    String [] P0_fields_array, P1_fields_array, P2_fields_array, P3_fields_array, B0_fields_array, C0_fields_array, U0_fields_array;

    /**
     * These indexes are static, so they are shared by every instance and keep their values for the
     * life of the process, across the activity being finished and reopened.
     */
    static int liter_index = 0;
    static int housend_index = 0;
    static int hundred_index = 0;
    static int ten_index = 0;
    static int one_index = 0;

    MyApp app;
    private AdView mAdView;

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back_from_dtc_ib:
                finish();
                break;
            case R.id.find_code_button:
                // The code being searched is shown before the lookup, so it stays visible even
                // when the result is NoData.
                code_text_TV.setText(Code);
                SearchCodeDefinition(Code);
                search_count++;
                if (search_count == 6) //показ межстраничной рекламы на каждый шестой поиск
                {
                    if(app.no_ads == 0)
                    {
                        // If the ad has not finished loading, nothing is shown for this sixth
                        // search. The counter still resets, so the next attempt comes six searches
                        // later.
                        if (mInterstitialAd_in_Codes.isLoaded()) {
                            mInterstitialAd_in_Codes.show();
                        }
                    }
                    search_count = 0;
                }
                break;
            case R.id.litera_plus_B:
                // Plus wraps from the last letter back to the first: at index 3 ("U") it goes to 0
                // ("P"). Minus wraps the other way.
                if(liter_index < liters.length-1){
                    liter_index++;
                }else liter_index = 0;
                UpdateCode();
                break;
            case R.id.litera_minus_B:
                if(liter_index > 0){
                    liter_index--;
                }else liter_index = liters.length - 1;
                UpdateCode();
                break;
            case R.id.housend_plus_B:
                // The bound here is a literal 3, not digits.length, so the second character never
                // goes past "3".
                if(housend_index < 3){
                    housend_index++;
                }else housend_index = 0;
                UpdateCode();
                break;
            case R.id.housend_minus_B:
                if(housend_index > 0){
                    housend_index--;
                }else housend_index = 3;
                UpdateCode();
                break;
            case R.id.hundred_plus_B:
                // Example: at index 15 ("F"), plus wraps to 0 ("0"), and minus from 0 goes to 15.
                if(hundred_index < digits.length-1){
                    hundred_index++;
                }else hundred_index = 0;
                UpdateCode();
                break;
            case R.id.hundred_minus_B:
                if(hundred_index > 0){
                    hundred_index--;
                }else hundred_index = digits.length - 1;
                UpdateCode();
                break;
            case R.id.ten_plus_B:
                if(ten_index < digits.length-1){
                    ten_index++;
                }else ten_index = 0;
                UpdateCode();
                break;
            case R.id.ten_minus_B:
                if(ten_index > 0){
                    ten_index--;
                }else ten_index = digits.length - 1;
                UpdateCode();
                break;
            case R.id.one_plus_B:
                if(one_index < digits.length-1){
                    one_index++;
                }else one_index = 0;
                UpdateCode();
                break;
            case R.id.one_minus_B:
                if(one_index > 0){
                    one_index--;
                }else one_index = digits.length - 1;
                UpdateCode();
                break;
            case R.id.share_code_definition_ib:
                // While ads are on (no_ads is 0), sharing is refused with a dialog. Otherwise a
                // plain-text send intent goes through the system chooser.
                if(app.no_ads == 0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.purchase_need_header)
                            .setMessage(R.string.purchase_need_message)
                            .setCancelable(false)
                            .setNegativeButton("ОК",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    // Cur_Auto is re-read from cur_auto_id so the message names the brand
                    // currently selected. Example: Cur_Auto "BMW" and Code "P0300" give "BMW.
                    // P0300: " followed by the shown definition.
                    app.Cur_Auto = getResources().getStringArray(R.array.auto_names)[app.cur_auto_id];
                    String message = app.Cur_Auto + ". " + Code + ": " + code_definition_TV.getText();
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.error_definition_str));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.share_message_string)));
                }
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.w("MY", "OnCreate");
        setContentView(R.layout.activity_codes_db);
        app = (MyApp)getApplicationContext();

        if(app.no_ads == 0)
        {
            mAdView = (AdView) findViewById(R.id.adViewCodeSearch);
            adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            // Two interstitials are loaded: this one is shown from onDestroy, and
            // mInterstitialAd_in_Codes is shown every sixth search.
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            mInterstitialAd.loadAd(new AdRequest.Builder().build());

            mInterstitialAd_in_Codes = new InterstitialAd(this);
            mInterstitialAd_in_Codes.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
            mInterstitialAd_in_Codes.loadAd(new AdRequest.Builder().build());

            // Reloading after each close keeps an ad ready for the next sixth search. The reload
            // reuses the banner's adRequest.
            mInterstitialAd_in_Codes.setAdListener(new AdListener()
            {
                @Override
                public void onAdClosed()
                {
                    mInterstitialAd_in_Codes.loadAd(adRequest); // обновляет рекламу после использования
                }
            });
        }
        else
        {
            // With ads off, the banner is kept but its height is set to 0, so it takes no space in
            // the layout.
            mAdView = (AdView) findViewById(R.id.adViewCodeSearch);
            mAdView.requestLayout();
            mAdView.getLayoutParams().height = 0;
        }

        P0_fields_array = getResources().getStringArray(R.array.P0_fields);
        P2_fields_array = getResources().getStringArray(R.array.P2_fields);
        B0_fields_array = getResources().getStringArray(R.array.B0_fields);
        C0_fields_array = getResources().getStringArray(R.array.C0_fields);
        U0_fields_array = getResources().getStringArray(R.array.U0_fields);

        litera_plus_B = (ImageButton) findViewById(R.id.litera_plus_B);
        // Every button routes to this activity's onClick, which tells them apart by view id.
        litera_plus_B.setOnClickListener(this);

        litera_minus_B = (ImageButton) findViewById(R.id.litera_minus_B);
        litera_minus_B.setOnClickListener(this);

        housend_plus_B = (ImageButton) findViewById(R.id.housend_plus_B);
        housend_plus_B.setOnClickListener(this);

        housend_minus_B = (ImageButton) findViewById(R.id.housend_minus_B);
        housend_minus_B.setOnClickListener(this);

        hundred_plus_B = (ImageButton) findViewById(R.id.hundred_plus_B);
        hundred_plus_B.setOnClickListener(this);

        hundred_minus_B = (ImageButton) findViewById(R.id.hundred_minus_B);
        hundred_minus_B.setOnClickListener(this);

        ten_plus_B = (ImageButton) findViewById(R.id.ten_plus_B);
        ten_plus_B.setOnClickListener(this);

        ten_minus_B = (ImageButton) findViewById(R.id.ten_minus_B);
        ten_minus_B.setOnClickListener(this);

        one_plus_B = (ImageButton) findViewById(R.id.one_plus_B);
        one_plus_B.setOnClickListener(this);

        one_minus_B = (ImageButton) findViewById(R.id.one_minus_B);
        one_minus_B.setOnClickListener(this);

        searchB = (ImageButton) findViewById(R.id.find_code_button);
        searchB.setOnClickListener(this);

        back_from_dtc_ib = (ImageButton) findViewById(R.id.back_from_dtc_ib);
        back_from_dtc_ib.setOnClickListener(this);

        share_code_definition_ib = (ImageButton) findViewById(R.id.share_code_definition_ib);
        share_code_definition_ib.setOnClickListener(this);

        litera_char_TV = (TextView)findViewById(R.id.litera_char_TV);
        housend_char_TV = (TextView)findViewById(R.id.housend_char_TV);
        hundred_char_TV = (TextView)findViewById(R.id.hundred_char_TV);
        ten_char_TV = (TextView)findViewById(R.id.ten_char_TV);
        one_char_TV = (TextView)findViewById(R.id.one_char_TV);
        code_definition_TV = (TextView)findViewById(R.id.code_definition_TV);
        code_field_TV = (TextView)findViewById(R.id.code_field_TV);
        // NoData is cached once here and used whenever there is no definition, no category label,
        // or no matching row.
        NoData = getResources().getString(R.string.no_data_str);
        bodyData = getResources().getString(R.string.no_data_str);

        // The brand tapped in the brand list, else the saved one, must be set before the spinner
        // selection, so both agree; the spinner then saves it.
        app.cur_auto_id = getIntent().getIntExtra("auto_id", app.getAutoNameId());

        Spinner auto_names_spinner = (Spinner)findViewById(R.id.auto_names_spinner);
        // The selection is set before the listener below is attached, so the index chosen from the
        // intent or saved value is already in cur_auto_id.
        auto_names_spinner.setSelection(app.cur_auto_id); //установка имени конкретного автомобиля в соответствии с сохраненным

        code_text_TV = (TextView)findViewById(R.id.code_text_TV);// показ текущего кода (PXXXX)
        // The indexes are static, so this shows whatever code was last built, not necessarily
        // P0000.
        UpdateCode();

        WebView dtc_description = (WebView)findViewById(R.id.code_possible_causes_WV);

        dtc_description.getSettings();
        dtc_description.setBackgroundColor(Color.TRANSPARENT);
        // The HTML string is loaded with a null base URL and no history URL, so only the no-data
        // text is rendered.
        dtc_description.loadDataWithBaseURL(null, bodyData, "text/html", "utf-8",null);
        auto_names_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id)
            {
                // Saving the position and updating cur_auto_id means the next search and share use
                // the newly chosen brand.
                app.saveAutoNameId(position);
                app.cur_auto_id = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    /**
     * Chooses a query from the character indexes rather than from the Code argument, then fills
     * code_definition_TV and code_field_TV. The caller must run UpdateCode after any index change
     * so that Code and the indexes agree.
     */
    public void SearchCodeDefinition(String Code)
    {
        // Generic lookup covers P0xxx, P2xxx and P34xx. Other P codes (P1xxx and P3 with a third
        // character other than 4) use the brand query. For B, C and U, a second character of 0
        // goes generic and anything else goes to the brand query.
        if(liter_index == 0 && (housend_index == 0 || housend_index == 2 || (housend_index == 3 && hundred_index == 4)))
        {
            cursor = MyApp.db.getGenericCodeDefinition(Code);
        }
        else if(housend_index !=0)
        {
            // The switch matches the array entry exactly, including case. Any name not listed
            // falls to the default branch and uses the Ford query.
            app.Cur_Auto = getResources().getStringArray(R.array.auto_names)[app.cur_auto_id];
            // выбор базы кодов производителя по названию марки
            switch (app.Cur_Auto)
            {
                case "BMW":
                case "Mini":
                    cursor = MyApp.db.getBmwCodeDefinition(Code);
                    break;
                case "Aston Martin":
                case "Citroen":
                case "Ford":
                case "Jaguar":
                case "Land Rover":
                case "Mercury":
                case "Peugeout":
                case "Volvo":
                    cursor = MyApp.db.getFordCodeDefinition(Code);
                    break;
                case "Vauxhall":
                case "Saturn":
                case "Saab":
                case "Pontiac":
                case "Opel":
                case "Daewoo":
                case "GMC":
                case "Chevrolet":
                case "Cadillac":
                case "Buick":
                    cursor = MyApp.db.getGmCodeDefinition(Code);
                    break;
                case "Honda":
                case "Acura":
                    cursor = MyApp.db.getHondaCodeDefinition(Code);
                    break;
                case "Hyundai":
                    cursor = MyApp.db.getHyundaiCodeDefinition(Code);
                    break;
                case "Isuzu":
                    cursor = MyApp.db.getIsuzuCodeDefinition(Code);
                    break;
                case "Chrysler":
                case "RAM":
                case "Jeep":
                case "Fiat":
                case "Dodge":
                    cursor = MyApp.db.getJeepChryslerCodeDefinition(Code);
                    break;
                case "Kia":
                    cursor = MyApp.db.getKiaCodeDefinition(Code);
                    break;
                case "Mazda":
                    cursor = MyApp.db.getMazdaCodeDefinition(Code);
                    break;
                case "Mitsubishi":
                    cursor = MyApp.db.getMitsubishiCodeDefinition(Code);
                    break;
                case "Renault":
                case "Nissan":
                case "Infiniti":
                case "Dacia":
                    cursor = MyApp.db.getNissanCodeDefinition(Code);
                    break;
                case "Subaru":
                    cursor = MyApp.db.getSubaruCodeDefinition(Code);
                    break;
                case "Toyota":
                case "Scion":
                    cursor = MyApp.db.getToyotaCodeDefinition(Code);
                    break;
                case "VAZ":
                case "UAZ":
                case "GAZ":
                case "ВАЗ":
                case "ГАЗ":
                case "УАЗ":
                    cursor = MyApp.db.getAutovazCodeDefinition(Code);
                    break;
                case "Audi":
                case "Porsche":
                case "Seat":
                case "Skoda":
                case "Volkswagen":
                    cursor = MyApp.db.getVAGCodeDefinition(Code);
                    break;
                default:
                    cursor = MyApp.db.getFordCodeDefinition(Code);
                    break;
            }
        } else cursor = MyApp.db.getGenericCodeDefinition(Code);

        // A null or empty cursor shows NoData. A cursor is closed in either branch.
        if (cursor != null && cursor.getCount() > 0)
        {
            // Only the first row is read, even if the query returns several.
            cursor.moveToFirst();

            // In Russian both columns are read; in any other language only code_eng is read, so
            // code_definition is left as it was.
            if(app.getLanguage() == DB.RUSSIAN_LANGUAGE)
            {
                code_definition = cursor.getString(cursor.getColumnIndex("code_ru"));
                code_definition_en = cursor.getString(cursor.getColumnIndex("code_eng"));
            }
            else
            {
                code_definition_en = cursor.getString(cursor.getColumnIndex("code_eng"));
            }
            // In Russian, if both texts are present they are shown as "russian\n(english)"; if
            // only one is present, that one is shown. In any other language, only the English text
            // is shown, or NoData if it is null.
            if(code_definition == null && code_definition_en == null)
            {
                code_definition_TV.setText(NoData);
            }
            else if(app.getLanguage() == DB.RUSSIAN_LANGUAGE)
            {
                if(code_definition_en == null)
                {
                    code_definition_TV.setText(code_definition);
                }
                else if(code_definition == null)
                {
                    code_definition_TV.setText(code_definition_en);
                }
                else
                {
                    code_definition_TV.setText(code_definition + "\n(" + code_definition_en + ")");
                }
            }
            else if(code_definition_en == null)
            {
                code_definition_TV.setText(NoData);
            }
            else
            {
                code_definition_TV.setText(code_definition_en);
            }
            cursor.close();
        }
        else
        {
            if (cursor != null) cursor.close();
            code_definition_TV.setText(NoData);
        }
        // The category label comes only for P0, P2, B0, C0 and U0, indexed by the third character;
        // every other combination shows NoData. Example: P0300 shows P0_fields_array[3].
        if(liter_index == 0)
        {
            if(housend_index == 0)
            {
                code_field_TV.setText(P0_fields_array[hundred_index]);
            }
            else if(housend_index == 2)
            {
                code_field_TV.setText(P2_fields_array[hundred_index]);
            }
            else code_field_TV.setText(NoData);
        }
        else if(liter_index == 1)
        {
            if(housend_index == 0)
            {
                code_field_TV.setText(B0_fields_array[hundred_index]);
            }
            else code_field_TV.setText(NoData);
        }
        else if(liter_index == 2)
        {
            if (housend_index == 0)
            {
                code_field_TV.setText(C0_fields_array[hundred_index]);
            }
            else code_field_TV.setText(NoData);
        }
        else if(liter_index == 3)
        {
            if (housend_index == 0)
            {
                code_field_TV.setText(U0_fields_array[hundred_index]);
            }
            else code_field_TV.setText(NoData);
        }
    }
    /**
     * Example: indexes 0, 0, 3, 0, 0 give "P0300". This only refreshes the display and Code; no
     * lookup runs until the search button is pressed.
     */
    public void UpdateCode()
    {
        litera_char_TV.setText(liters[liter_index]);
        housend_char_TV.setText(digits[housend_index]);
        hundred_char_TV.setText(digits[hundred_index]);
        ten_char_TV.setText(digits[ten_index]);
        one_char_TV.setText(digits[one_index]);
        Code = liters[liter_index] + digits[housend_index] + digits[hundred_index] + digits[ten_index] + digits[one_index];
    }

    /**
     * While ads are on, the first interstitial is shown as the activity is destroyed, and only if
     * it has finished loading.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(app.no_ads == 0)
        {
            if (mInterstitialAd.isLoaded())
            {
                mInterstitialAd.show();
            }
        }
        Log.w("MY", "CloseDB");
    }

    /**
     * Only defers to the superclass; nothing is saved here, since the code state lives in static
     * fields.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Brand constants in declared order, with eOther_car_Brand at ordinal 0.
     */
    public enum AutoNames_enum
    {
        eOther_car_Brand,
        eAcura,
        eAlfa_Romeo,
        eAston_Martin,
        eAudi,
        eBMW
    }
}
