/*
 * Drives the connect buttons of the main and trouble-code screens under Robolectric and checks the
 * connection-state text, the stored protocol number, the toasts and the sockets. Each test sets
 * the car's behaviour and any preferences first, then calls startMain, so the new activity reads
 * them. Preferences are written with commit, which is synchronous. Most tests use the Wi-Fi link
 * the settings start with. The Bluetooth test instead joins a shadow Bluetooth socket to a local
 * TCP socket on the test port, using two copying threads.
 */
package ru.belvetro.faultsearcher;

import android.Manifest;
import android.bluetooth.BluetoothSocket;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.github.telrilor.obd.enums.OBDInitStrings;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: connecting to the adapter and the protocol search.
 */
public class ConnectionTest extends AppTestBase {

    /**
     * Reads the state line of the main screen as plain text so it can be compared with the
     * expected strings.
     */
    private String state(MainActivity main) {
        return ((TextView) main.findViewById(R.id.elm327_connection_state)).getText().toString();
    }

    /**
     * Builds the expected text for a live link: the "on" string, then the protocol label and
     * number in brackets. For protocol 1 that is "<on> (<label> 1)".
     */
    private String connected(int protocol) {
        return app.getString(R.string.obd_connection_state_on) + " ("
                + app.getString(R.string.protocol_number_elm327) + " " + protocol + ")";
    }

    @Test
    public void wifiConnectsWithTheFirstProtocolAndDisconnects() {
        MainActivity main = startMain();
        // With nothing saved, the first protocol tried is protocol 1, and both the state line and
        // the stored init-string id show it.
        connect(main, R.id.connect_elm327_bluetooth_B);
        assertEquals(connected(1), state(main));
        assertEquals(1, app.getInitStringId());
        assertEquals(app.getString(R.string.disconnect_elm327),
                ((Button) main.findViewById(R.id.connect_elm327_bluetooth_B)).getText().toString());

        // A second press of the same button, whose label has switched to the disconnect text, ends
        // the link. It also clears the shared flag and the state line.
        click(main, R.id.connect_elm327_bluetooth_B);
        assertFalse(MyApp.ConnectionEstablished);
        assertEquals(app.getString(R.string.obd_connection_state_off), state(main));
    }

    @Test
    public void savedProtocolIsTriedFirstAndReportedByItsNumber() {
        // The protocol is stored before the activity starts so that the connect step tries it
        // first.
        app.setInitStringId(OBDInitStrings.CAN.getValue());
        MainActivity main = startMain();
        connect(main, R.id.connect_elm327_bluetooth_B);
        assertEquals(connected(OBDInitStrings.CAN.getValue()), state(main));
    }

    @Test
    public void searchFindsTheCarsProtocolWhenTheSavedOneFails() {
        // A car on 29-bit CAN that the adapter's automatic search does not find.
        car.setProtocol('7').setAutoSearch(false);
        // The saved CAN protocol fails on this car, so the search must go on and reach the 29-bit
        // protocol. It then stores that protocol's value in place of the saved one.
        app.setInitStringId(OBDInitStrings.CAN.getValue());
        MainActivity main = startMain();
        connect(main, R.id.connect_elm327_bluetooth_B);
        assertEquals(OBDInitStrings.CAN_29b_500_18DA1DF1.getValue(), app.getInitStringId());
        assertEquals(connected(OBDInitStrings.CAN_29b_500_18DA1DF1.getValue()), state(main));
    }

