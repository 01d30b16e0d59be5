/*
 * Builds the preferences screen from R.xml.preferences and then fills it in at runtime: paired
 * Bluetooth devices become the device list, current values become summaries, and one checkbox per
 * OBD command is added. The chosen connection type enables either the Wi-Fi or the Bluetooth
 * category and disables the other, both at start-up and on every change. onPreferenceChange keeps
 * the summaries in step and refuses an update period that isn't a number. Two static helpers let
 * other code read the stored settings: the update period in milliseconds, and the commands whose
 * checkbox keys (the command names) are not switched off.
 */
package ru.belvetro.faultsearcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.github.telrilor.obd.commands.ObdCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import ru.belvetro.faultsearcher.config.ObdConfig;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    public static final String IMPERIAL_UNITS_KEY = "imperial_units_preference";
    public static final String CONNECTIVITY_LIST_KEY = "connection_type_preference";
    public static final String BLUETOOTH_LIST_KEY = "bluetooth_list_preference";
    public static final String WIFI_ADDRESS_KEY = "wifi_address_preference";
    public static final String WIFI_PORT_KEY = "wifi_port_preference";
    public static final String OBD_UPDATE_PERIOD_KEY = "obd_update_period_preference";
    public static final String COMMANDS_SCREEN_KEY = "obd_commands_screen";

    /**
     * These are positions in the connection list's entry values, found with findIndexOfValue, so
     * the order of that array resource decides which index means Bluetooth.
     */
    public static final int BLUETOOTH_CONNECT = 0;
    public static final int WIFI_CONNECT = 1;


    private ListPreference listBtDevices;
    private ListPreference listElm327Connectivity;
    private EditTextPreference OBD_UpdatePeriod_EditTextPref, WiFiPort_EditTextPref, WiFiAddress_EditTextPref;
    private PreferenceCategory WiFiPrefCategory, BluetoothPrefCategory;
    int connection_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Parallel lists: index i in one matches index i in the other. The label is name, newline,
        // address, while the stored value is the address alone, so the preference holds the MAC
        // address.
        ArrayList<CharSequence> bt_name_list = new ArrayList<CharSequence>();
        ArrayList<CharSequence> bt_addr_list = new ArrayList<CharSequence>();

        listBtDevices = (ListPreference) getPreferenceScreen().findPreference(BLUETOOTH_LIST_KEY);
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            listBtDevices.setEntries(bt_name_list.toArray(new CharSequence[0]));
            listBtDevices.setEntryValues(bt_addr_list.toArray(new CharSequence[0]));
            Toast.makeText(this, "This device does not support Bluetooth.", Toast.LENGTH_LONG).show();
            // The rest of the setup (listeners, Wi-Fi fields, category toggling, command
            // checkboxes) still runs, with no paired devices, so the list opens empty.
        }
        // With no adapter an empty set stands in, so the loop and the setEntries calls below still
        // run.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter == null
                ? Collections.<BluetoothDevice>emptySet() : mBluetoothAdapter.getBondedDevices();
        // If there are paired devices
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                bt_name_list.add(device.getName()+"\n"+device.getAddress());
                bt_addr_list.add(device.getAddress());
            }
        }
        listBtDevices.setEntries(bt_name_list.toArray(new CharSequence[0]));
        listBtDevices.setEntryValues(bt_addr_list.toArray(new CharSequence[0]));
        listBtDevices.setOnPreferenceChangeListener(this);
        // getEntry finds the label for the stored address; it gives null, and so a blank summary,
        // when that device is no longer among the paired ones.
        listBtDevices.setSummary(listBtDevices.getEntry());

        WiFiAddress_EditTextPref = (EditTextPreference)getPreferenceScreen().findPreference(WIFI_ADDRESS_KEY);
        WiFiAddress_EditTextPref.setOnPreferenceChangeListener(this);
        WiFiAddress_EditTextPref.setSummary(WiFiAddress_EditTextPref.getText());
        WiFiPort_EditTextPref = (EditTextPreference)getPreferenceScreen().findPreference(WIFI_PORT_KEY);
        WiFiPort_EditTextPref.setOnPreferenceChangeListener(this);
        WiFiPort_EditTextPref.setSummary(WiFiPort_EditTextPref.getText());
        OBD_UpdatePeriod_EditTextPref = (EditTextPreference)getPreferenceScreen().findPreference(OBD_UPDATE_PERIOD_KEY);
        OBD_UpdatePeriod_EditTextPref.setOnPreferenceChangeListener(this);
        OBD_UpdatePeriod_EditTextPref.setSummary(OBD_UpdatePeriod_EditTextPref.getText());

        WiFiPrefCategory= (PreferenceCategory) findPreference("wi_fi_pref_category");
        BluetoothPrefCategory= (PreferenceCategory) findPreference("bluetooth_pref_category");

        listElm327Connectivity = (ListPreference) getPreferenceScreen().findPreference(CONNECTIVITY_LIST_KEY);
        listElm327Connectivity.setOnPreferenceChangeListener(this);
        listElm327Connectivity.setSummary(listElm327Connectivity.getEntry());
        // getValue() must be non-null here, so the XML has to give this list a default. A value
        // not found in the list gives -1, which takes the else branch and enables Wi-Fi.
        connection_type = listElm327Connectivity.findIndexOfValue(listElm327Connectivity.getValue().toString());
        if (connection_type == BLUETOOTH_CONNECT) {
            WiFiPrefCategory.setEnabled(false);
            BluetoothPrefCategory.setEnabled(true);
        } else {
            WiFiPrefCategory.setEnabled(true);
            BluetoothPrefCategory.setEnabled(false);
        }

        // Each command name is used as a string resource name for the title. getIdentifier returns
        // 0 when no such string exists, and getString(0) then throws.
        ArrayList<ObdCommand> cmds = ObdConfig.getCommands();
        final PreferenceScreen commandList = (PreferenceScreen) getPreferenceScreen().findPreference(COMMANDS_SCREEN_KEY);
        for (ObdCommand cmd : cmds) {
            CheckBoxPreference pref = new CheckBoxPreference(this);
            pref.setTitle(getString(getResources().getIdentifier(cmd.getName(), "string", "ru.belvetro.faultsearcher")));
            pref.setKey(cmd.getName());
            // Checked by default, matching the true default that getObdCommands uses for commands
            // that were never toggled.
            pref.setChecked(true);
            commandList.addPreference(pref);
        }
    }

    /**
     * The stored value is in seconds and is returned in milliseconds. For example, "1.5" gives
     * 1500. Unparseable text, or anything that truncates to 0 or below (e.g. "0.0004" gives 0),
     * falls back to 4000. A decimal comma counts as a point, so a stored "2,5" yields 2500.
     */
    public static int getObdUpdatePeriod(SharedPreferences prefs) {
        // "4" is used when the key was never written, giving 4000 ms after conversion.
        String periodString = prefs.getString(SettingsActivity.OBD_UPDATE_PERIOD_KEY, "4");
        int period = 4000; // by default 4000ms
        try {
            period = (int) (Double.parseDouble(periodString.replace(",", ".")) * 1000);
        } catch (Exception e) {
        }
        if (period <= 0)
            period = 4000;
        return period;
    }

    /**
     * Keeps ObdConfig's order and drops only commands whose checkbox is stored as false. If the
     * settings screen was never opened, every command is returned; if every box is unchecked, the
     * list is empty.
     */
    public static ArrayList<ObdCommand> getObdCommands(SharedPreferences prefs) {
        ArrayList<ObdCommand> cmds = ObdConfig.getCommands();
        ArrayList<ObdCommand> result = new ArrayList<ObdCommand>();
        for (int i = 0; i < cmds.size(); i++) {
            ObdCommand cmd = cmds.get(i);
            boolean selected = prefs.getBoolean(cmd.getName(), true);
            if (selected)
                result.add(cmd);
        }
        return result;
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object newValue) {
        // The framework stores newValue only after this returns true, so the preference still
        // holds its old value here. That is why each summary is built from newValue and not read
        // back from the preference.
        switch (p.getKey()) {
            case CONNECTIVITY_LIST_KEY: {
                //get list of preference entries and find which one was selected
                String selected = listElm327Connectivity.getEntries()[listElm327Connectivity.findIndexOfValue(newValue.toString())].toString();
                //and use summary to display the selection
                listElm327Connectivity.setSummary(selected);
                // Uses the same index rule as onCreate, so the enabled category always follows the
                // saved type.
                connection_type = listElm327Connectivity.findIndexOfValue(newValue.toString());
                if (connection_type == BLUETOOTH_CONNECT) {
                    WiFiPrefCategory.setEnabled(false);
                    BluetoothPrefCategory.setEnabled(true);
                } else {
                    WiFiPrefCategory.setEnabled(true);
                    BluetoothPrefCategory.setEnabled(false);
                }
                break;
            }
            case BLUETOOTH_LIST_KEY: {
                // newValue is an address; its position among the entry values picks the matching
                // "name\naddress" label.
                String selected = listBtDevices.getEntries()[listBtDevices.findIndexOfValue(newValue.toString())].toString();
                listBtDevices.setSummary(selected);
                break;
            }
            case WIFI_ADDRESS_KEY:
                WiFiAddress_EditTextPref.setSummary(newValue.toString());
                break;
            case WIFI_PORT_KEY:
                WiFiPort_EditTextPref.setSummary(newValue.toString());
                break;
            case OBD_UPDATE_PERIOD_KEY:
                try {
                    // The comma is read as a decimal point, as getObdUpdatePeriod reads it.
                    Double.parseDouble(newValue.toString().replace(",", "."));
                    // The summary shows the normalized text, so "2,5" appears as "2.5" while the
                    // stored string keeps its comma.
                    OBD_UpdatePeriod_EditTextPref.setSummary(newValue.toString().replace(",", "."));
                } catch (Exception e) {
                    Toast.makeText(this, "Couldn't parse '" + newValue.toString() + "' as a number.", Toast.LENGTH_LONG).show();
                    // Returning false leaves both the stored value and the summary unchanged.
                    return false;
                }
                break;
        }
        // True saves the new value; only an update period that can't be parsed is refused above.
        return true;
    }
}
