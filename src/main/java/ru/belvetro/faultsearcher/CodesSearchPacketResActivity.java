/*
 * Shows the definitions for a newline-separated list of fault codes passed in the launching
 * intent, for the car make the app currently has selected. onCreate splits the list and calls
 * SearchCodeDefinition once per code. That method leaves its answer in the shared field
 * code_definition, which onCreate then uses to build both the list rows and a plain-text share
 * string. Banner and interstitial ads load only when the app's no_ads flag is 0. The same flag
 * blocks sharing, and the interstitial is shown as the screen is destroyed.
 */
package ru.belvetro.faultsearcher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CodesSearchPacketResActivity extends AppCompatActivity implements View.OnClickListener {

	MyApp app;
	/**
	 * Reused by every SearchCodeDefinition call; each call assigns a new query result and closes
	 * it before returning.
	 */
	Cursor cursor;
	ImageButton back_from_search_packet_res_list_ib,share_codes_packet_definition_ib;
	TextView packet_auto_name;
	/**
	 * code_definition holds the display text from the most recent SearchCodeDefinition call;
	 * onCreate reads it straight after each call, so the call must come first.
	 */
	String code_definition,code_definition_rus,code_definition_en,Code_Definition;
	/**
	 * Static, but onCreate sets it from resources before any lookup reads it.
	 */
	static String NoData;
	String[] dtcCodes;
	String CodePacketString;
	
	
	/**
	 * These two keys link each row map to the adapter's from array, so they must match the keys
	 * put in the maps.
	 */
	final String ATTRIBUTE_NAME_CODE_TEXT = "code_text";
	final String ATTRIBUTE_NAME_CODE_DEF = "code_def";
    ArrayList<Map<String, Object>> dtcCodes_list;
    SimpleAdapter myarrayAdapter ;
    ListView PacketCodesSearchRes_lv;
    
    private InterstitialAd mInterstitialAd;
	private AdView mAdView;
	AdRequest adRequest; 
	/**
	 * Starts with the make name and gains one "code: definition" block per code; it is the exact
	 * text the share intent sends.
	 */
	String ShareString="";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_codes_search_packet_res);
		
		app = (MyApp) getApplicationContext();
		//Нужно ли показывать рекламу
		if (app.no_ads==0) {
			// Настройка рекламного AdMob на баннере
			mAdView = (AdView) findViewById(R.id.adViewSearchPacketRes);
			adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			//Настройка рекламного AdMob на полноэкранном интерстэйшне
			mInterstitialAd = new InterstitialAd(this);
			mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			mInterstitialAd.loadAd(new AdRequest.Builder().build());
		} else {
			// With ads off the banner view stays in the layout, but its height is set to zero so
			// it takes no space.
			mAdView = (AdView) findViewById(R.id.adViewSearchPacketRes);
			mAdView.requestLayout();
			ViewGroup.LayoutParams params = mAdView.getLayoutParams();
			params.height=0;
		}
		
		// Cur_Auto is the name at the stored make index in auto_names; SearchCodeDefinition picks
		// the code table by matching this name string.
		app.cur_auto_id = app.getAutoNameId();
		app.Cur_Auto = getResources().getStringArray(R.array.auto_names)[app.cur_auto_id];
		packet_auto_name = (TextView) findViewById(R.id.packet_auto_name);
		packet_auto_name.setText(app.Cur_Auto);
		
		// For make "Toyota" the share text begins "Toyota" followed by a blank line.
		ShareString = app.Cur_Auto + "\n\n";
		
		back_from_search_packet_res_list_ib = (ImageButton) findViewById(R.id.back_from_search_packet_res_list_ib);
		back_from_search_packet_res_list_ib.setOnClickListener(this);
		share_codes_packet_definition_ib = (ImageButton) findViewById(R.id.share_codes_packet_definition_ib);
		share_codes_packet_definition_ib.setOnClickListener(this);
		
		NoData = getResources().getString(R.string.no_code_in_base_str);


		// The CodesPacket extra must be present; a null here makes the split below throw.
		CodePacketString = getIntent().getStringExtra("CodesPacket");
		
		dtcCodes_list = new ArrayList<>();
		
		// For example "P0100\nC1234" gives two codes. Each piece is passed to
		// SearchCodeDefinition, which reads its first two characters, so every piece needs at
		// least two.
		dtcCodes = CodePacketString.split("\n");
		
		for (String code : dtcCodes) {
			// Must run before the map is filled, because its only output is the code_definition
			// field.
			SearchCodeDefinition(code);
			
			Map<String, Object> m = new HashMap<>();
			m.put(ATTRIBUTE_NAME_CODE_TEXT, code);
	        m.put(ATTRIBUTE_NAME_CODE_DEF, code_definition);                
	        // For code P0100 with definition D, this appends "P0100: D" and a blank line.
	        ShareString = ShareString + code +": "+code_definition+"\n\n";
	        
	        dtcCodes_list.add(m);
		}
		
		// from and to are paired by position: the code text goes to tvCodeText_EngLayout and the
		// definition to tvCodeDefEngText_EngLayout in each row.
		String[] from = { ATTRIBUTE_NAME_CODE_TEXT, ATTRIBUTE_NAME_CODE_DEF};                
        int[] to = { R.id.tvCodeText_EngLayout, R.id.tvCodeDefEngText_EngLayout};
        myarrayAdapter = new SimpleAdapter(this, dtcCodes_list, R.layout.codes_packet_eng_item, from, to);
        
        PacketCodesSearchRes_lv = (ListView) findViewById(R.id.PacketCodesSearchRes_lv); 
        PacketCodesSearchRes_lv.setAdapter(myarrayAdapter);
        
	}
	
	@Override
	public void onClick(View v) {
		
		// Back closes this screen; share either sends ShareString or explains that a purchase is
		// needed.
		switch (v.getId()) {
		case R.id.back_from_search_packet_res_list_ib:
			finish();
		break;
		case R.id.share_codes_packet_definition_ib:
			// Sharing works only when no_ads is non-zero; otherwise a non-cancelable dialog with a
			// single button closes without sharing.
			if (app.no_ads==0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(R.string.purchase_need_header).setMessage(R.string.purchase_need_message)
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
			else {
				// A plain-text ACTION_SEND with the built ShareString, shown through a chooser so
				// the user picks the receiving app.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.error_definition_share_str));
				sendIntent.putExtra(Intent.EXTRA_TEXT, ShareString);
				startActivity(Intent.createChooser(sendIntent, getString(R.string.share_message_string)));
			}
		
		break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The no_ads check matches the branch in onCreate that created mInterstitialAd; the ad is
		// shown only if it finished loading.
		if (app.no_ads==0) {
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			}
		}
	}
	
	/**
	 * Looks up one code and leaves the text to display in code_definition; it returns nothing, so
	 * the field is its only result.
	 */
	public void SearchCodeDefinition(String car_code) {

		 int auto_name;

				 
		 // Because || sits outside the P test, the generic table is used for P codes whose second
		 // character is 2 or that start "P34", and for any code whose second character is 0
		 // whatever its first letter. So "P0100" and "C0035" go generic, while "P1100" uses the
		 // make's own table.
		 if(car_code.charAt(0)=='P' && (car_code.charAt(1)=='2' || (car_code.charAt(1)=='3'&&car_code.charAt(2)=='4')) || (car_code.charAt(1)=='0')) {
   	 				  			 	
   		  	 cursor = MyApp.db.getGenericCodeDefinition(car_code);
	 	} else {
		   	// The make name is read again from the stored index, so the table choice follows the
		   	// current selection.
		   	app.Cur_Auto = getResources().getStringArray(R.array.auto_names)[app.cur_auto_id];
		   	//Номер марки; по нему ниже выбирается таблица кодов производителя
		   	switch (app.Cur_Auto) {
		   		// Each make name maps to a number that the next switch groups into a table; a name
		   		// not listed gets -1.
		   		case "ВАЗ":auto_name = 3;break;
		   		case "ГАЗ":auto_name = 4;break;
		   		case "УАЗ":auto_name = 5;break;
		   		case "Ford":auto_name = 10;break;
		   		case "Opel":auto_name = 21;break;
		   		case "BMW":auto_name = 6;break;
		   		case "VAZ":auto_name = 0;break;
		   		case "GAZ":auto_name = 1;break;
		   		case "UAZ":auto_name = 2;break;
		   		case "Toyota":auto_name = 44;break;
		   		case "Honda":auto_name = 27;break;
		   		case "Hyundai":auto_name = 28;break;
		   		case "Kia":auto_name = 35;break;
		   		case "Mitsubishi":auto_name = 37;break;
		   		case "Nissan":auto_name = 40;break;
		   		case "Mazda":auto_name = 36;break;
		   		case "Isuzu":auto_name = 29;break;
		   		case "Jeep":auto_name = 32;break;
		   		case "Chrysler":auto_name = 34;break;
		   		case "Subaru":auto_name = 42;break;
		   		case "Audi":auto_name = 45;break;
		   		case "Volkswagen":auto_name = 49;break;
		   		case "Skoda":auto_name = 48;break;
		   		case "Seat":auto_name = 47;break;
		   		case "Chevrolet":auto_name = 18;break;
		   		case "Peugeout":auto_name = 14;break;
		   		case "Citroen":auto_name = 9;break;
		   		case "Vauxhall":auto_name = 25;break;
		   		case "Land Rover":auto_name = 12;break;
		   		case "Volvo":auto_name = 15;break;
		   		case "Buick":auto_name = 16;break;
		   		case "Cadillac":auto_name = 17;break;
		   		case "Mini":auto_name = 7;break;
		   		case "Scion":auto_name = 43;break;
		   		case "Dodge":auto_name = 30;break;
		   		case "Fiat":auto_name = 31;break;
		   		case "RAM":auto_name = 33;break;
		   		case "Daewoo":auto_name = 19;break;
		   		case "Saturn":auto_name = 24;break;
		   		case "Acura":auto_name = 26;break;
		   		case "Aston Martin":auto_name = 8;break;
		   		case "Dacia":auto_name = 38;break;
		   		case "Infiniti":auto_name = 39;break;
		   		case "Jaguar":auto_name = 11;break; 
		   		case "Mercury":auto_name = 13;break;
		   		case "Porsche":auto_name = 46;break; 
		   		case "Renault":auto_name = 41;break; 
		   		case "Saab":auto_name = 23;break;
		   		case "GMC":auto_name = 20;break;
		   		case "Pontiac":auto_name = 22;break;
		   		default:auto_name = -1;break;
		   	}
		
		   	// Groups of make numbers share a table. For example, Opel gives 21 and so the GM
		   	// table, and Peugeout gives 14 and so the Ford table. Unlisted makes (-1) also fall
		   	// through to the Ford table.
		   	switch(auto_name) {
			   	case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15:
			   		cursor = MyApp.db.getFordCodeDefinition(car_code);
			   	break;
			   	
			   	case 43: case 44:
			   		cursor = MyApp.db.getToyotaCodeDefinition(car_code);
			   	break;
			   	
			   	case 26: case 27:
			   		cursor = MyApp.db.getHondaCodeDefinition(car_code);
			   	break;
			   		 
			   	case 28:
			   		cursor = MyApp.db.getHyundaiCodeDefinition(car_code);
			   	break;
			   		 
			   	case 35:
			   		cursor = MyApp.db.getKiaCodeDefinition(car_code);
			   	break;
			   		 
			   	case 37:
			   		cursor = MyApp.db.getMitsubishiCodeDefinition(car_code);
			   	break;
			   		 
			   	case 45: case 46: case 47: case 48: case 49:
			   		cursor = MyApp.db.getVAGCodeDefinition(car_code);
			   	break;			 
			   		 
			   	case 38: case 39: case 40: case 41:
			   		cursor = MyApp.db.getNissanCodeDefinition(car_code);
			   	break;			   		 

			   	case 36:
			   		cursor = MyApp.db.getMazdaCodeDefinition(car_code);
			   	break;

			   	case 29:
			   		cursor = MyApp.db.getIsuzuCodeDefinition(car_code);
			   	break;

			   	case 30: case 31: case 32: case 33: case 34:
			   		cursor = MyApp.db.getJeepChryslerCodeDefinition(car_code);
			   	break;
			   		 
			   	case 42:
			   		cursor = MyApp.db.getSubaruCodeDefinition(car_code);
			   	break;
			   	
			   	case 16: case 17: case 18: case 19: case 20: case 21: case 22: case 23: case 24: case 25:
			   		cursor = MyApp.db.getGmCodeDefinition(car_code);
			   	break;
			   		 
			   	case 0: case 1: case 2: case 3: case 4: case 5:
			   		cursor = MyApp.db.getAutovazCodeDefinition(car_code);
			   	break;
			   		 
			   	case 6: case 7:
			   		cursor = MyApp.db.getBmwCodeDefinition(car_code);
			   	break;
		
			   	default: 
			   		cursor = MyApp.db.getFordCodeDefinition(car_code);
			   	break;
		   	}
	 	}
		// Only the first matching row is read; a null or empty cursor gives the no-data text.
		if ((cursor != null) && (cursor.getCount() > 0)) {
		    cursor.moveToFirst();
		    
			// In Russian mode both language columns are read, so the English text can be shown
			// alongside; in English mode only code_eng is read.
			if(app.getLanguage()==DB.RUSSIAN_LANGUAGE) {
				code_definition_rus= cursor.getString(cursor.getColumnIndex("code_ru"));
			
				code_definition_en = cursor.getString(cursor.getColumnIndex("code_eng"));
			} else {
				code_definition_en = cursor.getString(cursor.getColumnIndex("code_eng"));
			}
			
			//Настройка строки, которую выведем на экран
			if ((code_definition_rus!=null) || (code_definition_en!=null)) {
				if (app.getLanguage()==DB.RUSSIAN_LANGUAGE){
					if (code_definition_en==null) {
						code_definition=code_definition_rus;
					} else if (code_definition_rus==null) {
							code_definition=code_definition_en; 
					} else {
							code_definition = code_definition_rus+"\n("+code_definition_en+")";
					}
				} else {
					if (code_definition_en==null) {
						// English mode with no English text shows the no-data string even if a
						// Russian text exists.
						code_definition = NoData;
					} else {
						code_definition=code_definition_en;
					}
				}
				
			} else code_definition = NoData;
			
		   // The cursor is closed here because the field is overwritten by the next call.
		   cursor.close();
		} else {
			if (cursor != null) cursor.close();
			// A code with no rows gets the same no-data string as NoData.
			code_definition = getResources().getString(R.string.no_code_in_base_str);
		}

	}	 	
}