    @Test
    public void connectionErrorsGiveTheirToasts() throws Exception {
        MainActivity main = startMain();
        // With this protocol and no automatic search, no protocol the app tries gets a reply from
        // the car. The connect ends with the "ECU not OK" toast and the link stays off.
        car.setProtocol('9').setAutoSearch(false);
        click(main, R.id.connect_elm327_bluetooth_B);
        waitForToast(R.string.ecu_connection_not_ok);
        assertFalse(MyApp.ConnectionEstablished);
        assertEquals(app.getString(R.string.obd_connection_state_off), state(main));

        // Binding to port 0 makes the OS pick a free port. The try-with-resources closes the
        // server at once, so a later connect to that port is refused.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("wifi_port_preference", String.valueOf(closedPort)).commit();
        // A new activity is needed so the changed port preference is read.
        main = startMain();
        click(main, R.id.connect_elm327_bluetooth_B);
        waitForToast(R.string.text_wifi_error_connecting);

        // A port that is not a number fails as a closed one does, on both connect buttons.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("wifi_port_preference", "").commit();
        main = startMain();
        // Old toasts are cleared so that waitForToast can only match the toast from this click.
        ShadowToast.reset();
        click(main, R.id.connect_elm327_bluetooth_B);
        waitForToast(R.string.text_wifi_error_connecting);
        // Menu item 0 opens the trouble-code screen, which has its own connect button and must
        // fail the same way on the empty port.
        TroubleCodesELM327Activity codes = openMenuItem(main, 0, TroubleCodesELM327Activity.class);
        ShadowToast.reset();
        click(codes, R.id.connect_elm327_bluetooth_codes_page_B);
        waitForToast(R.string.text_wifi_error_connecting);

        // The value "0" selects Bluetooth. No device address is stored, so the toast is already
        // present right after the click and is read without waiting.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("connection_type_preference", "0").commit();
        main = startMain();
        click(main, R.id.connect_elm327_bluetooth_B);
        assertEquals(app.getString(R.string.text_bluetooth_nodevice), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reopenedCodesScreenClosesTheConnectionItOpened() {
        MainActivity main = startMain();
        TroubleCodesELM327Activity codes = openMenuItem(main, 0, TroubleCodesELM327Activity.class);
        connect(codes, R.id.connect_elm327_bluetooth_codes_page_B);
        // The socket opened by the first codes screen is kept so it can be checked after that
        // screen is gone.
        Socket socket = codes.wifi_socket;
        click(codes, R.id.back_from_elm327codes_list_ib);
        codes = openMenuItem(main, 0, TroubleCodesELM327Activity.class);
        // The connect button on the fresh codes screen leaves the app with no connection, and it
        // closes the socket that the earlier screen opened.
        click(codes, R.id.connect_elm327_bluetooth_codes_page_B);
        assertFalse(MyApp.ConnectionEstablished);
        assertTrue(socket.isClosed());
    }

    @Test
    public void bluetoothConnectsToThePairedDeviceFromSettings() throws Exception {
        // Granting BLUETOOTH_CONNECT lets the app use the paired device on Android versions that
        // require this runtime permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("connection_type_preference", "0")
                .putString("bluetooth_list_preference", "00:11:22:33:44:55").commit();
        MainActivity main = startMain();
        click(main, R.id.connect_elm327_bluetooth_B);
        // The socket is created off the click, so the test polls until the activity's private
        // field, read by reflection under its spelling "bleutooth_sock", is filled.
        waitFor(() -> ReflectionHelpers.getField(main, "bleutooth_sock") != null);
        // The radio link: the serial-port socket's streams carried to the adapter stand-in.
        ShadowBluetoothSocket radio = shadowOf((BluetoothSocket) ReflectionHelpers.getField(main, "bleutooth_sock"));
        // A plain TCP connection to the test port, with one thread copying each way, makes the
        // shadow Bluetooth socket talk to the same adapter the Wi-Fi tests use.
        Socket adapter = new Socket("127.0.0.1", port);
        carry(radio.getOutputStreamSink(), adapter.getOutputStream());
        carry(adapter.getInputStream(), radio.getInputStreamFeeder());
        waitFor(() -> MyApp.ConnectionEstablished);
        assertEquals(connected(1), state(main));
        // Closing the TCP socket ends both copying threads through end-of-stream or an exception.
        adapter.close();
    }

    /**
     * Starts a thread that copies one byte at a time and flushes after each byte, so every reply
     * byte reaches the other side as soon as it is read. The thread is a daemon, so it cannot keep
     * the JVM alive. It ends quietly when the source returns -1 or either stream throws.
     */
    private static void carry(InputStream from, OutputStream to) {
        Thread t = new Thread(() -> {
            try {
                int b;
                while ((b = from.read()) != -1) {
                    to.write(b);
                    to.flush();
                }
            } catch (Exception e) {
                // link closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

}
