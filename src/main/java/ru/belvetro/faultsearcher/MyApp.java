/*
 * Loads a fixed set of user settings from the "settings" SharedPreferences when the process starts
 * and keeps them in fields, so the getters return cached values and never read storage again. Each
 * setter first updates its field and then persists the value, which keeps memory and storage in
 * step. Static fields hold process-wide state that activities share: a connection flag, the two
 * ELM327 streams and the DB instance. onCreate runs before any activity, so every getter is valid
 * from the first screen onward.
 */
package ru.belvetro.faultsearcher;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

public class MyApp extends Application{
    /**
     * All keys below live in this one preference file; changing the name makes every setting read
     * back as its default.
     */
    private static final String PREFERENCES_NAME = "settings";
    private static final String VALUE_LANG = "lang_value";
    private static final String VALUE_AUTO_NAME_ID = "auto_name_id_value";
    private static final String VALUE_BLUETOOTH_ADDRESS = "bluetooth_address_value";
    private static final String VALUE_DISPLAY_DISCLAIMER = "display_disclaimer_value";
    private static final String VALUE_INIT_STRING_ID = "init_string_id_value";
    private static final String VALUE_DISPLAY_RATE_WINDOW = "display_rate_window_value";
    private static final String VALUE_DTC_CLEAR_COUNT_ID = "dtc_clear_count_value";

    public String Cur_Auto;
    /**
     * Systems_List_Activity reads this: 0 loads a banner ad, and any other value collapses the ad
     * view. It is not persisted, so it is 0 again after every process start.
     */
    public int no_ads=0;
    public int cur_auto_id;
    private int language;
    private int auto_name_id;
    private String bluetooth_address;
    /**
     * Writing this public field directly changes only the in-memory value;
     * SaveDisplayDisclaimerVal also stores it.
     */
    public int display_disclaimer;
    private int init_string_id;
    public int display_rate_window;
    private int DTC_clear_count;
    /**
     * Static, so these outlive any single activity but not the process. Systems_List_Activity
     * queries MyApp.db with no null check, so db must be assigned before that screen opens.
     */
    public static boolean ConnectionEstablished;
    public static InputStream Elm327InputStream;
    public static OutputStream Elm327OutputStream;
    public static DB db;
    SharedPreferences sPref;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w("MY", "onCreate MyApp");
        // The defaults apply when a key was never written: language 0, an empty Bluetooth address,
        // both display flags 1 and init_string_id -1.
        sPref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        language = sPref.getInt(VALUE_LANG,0);
        auto_name_id = sPref.getInt(VALUE_AUTO_NAME_ID,0);
        bluetooth_address = sPref.getString(VALUE_BLUETOOTH_ADDRESS,"");
        display_disclaimer = sPref.getInt(VALUE_DISPLAY_DISCLAIMER,1);
        init_string_id = sPref.getInt(VALUE_INIT_STRING_ID,-1);
        display_rate_window = sPref.getInt(VALUE_DISPLAY_RATE_WINDOW,1);
        DTC_clear_count = sPref.getInt(VALUE_DTC_CLEAR_COUNT_ID,0);
    }

    public void setLanguage(int lang){
        language = lang;
        // getSharedPreferences returns the same instance for a given name, so fetching it again is
        // harmless. apply() updates that in-memory instance at once and writes to disk in the
        // background, so other readers see the new value immediately.
        sPref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(VALUE_LANG, language);
        ed.apply();
    }

    public int getLanguage(){
        return language;
    }

    public void saveAutoNameId(int autoId){
        auto_name_id = autoId;
        sPref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(VALUE_AUTO_NAME_ID, auto_name_id);
        ed.apply();
    }

    public int getAutoNameId(){
        return auto_name_id;
    }

    public void setBluetoothAddress(String address){
        bluetooth_address = address;
        sPref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(VALUE_BLUETOOTH_ADDRESS, bluetooth_address);
        ed.apply();
    }

    public String getBluetoothAddress(){
        return bluetooth_address;
    }

    public void SaveDisplayDisclaimerVal(int disclaimer_value){
        display_disclaimer = disclaimer_value;
        sPref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(VALUE_DISPLAY_DISCLAIMER, display_disclaimer);
        ed.apply();
    }

    public int getDisplayDisclaimerVal(){
        return display_disclaimer;
    }

    public void SaveDisplayRateWindowVal(int rate_window_value){
        display_rate_window = rate_window_value;
        sPref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(VALUE_DISPLAY_RATE_WINDOW, display_rate_window);
        ed.apply();
    }

    public int getDisplayRateWindowVal(){
        return display_rate_window;
    }

    public void setInitStringId(int init_string_id){
        this.init_string_id = init_string_id;
        sPref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(VALUE_INIT_STRING_ID, this.init_string_id);
        ed.apply();
    }

    public int getInitStringId(){
        return init_string_id;
    }

    public void saveDTCclearCount(int count){
        DTC_clear_count = count;
        sPref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(VALUE_DTC_CLEAR_COUNT_ID, DTC_clear_count);
        ed.apply();
    }

    public int getDTCclearCount(){
        return DTC_clear_count;
    }
}
