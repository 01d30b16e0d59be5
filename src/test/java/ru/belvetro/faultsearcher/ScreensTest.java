/*
 * Opens the fault guide, settings and about screens from the main menu and checks what they show
 * and how they react to input. Settings are changed in two ways. change calls a preference's
 * change listener directly and persists ListPreference values itself. type taps the preference
 * row, fills the dialog's edit text and presses OK, so the whole path through the framework runs.
 * Some tests reopen the settings screen to check the saved values: the Bluetooth-or-Wi-Fi choice
 * and which preferences that choice enables. Others check the update period, read in milliseconds
 * through SettingsActivity.getObdUpdatePeriod.
 */
package ru.belvetro.faultsearcher;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fault guide (menu item 4), the settings (item 5) and the about screen (item 6). */
public class ScreensTest extends AppTestBase {

    /**
     * Reads the text of a child TextView of a list row or window by its id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void guideListsSystemsFaultsAndAdvice() {
        // Menu item 4 is the fault guide. It lists three systems, each with a name and an icon, in
        // a fixed order.
        Systems_List_Activity systems = openMenuItem(startMain(), 4, Systems_List_Activity.class);
        ListView list = systems.findViewById(R.id.lvSystems);
        String[] names = {"Engine", "Brakes", "Electrical system"};
        int[] icons = {R.mipmap.sys_engine, R.mipmap.sys_brakes, R.mipmap.sys_electrics};
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], text(row, R.id.tvSystemNameText));
            ImageView icon = row.findViewById(R.id.systemImg);
            // getCreatedFromResId checks which resource each icon was loaded from, without
            // comparing bitmaps.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Row 1 is Brakes, which leads to a list of two faults.
        shadowOf(list).performItemClick(1);
        FaultsArrayActivity faults = next(systems, FaultsArrayActivity.class);
        list = faults.findViewById(R.id.lvFaults);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("The brake pedal is soft or sinks", text(list.getAdapter().getView(0, null, list), R.id.tvFaultText));
        // Row 1 of the faults leads to the details of the second fault, "Squeal when braking".
        shadowOf(list).performItemClick(1);
        FaultDetailsActivity details = next(faults, FaultDetailsActivity.class);
        assertEquals("Squeal when braking", text(details.getWindow().getDecorView(), R.id.tvFaultDescriptionText));
        // The advice is HTML loaded into a WebView. Only the start of the data is compared, so any
        // text after that start has no effect on the test.
        assertTrue(shadowOf(details.<android.webkit.WebView>findViewById(R.id.wvFaultDecisionText))
                .getLastLoadDataWithBaseURL().data.startsWith("<p>Check the <b>brake pads</b> and the discs.</p>"));
    }

    /**
     * The listener must accept the value (return true). Calling the listener does not store the
     * value, so a ListPreference gets setValue afterwards, which persists it the way the framework
     * would after acceptance.
     */
    private static void change(Preference pref, String value) {
        assertTrue(pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value));
        if (pref instanceof ListPreference) ((ListPreference) pref).setValue(value);
    }

    /** A category is never enabled itself (PreferenceCategory.isEnabled is false); its items follow it. */
    private static void assertEnabled(SettingsActivity s, boolean bluetooth) {
        // Bluetooth enables only the device list, and Wi-Fi enables only the address and port.
        assertEquals(bluetooth, s.findPreference("bluetooth_list_preference").isEnabled());
        assertEquals(!bluetooth, s.findPreference("wifi_address_preference").isEnabled());
        assertEquals(!bluetooth, s.findPreference("wifi_port_preference").isEnabled());
    }

    @Test
    public void connectionTypeSwitchesCategories() {
        MainActivity main = startMain();
        // Menu item 5 is the settings screen.
        SettingsActivity settings = openMenuItem(main, 5, SettingsActivity.class); // Wi-Fi saved
        assertEnabled(settings, false);
        Preference type = settings.findPreference("connection_type_preference");
        assertEquals("Wi-Fi", type.getSummary());
        // "0" is Bluetooth. Both the enabled items and the type's summary follow at once.
        change(type, "0");
        assertEnabled(settings, true);
        assertEquals("Bluetooth", type.getSummary());

        // The setValue in change saved "0", so the reopened screen starts on Bluetooth.
        settings = openMenuItem(main, 5, SettingsActivity.class); // Bluetooth saved
        assertEnabled(settings, true);
        change(settings.findPreference("connection_type_preference"), "1");
        assertEnabled(settings, false);
    }

    @Test
    public void settingsListDevicesAddressesAndCommands() {
        // The permission lets the settings screen read the names of bonded devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice obd = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
        shadowOf(obd).setName("OBDII");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(obd));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("bluetooth_list_preference", "00:1D:A5:68:98:8B").commit();
        SettingsActivity settings = openMenuItem(startMain(), 5, SettingsActivity.class);

        ListPreference devices = (ListPreference) settings.findPreference("bluetooth_list_preference");
        // Each bonded device gives an entry of its name and address on two lines, with the address
        // alone as the stored value. The summary shows the entry of the saved address.
        assertArrayEquals(new CharSequence[] {"OBDII\n00:1D:A5:68:98:8B"}, devices.getEntries());
        assertArrayEquals(new CharSequence[] {"00:1D:A5:68:98:8B"}, devices.getEntryValues());
        assertEquals("OBDII\n00:1D:A5:68:98:8B", devices.getSummary());

        Preference address = settings.findPreference("wifi_address_preference");
        assertEquals("127.0.0.1", address.getSummary());
        assertEquals(String.valueOf(port), settings.findPreference("wifi_port_preference").getSummary());
        // An EditTextPreference is not stored by change, so the new summary comes from the
        // listener itself.
        change(address, "192.168.0.10");
        assertEquals("192.168.0.10", address.getSummary());

        // The command screen has one checkbox per live command, in the order RPM, speed, coolant
        // temperature, and each is checked by default.
        PreferenceScreen commands = (PreferenceScreen) settings.findPreference("obd_commands_screen");
        String[] titles = {"Engine RPM", "Vehicle speed", "Engine coolant temperature"};
        assertEquals(titles.length, commands.getPreferenceCount());
        for (int i = 0; i < titles.length; i++) {
            CheckBoxPreference box = (CheckBoxPreference) commands.getPreference(i);
            assertEquals(titles[i], box.getTitle());
            assertTrue(box.isChecked());
        }
    }

    /** Taps the preference, types text in its dialog and presses OK, as a user does. */
    private static void type(SettingsActivity settings, EditTextPreference pref, String text) {
        ListView list = settings.getListView();
        // Rows are matched by identity against the preference object. The click opens its edit
        // dialog.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) shadowOf(list).performItemClick(i);
        }
        pref.getEditText().setText(text);
        // Pressing OK runs the change listener, which either accepts the text or rejects it with a
        // toast.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void updatePeriodIsCheckedAndReadInMilliseconds() {
        SettingsActivity settings = openMenuItem(startMain(), 5, SettingsActivity.class);
        EditTextPreference period = (EditTextPreference) settings.findPreference("obd_update_period_preference");
        // The summary is in seconds, while getObdUpdatePeriod returns milliseconds.
        assertEquals("0.1", period.getSummary());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A comma works as the decimal sign. The summary shows "2.5", and the period reads as 2.5
        // × 1000 = 2500 ms.
        type(settings, period, "2,5");
        assertEquals("2.5", period.getSummary());
        assertEquals(2500, SettingsActivity.getObdUpdatePeriod(prefs));
        // Text that is not a number is rejected with a toast. Both the stored "2,5" and the
        // summary stay as they were.
        type(settings, period, "abc");
        assertEquals("Couldn't parse 'abc' as a number.", ShadowToast.getTextOfLatestToast());
        // The raw string is stored as typed, comma included; the conversion happens when the
        // period is read.
        assertEquals("2,5", prefs.getString("obd_update_period_preference", null));
        assertEquals("2.5", period.getSummary());

        // A valid value is read as seconds times 1000. Text that cannot be parsed, zero or a
        // negative value gives 4000 instead.
        String[][] cases = {{"1.5", "1500"}, {"abc", "4000"}, {"0", "4000"}, {"-2", "4000"}};
        for (String[] c : cases) {
            prefs.edit().putString("obd_update_period_preference", c[0]).commit();
            // The stored string is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], Integer.parseInt(c[1]), SettingsActivity.getObdUpdatePeriod(prefs));
        }
    }

    @Test
    public void aboutShowsTextAndGoesBack() {
        // Menu item 6 is the about screen; its back button finishes the activity.
        AboutActivity about = openMenuItem(startMain(), 6, AboutActivity.class);
        assertEquals(app.getString(R.string.about_text), text(about.getWindow().getDecorView(), R.id.about_text_TV));
        click(about, R.id.back_from_about_ib);
        assertTrue(about.isFinishing());
    }
}
