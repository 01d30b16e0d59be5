/*
 * Builds the app's main screen once under Robolectric against a local Elm327Adapter and prints
 * what it shows to standard output. The output covers the title, any showing disclaimer dialog,
 * the connection state line with its button, the selected brand, each main menu row and the no-ads
 * button. main() runs the class through JUnitCore so it can be started as a plain Java program,
 * and start() is its one JUnit method.
 */
package ru.belvetro.faultsearcher;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import elm327.Elm327Adapter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the app is hosted, and Robolectric is its host here. This launcher does the
 * host's part only: it starts the ELM327 stand-in on 127.0.0.1, points the Wi-Fi settings at it,
 * creates MainActivity and prints what the first screen shows. It is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        // Failures go to standard error and give exit status 1, so a caller can tell a failed
        // start from a good one.
        if (!result.wasSuccessful()) {
            System.err.println(result.getFailures());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Elm327Adapter adapter = new Elm327Adapter();
        // start(0) returns the port in use, and that returned value, not 0, is written into the
        // settings below.
        int port = adapter.start(0);
        // commit() stores the values synchronously, so they are in place before MainActivity is
        // built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("connection_type_preference", "1")
                .putString("wifi_address_preference", "127.0.0.1")
                .putString("wifi_port_preference", String.valueOf(port))
                .commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work MainActivity posted to the main looper during setup, so the screen is
        // printed after that work has run.
        ShadowLooper.idleMainLooper();

        System.out.println("== " + main.getTitle() + " (ELM327 stand-in on 127.0.0.1:" + port + ")");
        // getLatestAlertDialog returns null when no dialog was created, and only a dialog that is
        // still showing is printed.
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        if (disclaimer != null && disclaimer.isShowing()) {
            System.out.println("[dialog] " + shadowOf(disclaimer).getTitle() + ": " + shadowOf(disclaimer).getMessage());
        }
        System.out.println(((TextView) main.findViewById(R.id.elm327_connection_state)).getText()
                + "   [" + ((Button) main.findViewById(R.id.connect_elm327_bluetooth_B)).getText() + "]");
        Spinner brands = main.findViewById(R.id.main_auto_names_spinner);
        System.out.println("Brand: " + brands.getSelectedItem());
        ListView menu = main.findViewById(R.id.main_list);
        // Each menu row is a Map read by its "text" and "extended_text" keys, and rows are
        // numbered from 1 in the output.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Map<?, ?> item = (Map<?, ?>) menu.getAdapter().getItem(i);
            System.out.println((i + 1) + ". " + item.get("text") + " - " + item.get("extended_text"));
        }
        System.out.println("[" + ((Button) main.findViewById(R.id.no_ads_B)).getText() + "]");
        // Shuts the local adapter down before main() calls System.exit.
        adapter.stop();
    }
}
