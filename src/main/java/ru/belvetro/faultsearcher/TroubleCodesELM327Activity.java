/*
 * Talks to an OBD adapter from one screen. It opens a Bluetooth or TCP socket and publishes its
 * streams in MyApp's static fields, then sends AT init strings until one protocol works. After
 * that it either reads confirmed, pending and permanent trouble codes plus the VIN, or sends the
 * clear-codes request. Socket work runs in three AsyncTask subclasses, which report only through
 * mHandler; its callback runs on the main thread and updates views, the row list dtcCodes_list and
 * the share text. Reading and erasing use the streams set while connecting, so their buttons are
 * enabled only after CONNECTION_OK. Code definitions come from MyApp.db and depend on the selected
 * make.
 */
package ru.belvetro.faultsearcher;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;

import com.github.telrilor.obd.commands.ObdCommand;
import com.github.telrilor.obd.commands.control.PendingTroubleCodesCommand;
import com.github.telrilor.obd.commands.control.PermanentTroubleCodesCommand;
import com.github.telrilor.obd.commands.control.TroubleCodesCommand;
import com.github.telrilor.obd.commands.control.VinCommand;
import com.github.telrilor.obd.commands.protocol.ObdRawCommand;
import com.github.telrilor.obd.commands.protocol.ResetTroubleCodesCommand;
import com.github.telrilor.obd.enums.OBDInitStrings;
import com.github.telrilor.obd.exceptions.BusInitException;
import com.github.telrilor.obd.exceptions.MisunderstoodCommandException;
import com.github.telrilor.obd.exceptions.NoDataException;
import com.github.telrilor.obd.exceptions.UnableToConnectException;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements View.OnClickListener itself, so one onClick switch serves the back, connect, erase,
 * read and share buttons. Connection state lives in static fields: the two sockets here, and the
 * flag and streams in MyApp. A new instance of this screen therefore starts from whatever
 * connection an earlier one left open.
 */
public class TroubleCodesELM327Activity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Keys of each row map in dtcCodes_list. dataOk binds the same literal strings to the code,
     * definition and status text views of the dtc_item layout.
     */
    final String ATTRIBUTE_NAME_CODE_TEXT = "code_text";
    final String ATTRIBUTE_NAME_CODE_DEF = "code_def";
    final String ATTRIBUTE_NAME_CODE_TYPE = "code_type";
    int REQUEST_ENABLE_BLUETOOTH = 0;
    /**
     * Text handed to the share intent. Each read resets it to the make name and a blank line, then
     * adds one "code: definition" block, followed by a blank line, for each code listed.
     */
    String ShareString = "";
    /**
     * Values of the connection_type_preference setting, compared as strings. Anything other than
     * "0" is treated as a TCP connection, both in onClick and in closeConnection.
     */
    private static final String BLUETOOTH_CONNECTION_TYPE = "0";
    private static final String WIFI_CONNECTION_TYPE = "1";
    private static final String TAG = TroubleCodesELM327Activity.class.getName();
    /**
     * Message codes for mHandler. Worker threads post them, and handleMessage maps each one to a
     * toast or a view update. The *_OK codes, CLEAR_DTC and PRINT_PROTOCOL_NUMBER carry a String
     * payload in msg.obj.
     */
    private static final int NO_BLUETOOTH_DEVICE_SELECTED = 0;
    private static final int CANNOT_CONNECT_TO_DEVICE = 1;
    private static final int CANNOT_CONNECT_TO_WI_FI_DEVICE = 2;
    private static final int NO_DATA = 3;
    private static final int DATA_OK = 4;
    private static final int CLEAR_DTC = 5;
    private static final int VIN_OK = 6;
    private static final int CONFIRMED_OK = 7;
    private static final int PENDING_OK = 8;
    private static final int PERMANENT_OK = 9;
    private static final int CONNECTION_OK = 10;
    private static final int ECU_CONNECTION_ERROR = 11;
    /**
     * Tells which exception stopped a read or a clear. IO is an IOException. UTC, IE and MIS are
     * the adapter's unable-to-connect, interrupted and misunderstood-command failures, and NODATA
     * is a no-data reply. The plain OBD_COMMAND_FAILURE code stands for any other exception.
     */
    private static final int OBD_COMMAND_FAILURE = 12;
    private static final int OBD_COMMAND_FAILURE_IO = 13;
    private static final int OBD_COMMAND_FAILURE_UTC = 14;
    private static final int OBD_COMMAND_FAILURE_IE = 15;
    private static final int OBD_COMMAND_FAILURE_MIS = 16;
    private static final int OBD_COMMAND_FAILURE_NODATA = 17;
    /**
     * Carries the 1-based number of the protocol being tried, so the connect button can show it
     * during the search.
     */
    private static final int PRINT_PROTOCOL_NUMBER = 18;
    BluetoothAdapter btAdapter;
    SharedPreferences sharedPref;
    /**
     * Bluetooth address of the adapter, read from bluetooth_list_preference in onCreate. When it
     * is null or empty, the connect button asks for a device instead of connecting.
     */
    private String remoteDevice;
    /**
     * Wi_Fi_Port stays a string until ConnectWiFiSocket parses it. NoData holds the "not in
     * database" text and is filled at the start of each read, before any definition lookup can
     * fall back to it.
     */
    String connection_type, Wi_Fi_Address, Wi_Fi_Port, NoData;
    private AdView mAdView;
    private ProgressDialog progressDialog;
    /**
     * Each button press creates a fresh task object, because an AsyncTask instance can be executed
     * only once.
     */
    private GetTroubleCodesTask gtct;
    private SetConnectionTask SetComTask;
    private ResetTroubleCodesTask resettc_t;
    private BluetoothDevice dev = null;
    /**
     * Static, like wifi_socket, so an open connection outlives this activity instance.
     * closeConnection closes both sockets whichever connection type is selected.
     */
    private static BluetoothSocket bleutooth_sock = null;
    TextView elm327_connection_state_codes_page, elm327_auto_name, elm327_vin_value;
    Button erase_codes_elm327_B, read_codes_elm327_B, connect_elm327_bluetooth_codes_page_B;
    ImageButton back_from_elm327codes_list_ib, share_elm327_codes_ib;

    ProgressBar progressBar_codes_page;

    ListView Elm327CodesSearchRes_lv;
    /**
     * Rows for the list view. GetTroubleCodesTask replaces this list at the start of each read.
     * The ConfirmedOk, PendingOk and PermanentOk handlers then append to it on the main thread
     * before dataOk binds it.
     */
    ArrayList<Map<String, Object>> dtcCodes_list;
    /**
     * Scratch reference used by the three append methods. Each row gets its own new HashMap, so
     * rows already in the list are not shared.
     */
    Map<String, Object> m;
    MyApp app;
    Cursor cursor;
    Intent Settings_Intent;
    SimpleAdapter myarrayAdapter;

    private InterstitialAd mOnDestroyInterstitialAd, mOnSuccessClearInterstitialAd;
    /**
     * connect_success is set to 1 when a confirmed code is listed or a clear succeeds.
     * DTC_clear_count mirrors the stored count of successful clears and gates the erase button
     * when ads are on.
     */
    int connect_success, DTC_clear_count;
    String[] dtc_commands_results = null, dtcConfirmedCodes, dtcPendingCodes, dtcPermanentCodes;
    static Socket wifi_socket;
    AdRequest adRequest;

    /**
     * Outputs of SearchCodeDefinition: the two language columns of the matched row, and the
     * combined text that the append methods put into the row and the share text.
     */
    String code_definition_rus, code_definition_en, code_definition;

    /**
     * Binds views, sets up ads, shows the connection status from MyApp.ConnectionEstablished and
     * reads the connection preferences. No connection is opened here; only the connect button
     * starts one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trouble_codes_elm327);
        app = (MyApp) getApplicationContext();

        //Set up Ads
        if (app.no_ads == 0) {
            // With ads on, one banner and two interstitials are loaded up front. The interstitials
            // are shown later, by onDestroy and by clearDTC_Ok, only if they have finished loading
            // by then.
            mAdView = (AdView) findViewById(R.id.adViewSearchElm327Codes);
            adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            mOnDestroyInterstitialAd = new InterstitialAd(this);
            mOnDestroyInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            mOnDestroyInterstitialAd.loadAd(new
                    AdRequest.Builder().build());

            mOnSuccessClearInterstitialAd = new InterstitialAd(this);
            mOnSuccessClearInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
            mOnSuccessClearInterstitialAd.loadAd(new
                    AdRequest.Builder().build());
        } else {
            // With ads off, the banner is collapsed to zero height and the interstitial fields
            // stay null. That is why every later use tests app.no_ads before touching them.
            mAdView = (AdView) findViewById(R.id.adViewSearchElm327Codes);
            mAdView.requestLayout();
            mAdView.getLayoutParams().height = 0;

        }
        //Set text for State of Connection
        elm327_connection_state_codes_page = findViewById(R.id.elm327_connection_state_codes_page);
        //Set OnClick listener for Connect Button in ELM327 page
        connect_elm327_bluetooth_codes_page_B = findViewById(R.id.connect_elm327_bluetooth_codes_page_B);
        connect_elm327_bluetooth_codes_page_B.setOnClickListener(this);

        progressBar_codes_page = findViewById(R.id.progressBar_codes_page);

        //Cur. Auto name text
        elm327_auto_name = findViewById(R.id.elm327_auto_name);
        //Erase Errors Button
        erase_codes_elm327_B = findViewById(R.id.erase_codes_elm327_B);
        erase_codes_elm327_B.setOnClickListener(this);

        //Read Errors Button
        read_codes_elm327_B = findViewById(R.id.read_codes_elm327_B);
        read_codes_elm327_B.setOnClickListener(this);

        //update connection state
        if (!MyApp.ConnectionEstablished) {
            // Buttons that need an open adapter stay disabled until the handler's CONNECTION_OK
            // case enables them.
            elm327_connection_state_codes_page.setText(R.string.obd_connection_state_off);
            elm327_connection_state_codes_page.setTextColor(getResources().getColor(R.color.colorConnectionOff));
            //Btn Read Errors
            read_codes_elm327_B.setEnabled(false);
            //Btn Erase Errors
            erase_codes_elm327_B.setEnabled(false);
            //Btn. Disconnect
            connect_elm327_bluetooth_codes_page_B.setText(R.string.connect_elm327);
        } else {
            // MyApp.ConnectionEstablished is static. A screen reopened while an adapter is still
            // connected shows the saved protocol number from app.getInitStringId() and the enabled
            // buttons at once.
            String connected_str = getString(R.string.obd_connection_state_on) + " (" + getString(R.string.protocol_number_elm327) + " " + app.getInitStringId() + ")";
            elm327_connection_state_codes_page.setText(connected_str);
            elm327_connection_state_codes_page.setTextColor(getResources().getColor(R.color.colorConnectionOn));
            //Btn Read Errors
            read_codes_elm327_B.setEnabled(true);
            //Btn Erase Errors
            erase_codes_elm327_B.setEnabled(true);
            //Btn. Disconnect
            connect_elm327_bluetooth_codes_page_B.setText(R.string.disconnect_elm327);
        }

        back_from_elm327codes_list_ib = findViewById(R.id.back_from_elm327codes_list_ib);
        back_from_elm327codes_list_ib.setOnClickListener(this);
        share_elm327_codes_ib = findViewById(R.id.share_elm327_codes_ib);
        share_elm327_codes_ib.setOnClickListener(this);
        Elm327CodesSearchRes_lv = findViewById(R.id.Elm327CodesSearchRes_lv);

        //Cur. Auto name text
        app.cur_auto_id = app.getAutoNameId();
        // cur_auto_id indexes the auto_names array. SearchCodeDefinition reads the same array
        // again to pick a definition table from the make name.
        String[] auto = getResources().getStringArray(R.array.auto_names); // массив машин
        app.Cur_Auto = auto[app.cur_auto_id];
        elm327_auto_name.setText(app.Cur_Auto);

        //Vin num textview
        elm327_vin_value = findViewById(R.id.elm327_vin_value);
        // The "-" stays until a read posts VIN_OK.
        elm327_vin_value.setText("-");

        // Preferences are read only here. Settings changed while this screen exists, for example
        // after the handler opens settings, are seen only when the screen is created again.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored count of successful clears, compared with 2 when the erase button is pressed.
        DTC_clear_count = app.getDTCclearCount();
        remoteDevice = sharedPref.getString("bluetooth_list_preference", null);
        connection_type = sharedPref.getString("connection_type_preference", BLUETOOTH_CONNECTION_TYPE);
        // These defaults apply when the TCP settings have never been saved.
        Wi_Fi_Address = sharedPref.getString("wifi_address_preference", "192.168.0.10");
        Wi_Fi_Port = sharedPref.getString("wifi_port_preference", "35000");

        // Opened by the handler when Bluetooth is on but no device has been chosen.
        Settings_Intent = new Intent(this, SettingsActivity.class);
        connect_success = 0;
    }

    /**
     * Does nothing beyond the superclass, so preferences are not re-read when the screen returns
     * to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // no_ads is tested first. With ads off the interstitial was never created, and the &&
        // stops before it is touched.
        if (app.no_ads == 0 && mOnDestroyInterstitialAd.isLoaded()) {
            mOnDestroyInterstitialAd.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches every registered button by its view id.
        switch (v.getId()) {
            case R.id.back_from_elm327codes_list_ib:
                // Ends the screen without closing the adapter connection; the static sockets and
                // the flag stay as they are.
                finish();
                break;
            case R.id.connect_elm327_bluetooth_codes_page_B:
                // The connect button toggles: it opens a connection when none is marked as
                // established and closes the connection otherwise.
                if (!MyApp.ConnectionEstablished) {
                    //bluetooth
                    if (connection_type.equals(BLUETOOTH_CONNECTION_TYPE)) {
                        // A Bluetooth connection needs a stored device address. Without one, the
                        // handler shows a toast and then either requests Bluetooth or opens
                        // settings.
                        if (remoteDevice == null || "".equals(remoteDevice)) {
                            mHandler.obtainMessage(NO_BLUETOOTH_DEVICE_SELECTED).sendToTarget();
                        } else {
                            SetComTask = new SetConnectionTask();
                            SetComTask.execute();
                        }
                    } else {
                        //WiFi connection
                        SetComTask = new SetConnectionTask();
                        // TCP needs no check here. A bad host or port shows up as a failed connect
                        // inside the task.
                        SetComTask.execute();
                    }

                } else {
                    closeConnection();
                }
                break;
            case R.id.erase_codes_elm327_B:
                //Clear Errors Button
                if (DTC_clear_count > 2 && app.no_ads == 0) {
                    // Once ads are on and three clears have succeeded (DTC_clear_count 3 or more),
                    // erasing is refused with a purchase notice. Counts 0, 1 and 2 still reach the
                    // confirm dialog.
                    AlertDialog.Builder purchase_need_alert = new AlertDialog.Builder(this);
                    purchase_need_alert.setTitle(R.string.purchase_need_for_clear_dtc_header)
                            .setMessage(R.string.purchase_need_for_clear_dtc_message)
                            .setCancelable(false)
                            .setNegativeButton("ОК",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog pnaa = purchase_need_alert.create();
                    pnaa.show();
                } else {
                    // The clear request is sent only after the user confirms, by starting a
                    // ResetTroubleCodesTask from the positive button.
                    AlertDialog.Builder clear_dtc_alert = new AlertDialog.Builder(this);
                    clear_dtc_alert.setTitle(R.string.clear_errors_elm327_title)
                            .setMessage(R.string.clear_errors_elm327_message)
                            .setCancelable(true)
                            .setNegativeButton(R.string.Cancel_string,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    })
                            .setPositiveButton(R.string.OK_string, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //reset dtc codes;
                                    resettc_t = new ResetTroubleCodesTask();
                                    resettc_t.execute();
                                }
                            });
                    AlertDialog cd_a = clear_dtc_alert.create();
                    cd_a.show();
                }
                break;
            case R.id.read_codes_elm327_B:
                // Read Errors Button
                gtct = new GetTroubleCodesTask();
                // Reading needs no confirmation. The task posts each code type separately and ends
                // with DATA_OK.
                gtct.execute();
                break;
            case R.id.share_elm327_codes_ib:
                // Sharing is offered only with ads off. It sends ShareString as the last read left
                // it, or empty text if nothing has been read yet.
                if (app.no_ads == 0) {
                    AlertDialog.Builder purchase_need_alert = new AlertDialog.Builder(this);
                    purchase_need_alert.setTitle(R.string.purchase_need_header)
                            .setMessage(R.string.purchase_need_message)
                            .setCancelable(false)
                            .setNegativeButton("ОК",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog pnaa = purchase_need_alert.create();
                    pnaa.show();
                } else {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.error_definition_str));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, ShareString);
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_message_string)));
                }
                break;
        }
    }

    /**
     * Closes both sockets whatever the connection type; only the order differs between the
     * branches. It then marks the connection as down and returns the buttons to their disconnected
     * state. It touches views, so it runs on the main thread: directly from onClick, or from the
     * task through the ECU_CONNECTION_ERROR message.
     */
    public void closeConnection() {
        /*Close connection to OBD*/
        if (connection_type.equals(BLUETOOTH_CONNECTION_TYPE)) {
            // A socket that was never opened is skipped by the null checks in the close helpers.
            closeBluetoothSocket(bleutooth_sock);
            closeWiFiSocket();
            //update connection status text
            elm327_connection_state_codes_page.setText(R.string.obd_connection_state_off);
            elm327_connection_state_codes_page.setTextColor(getResources().getColor(R.color.colorConnectionOff));
            MyApp.ConnectionEstablished = false;
        } else {
            closeWiFiSocket();
            closeBluetoothSocket(bleutooth_sock);
            //update connection status text
            elm327_connection_state_codes_page.setText(R.string.obd_connection_state_off);
            elm327_connection_state_codes_page.setTextColor(getResources().getColor(R.color.colorConnectionOff));
            MyApp.ConnectionEstablished = false;
        }
        // Repeats the status update done in both branches, then resets the three buttons, which
        // the branches leave alone.
        elm327_connection_state_codes_page.setText(R.string.obd_connection_state_off);
        elm327_connection_state_codes_page.setTextColor(getResources().getColor(R.color.colorConnectionOff));
        //Btn Read Errors
        read_codes_elm327_B.setEnabled(false);
        //Btn Erase Errors
        erase_codes_elm327_B.setEnabled(false);
        //Btn. Disconnect
        connect_elm327_bluetooth_codes_page_B.setText(R.string.connect_elm327);
    }

    public int ConnectWiFiSocket() {
        /*Connect to WiFi*/
        int Port;
        // Opens a blocking TCP socket and points MyApp's shared streams at it; it is called only
        // from SetConnectionTask's worker thread. Returns 1 on success. Any failure posts
        // CANNOT_CONNECT_TO_WI_FI_DEVICE and returns 0, which ends the task before any init
        // command is sent.
        try {
            // A non-numeric port fails here and posts the same message as a failed connect.
            Port = Integer.parseInt(Wi_Fi_Port);
            // The constructor both resolves the host and connects, so a failure in either step
            // lands in the catch below.
            wifi_socket = new Socket(Wi_Fi_Address, Port);
            // Every later OBD command reads and writes through these static streams, whichever
            // socket type opened them.
            MyApp.Elm327InputStream = wifi_socket.getInputStream();
            MyApp.Elm327OutputStream = wifi_socket.getOutputStream();
            return 1;
        } catch (Exception e1) {
            mHandler.obtainMessage(CANNOT_CONNECT_TO_WI_FI_DEVICE).sendToTarget();
        }
        return 0;
    }

    /**
     * Same contract as ConnectWiFiSocket: it returns 1 with MyApp's streams bound to the Bluetooth
     * socket, or 0 after posting CANNOT_CONNECT_TO_DEVICE. remoteDevice must be set, which onClick
     * checks before starting the task.
     */
    public int ConnectBluetoothSocket() {
        BluetoothAdapter bt;
        bt = BluetoothAdapter.getDefaultAdapter();
        dev = bt.getRemoteDevice(remoteDevice);
        // Discovery is stopped first, because a running discovery scan slows down a new Bluetooth
        // connection.
        bt.cancelDiscovery();
        try {
            // Kept in the static field so closeConnection can close it later, even from another
            // instance of this screen.
            bleutooth_sock = BluetoothManager.connect(dev);
            MyApp.Elm327InputStream = bleutooth_sock.getInputStream();
            MyApp.Elm327OutputStream = bleutooth_sock.getOutputStream();
            return 1;
        } catch (Exception e2) {
            mHandler.obtainMessage(CANNOT_CONNECT_TO_DEVICE).sendToTarget();
        }
        return 0;
    }

    /**
     * Closes the socket if it is not null. An IOException on close is swallowed, so
     * closeConnection always goes on to reset the views.
     */
    public void closeBluetoothSocket(BluetoothSocket s) {
        /*Close Bluetooth connection*/
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Closes the static TCP socket if one was ever opened, swallowing a close failure like the
     * Bluetooth helper. The field still points to the closed socket afterwards.
     */
    public void closeWiFiSocket() {
        /*Close WiFi connection*/
        if (wifi_socket != null) {
            try {
                wifi_socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Short toast. It is called from mHandler and from onPostExecute, both on the main thread.
     */
    public void makeToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void makeToastLong(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * A SimpleAdapter that binds text as usual and then colors the status column. Every row's
     * status text gets the pending color, whatever type it names.
     */
    class MySimpleAdapter extends SimpleAdapter {

        public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data,
                               @LayoutRes int resource, String[] from, @IdRes int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public void setViewText(TextView v, String text) {
            super.setViewText(v, text);
            if (v.getId() == R.id.tvCodeStatus_DtcItem) {
                v.setTextColor(getResources().getColor(R.color.colorPendingDTC));
            }

        }
    }

    /**
     * Connects the socket, then finds a working protocol. The order is: the socket first, stopping
     * on failure; then the saved init string, if there is one; then a full search over
     * OBDInitStrings when none is saved or the saved one failed. The outcome reaches the UI only
     * through mHandler messages; onPostExecute just restores the screen.
     */
    private class SetConnectionTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            // The bar's range is the number of init strings. Progress is set to the number of the
            // protocol being tried, so the bar fills as the search advances.
            progressBar_codes_page.setMax(OBDInitStrings.values().length);
            progressBar_codes_page.setProgress(0);
            progressBar_codes_page.setVisibility(View.VISIBLE);
            // Touches stay blocked for the whole connect attempt. onPostExecute clears the flag,
            // and so does onBackPressed.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        protected void onCancelled() {
        }

        @Override
        protected String doInBackground(String... params) {
            // connectionErrorInd records an IOException, meaning the link to the adapter broke.
            // ErrorInd records that the current init attempt failed, and the search loop reuses it
            // as its "keep trying" flag.
            int connectionErrorInd = 0;
            int ErrorInd = 0;
            String[] init_commands;
            // -1 means no protocol has been saved yet.
            int initStringId = app.getInitStringId();
            synchronized (this) {
                //connect socket
                if (connection_type.equals(BLUETOOTH_CONNECTION_TYPE)) {
                    // A failed socket ends the task with null, and the connect helpers have
                    // already posted their error message. onPostExecute still runs and removes the
                    // touch block.
                    if (ConnectBluetoothSocket() != 1) {
                        return null;
                    }
                } else {
                    //wifi connection
                    if (ConnectWiFiSocket() != 1) {
                        return null;
                    }
                }
                //check curent id, if not:  -1 search
                if (initStringId != -1) {
                    // The saved id's commands are sent in order. A misunderstood command is
                    // ignored, but any other failure stops the list and sends control to the
                    // search below.
                    OBDInitStrings selectedString = OBDInitStrings.fromValue(initStringId);
                    // An init string holds several commands separated by ';'. Each one is sent as
                    // its own ObdRawCommand.
                    init_commands = selectedString.getInitString().split(";");
                    for (String init_comm : init_commands) {
                        if (init_comm != "") {
                            try {
                                ObdCommand set_prot_AT = new ObdRawCommand(init_comm);
                                set_prot_AT.run(MyApp.Elm327InputStream, MyApp.Elm327OutputStream);

                            } catch (IOException e) {
                                ErrorInd = 1;
                                connectionErrorInd = 1;
                                break;
                            } catch (InterruptedException e) {
                                ErrorInd = 1;
                                break;
                            } catch (UnableToConnectException | BusInitException | NoDataException e) {
                                ErrorInd = 1;
                                break;
                            } catch (MisunderstoodCommandException e) {
                                //do nothing
                            } catch (Exception ex) {
                                ErrorInd = 1;
                                break;
                            }
                        }
                    }
                }
                //search for suitable protocol
                int cur_prot_id = 1;
                // The search restarts from the first init string, even if the saved one failed
                // partway through. ErrorInd is forced to 1 so the first value gets tried. Each
                // failure bumps cur_prot_id and leaves ErrorInd at 1. The first success saves
                // cur_prot_id and leaves ErrorInd at 0, so the later values are skipped. Example:
                // saved id 3 fails, values 1 and 2 fail, value 3 works, so 3 is saved.
                if (ErrorInd == 1 || initStringId == -1) {
                    OBDInitStrings[] initValues = OBDInitStrings.values();
                    ErrorInd = 1;
                    for (OBDInitStrings initValue : initValues) {
                        init_commands = initValue.getInitString().split(";");
                        //try the next protocol only while no protocol has been initialized yet
                        if (ErrorInd == 1) {
                            // Called directly on this worker thread, not through publishProgress.
                            // The button label it changes goes through mHandler.
                            onProgressUpdate(cur_prot_id);
                            ErrorInd = 0;
                            // Within one protocol, an IOException stops its remaining commands and
                            // also sets connectionErrorInd. An adapter-level exception (no
                            // connection, bus init, no data) marks the protocol as failed, but its
                            // remaining commands still run, as they do after an interrupt or
                            // another exception, which also fail it. Misunderstood commands do not
                            // count against the protocol.
                            for (String init_comm : init_commands) {
                                if (init_comm != "") {
                                    try {
                                        ObdCommand set_prot_AT = new ObdRawCommand(init_comm);
                                        set_prot_AT.run(MyApp.Elm327InputStream, MyApp.Elm327OutputStream);
                                    } catch (IOException e) {
                                        ErrorInd = 1;
                                        connectionErrorInd = 1;
                                        break;
                                    } catch (InterruptedException e) {
                                        ErrorInd = 1;
                                    } catch (UnableToConnectException | BusInitException | NoDataException e) {
                                        ErrorInd = 1;
                                    } catch (MisunderstoodCommandException e) {
                                        //do nothing
                                    } catch (Exception ex) {
                                        ErrorInd = 1;
                                    }
                                }
                            }
                            // If every value fails, the loop ends with ErrorInd 1 and the saved id
                            // is left unchanged.
                            if (ErrorInd == 0) {
                                app.setInitStringId(cur_prot_id);
                            } else {
                                cur_prot_id++;
                            }
                        }
                    }
                }

                // ECU_CONNECTION_ERROR makes the handler close the socket. CONNECTION_OK carries
                // the saved protocol number as text for the status line.
                if (ErrorInd == 1) {
                    mHandler.obtainMessage(ECU_CONNECTION_ERROR).sendToTarget();
                } else {
                    //if connection ok
                    mHandler.obtainMessage(CONNECTION_OK, String.valueOf(app.getInitStringId())).sendToTarget();
                }
                // connectionErrorInd is set only by an IOException, so this extra message can
                // follow either of the messages above.
                if (connectionErrorInd == 1) {
                    //cannot connect to adapter
                    mHandler.obtainMessage(connection_type.equals(BLUETOOTH_CONNECTION_TYPE)
                            ? CANNOT_CONNECT_TO_DEVICE : CANNOT_CONNECT_TO_WI_FI_DEVICE).sendToTarget();
                }
                // The returned value is not read. onPostExecute only undoes what onPreExecute set.
                return "";
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            progressBar_codes_page.setProgress(progress[0]);
            // Posting through mHandler applies the label change on the main thread, even though
            // doInBackground calls this method.
            mHandler.obtainMessage(PRINT_PROTOCOL_NUMBER, String.valueOf(progress[0])).sendToTarget();
        }

        @Override
        protected void onPostExecute(String res) {
            // Runs after the early null returns as well as after the normal end. The bar is hidden
            // and touches are restored in every outcome except cancellation.
            progressBar_codes_page.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Sends the clear-codes request over MyApp's streams and passes the formatted reply to
     * clearDTC_Ok. A null result means a failure already reported by its own message, and
     * onPostExecute adds a connection-error toast. An empty string comes from any other exception
     * and still reaches clearDTC_Ok, which reports the clear as not completed.
     */
    private class ResetTroubleCodesTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            synchronized (this) {
                Log.d(TAG, "Starting service..");
                Log.d(TAG, "Queueing jobs for connection configuration..");
                try {
                    ModifiedResetTroubleCodesCommand clear_dtc = new ModifiedResetTroubleCodesCommand();
                    clear_dtc.run(MyApp.Elm327InputStream, MyApp.Elm327OutputStream);
                    // The reply text is what clearDTC_Ok searches for "44".
                    return clear_dtc.getFormattedResult();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("DTCERR", e.getMessage());
                    // No return in this branch: control falls through to the final return null.
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
                    return null;
                } catch (UnableToConnectException e) {
                    e.printStackTrace();
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
                    return null;
                } catch (MisunderstoodCommandException e) {
                    e.printStackTrace();
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
                    return null;
                } catch (NoDataException e) {
                    // Logged without a stack trace. The handler shows this failure as the "no
                    // errors" toast.
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
                    return null;
                } catch (Exception ex) {
                    Log.e("DTCERR", ex.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                    // Returns an empty reply instead of null. The result goes to clearDTC_Ok and
                    // shows as "not completed" rather than as a connection error.
                    return "";
                }
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String res) {
            // A null result means a message was already posted; the connection-error toast follows
            // it.
            if (res != null) {
                mHandler.obtainMessage(CLEAR_DTC, res).sendToTarget();
            } else {
                //not connected to ELM
                makeToastLong(getString(R.string.connection_error));

            }
        }

    }

    /**
     * Reads confirmed, pending and permanent codes, then the VIN, posting each part as soon as it
     * has been read. The handlers for those messages append rows and share text. DATA_OK is posted
     * from onPostExecute, after every earlier message on the same queue, and binds the finished
     * list.
     */
    private class GetTroubleCodesTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Starts empty, so the generic catch at the end can return it even when the failure
            // came before the join.
            String allDtcCodes = "";
            synchronized (this) {
                Log.d(TAG, "Starting service..");

                try {
                    Log.d(TAG, "Queueing jobs for connection configuration..");
                    String dtcStored, dtcPending, dtcPermanent, Vin;
                    // A new list for each read, so earlier rows disappear. It is created here,
                    // before any CONFIRMED_OK message can let the main thread append to it.
                    dtcCodes_list = new ArrayList<>();
                    // The share text restarts with the make name and a blank line.
                    ShareString = app.Cur_Auto + "\n\n";
                    // Loaded before any code message is sent, because SearchCodeDefinition falls
                    // back to it.
                    NoData = getResources().getString(R.string.no_code_in_base_str);

                    //read Confirmed
                    try {
                        // All three reads follow the same rule. The listed adapter and I/O
                        // exceptions post their message and end the task with null, which skips
                        // the later reads and DATA_OK. Any other exception posts
                        // OBD_COMMAND_FAILURE, which shows nothing, and that code type is treated
                        // as having no codes.
                        ModifiedTroubleCodesObdCommand readDtcCommand = new ModifiedTroubleCodesObdCommand();
                        readDtcCommand.run(MyApp.Elm327InputStream, MyApp.Elm327OutputStream);
                        dtcStored = readDtcCommand.getFormattedResult();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("DTCERR", e.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
                        // Ending here skips the pending, permanent and VIN reads and DATA_OK.
                        return null;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e("DTCERR", e.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
                        return null;
                    } catch (UnableToConnectException e) {
                        e.printStackTrace();
                        Log.e("DTCERR", e.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
                        return null;
                    } catch (MisunderstoodCommandException e) {
                        e.printStackTrace();
                        Log.e("DTCERR", e.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
                        return null;
                    } catch (NoDataException e) {
                        Log.e("DTCERR", e.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
                        return null;
                    } catch (Exception ex) {
                        Log.e("DTCERR", ex.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                        // The empty literal makes ConfirmedOk add a single "no data" row.
                        dtcStored = "";
                    }
                    if (dtcStored != null) {
                        // Posted now, so the confirmed rows come first in the list, ahead of the
                        // pending and permanent ones.
                        mHandler.obtainMessage(CONFIRMED_OK, dtcStored).sendToTarget();
                    }

                    //read pending
                    try {
                        ModifiedPendingTroubleCodesObdCommand pendingCommand = new ModifiedPendingTroubleCodesObdCommand();
                        pendingCommand.run(MyApp.Elm327InputStream, MyApp.Elm327OutputStream);
                        dtcPending = pendingCommand.getFormattedResult();

                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("DTCERR", e.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
                        // Ending here leaves the confirmed rows already appended to the new
                        // dtcCodes_list. dataOk never binds that list, so the list view keeps its
                        // previous adapter.
                        return null;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e("DTCERR", e.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
                        return null;
                    } catch (UnableToConnectException e) {
                        e.printStackTrace();
                        Log.e("DTCERR", e.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
                        return null;
                    } catch (MisunderstoodCommandException e) {
                        e.printStackTrace();
                        Log.e("DTCERR", e.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
                        return null;
                    } catch (NoDataException e) {
                        Log.e("DTCERR", e.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
                        return null;
                    } catch (Exception ex) {
                        Log.e("DTCERR", ex.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                        dtcPending = "";
                    }
                    if (dtcPending != null) {
                        mHandler.obtainMessage(PENDING_OK, dtcPending).sendToTarget();
                    }

                    //read permanent
                    try {
                        ModifiedPermanentTroubleCodesObdCommand permanentCommand = new ModifiedPermanentTroubleCodesObdCommand();
                        permanentCommand.run(MyApp.Elm327InputStream, MyApp.Elm327OutputStream);
                        dtcPermanent = permanentCommand.getFormattedResult();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("DTCERR", e.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
                        return null;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e("DTCERR", e.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
                        return null;
                    } catch (UnableToConnectException e) {
                        e.printStackTrace();
                        Log.e("DTCERR", e.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
                        return null;
                    } catch (MisunderstoodCommandException e) {
                        e.printStackTrace();
                        Log.e("DTCERR", e.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
                        return null;
                    } catch (NoDataException e) {
                        Log.e("DTCERR", e.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
                        return null;
                    } catch (Exception ex) {
                        Log.e("DTCERR", ex.getMessage());
                        mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                        dtcPermanent = "";
                    }
                    if (dtcPermanent != null) {
                        mHandler.obtainMessage(PERMANENT_OK, dtcPermanent).sendToTarget();
                    }

                    //read vin
                    allDtcCodes = dtcStored + "+" + dtcPending + "+" + dtcPermanent;
                    // The three texts were joined with '+' for DATA_OK. For example, confirmed
                    // "P0300" with empty pending and permanent gives "P0300++". The VIN read has
                    // no catch of its own, so a failure here falls to the outer handlers. Only a
                    // generic exception there still returns the joined codes.
                    ModifiedVinCommand modifiedVinCommand = new ModifiedVinCommand();
                    modifiedVinCommand.run(MyApp.Elm327InputStream, MyApp.Elm327OutputStream);
                    Vin = modifiedVinCommand.getFormattedResult();
                    // VIN_OK is posted before DATA_OK, which comes only from onPostExecute.
                    if (Vin != null) {
                        mHandler.obtainMessage(VIN_OK, Vin).sendToTarget();
                    }

                    return allDtcCodes;

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_IO).sendToTarget();
                    return null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_IE).sendToTarget();
                    return null;
                } catch (UnableToConnectException e) {
                    e.printStackTrace();
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_UTC).sendToTarget();
                    return null;
                } catch (MisunderstoodCommandException e) {
                    e.printStackTrace();
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_MIS).sendToTarget();
                    return null;
                } catch (NoDataException e) {
                    Log.e("DTCERR", e.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE_NODATA).sendToTarget();
                    return null;
                } catch (Exception ex) {
                    Log.e("DTCERR", ex.getMessage());
                    mHandler.obtainMessage(OBD_COMMAND_FAILURE).sendToTarget();
                    // Returns what had been joined so far: the three code texts when only the VIN
                    // read failed, or the initial empty string when the failure came before the
                    // join.
                    return allDtcCodes;
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String res) {
            // A null result means an error message was already posted; the connection-error toast
            // follows it.
            if (res != null) {
                mHandler.obtainMessage(DATA_OK, res).sendToTarget();
            } else {
                //not connected to ELM
                makeToastLong(getString(R.string.connection_error));

            }
        }
    }

    /**
     * Binds dtcCodes_list to the list view once a read has finished. The rows were already added
     * by the per-type handlers, so nothing is parsed from data, which is only checked against the
     * empty literal.
     */
    private void dataOk(String data) {
        if (data != "") {
            String[] from = {"code_text", "code_def", "code_type"};
            // The "from" keys match the ATTRIBUTE_NAME_* constants used when the rows were built.
            myarrayAdapter = new MySimpleAdapter(this, dtcCodes_list, R.layout.dtc_item, from,
                    new int[]{R.id.tvCodeText_DtcItem, R.id.tvCodeDefEngText_DtcItem, R.id.tvCodeStatus_DtcItem});
            Elm327CodesSearchRes_lv.setAdapter(myarrayAdapter);
        }
    }

    /**
     * Shows the VIN text as ModifiedVinCommand formatted it, replacing the "-" set in onCreate.
     */
    private void VinOk(String Vin) {
        elm327_vin_value.setText(Vin);
    }

    /**
     * Treats the reply as a success when it contains "44", the OBD-II positive-response byte for
     * service 04. Success increments and stores the clear count. It then shows either the rating
     * dialog, while its stored flag is 1, or the success interstitial when ads are on and it has
     * loaded, never both.
     */
    private void clearDTC_Ok(String result) {
        if (result.contains("44")) {
            makeToastLong(getString(R.string.clear_dtc_ok));
            connect_success = 1;
            // After the third success the count reaches 3. With ads on, the erase button then
            // shows the purchase notice instead.
            DTC_clear_count = DTC_clear_count + 1;
            app.saveDTCclearCount(DTC_clear_count);

            //Show Rate Window
            if (app.getDisplayRateWindowVal() == 1) {
                ShowRateMessage();
            } else {
                if (app.no_ads == 0 && mOnSuccessClearInterstitialAd.isLoaded()) {
                    mOnSuccessClearInterstitialAd.show();
                }
            }

        } else {
            makeToastLong(getString(R.string.clear_dtc_not_completed));
        }
    }

    /**
     * Rating prompt with three choices. Never and Rate both store 0, so clearDTC_Ok stops offering
     * it; Later just closes it. Rate tries the market: scheme first and falls back to the store's
     * web page when no app handles that link.
     */
    public void ShowRateMessage() {
        AlertDialog.Builder Rate_alert = new AlertDialog.Builder(this);
        Rate_alert.setTitle(R.string.Rate_Title)
                .setMessage(R.string.Rate_message)
                .setCancelable(true)
                .setNegativeButton(R.string.Never_string,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                app.SaveDisplayRateWindowVal(0);
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(R.string.Rate_string,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final String appPackageName = getPackageName();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                app.SaveDisplayRateWindowVal(0);
                            }
                        })
                .setNeutralButton(R.string.Later_string,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog rm = Rate_alert.create();
        rm.show();
    }

    /**
     * Built with a callback on the thread that creates the activity, so every message is handled
     * on the main thread and may touch views. Returning false also lets Handler.handleMessage run,
     * which does nothing here because it is not overridden.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case DATA_OK:
                    dataOk((String) msg.obj);
                    break;
                case VIN_OK:
                    VinOk((String) msg.obj);
                    break;
                case CONFIRMED_OK:
                    ConfirmedOk((String) msg.obj);
                    break;
                case PENDING_OK:
                    PendingOk((String) msg.obj);
                    break;
                case PERMANENT_OK:
                    PermanentOk((String) msg.obj);
                    break;
                case CONNECTION_OK:
                    // msg.obj is the saved protocol id, sent as text.
                    String connected_str = getString(R.string.obd_connection_state_on) + " (" + getString(R.string.protocol_number_elm327) + " " + msg.obj + ")";
                    elm327_connection_state_codes_page.setText(connected_str);
                    elm327_connection_state_codes_page.setTextColor(getResources().getColor(R.color.colorConnectionOn));
                    //Btn Read Errors
                    read_codes_elm327_B.setEnabled(true);
                    //Btn Erase Errors
                    erase_codes_elm327_B.setEnabled(true);
                    //Btn. Disconnect
                    connect_elm327_bluetooth_codes_page_B.setText(R.string.disconnect_elm327);
                    // The flag is set only here, after init succeeded, and not when the socket
                    // alone has opened.
                    MyApp.ConnectionEstablished = true;
                    break;
                case CLEAR_DTC:
                    clearDTC_Ok((String) msg.obj);
                    break;
                case CANNOT_CONNECT_TO_DEVICE:
                    makeToast(getString(R.string.text_bluetooth_error_connecting));
                    // After a failed Bluetooth connect, an adapter that is switched off brings up
                    // the system's enable dialog.
                    btAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (!btAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivity(enableIntent);
                    }
                    break;
                case CANNOT_CONNECT_TO_WI_FI_DEVICE:
                    makeToast(getString(R.string.text_wifi_error_connecting));
                    break;
                case NO_BLUETOOTH_DEVICE_SELECTED:
                    makeToast(getString(R.string.text_bluetooth_nodevice));
                    btAdapter = BluetoothAdapter.getDefaultAdapter();
                    // With no device chosen: if Bluetooth is off, the enable dialog is shown;
                    // otherwise settings open so a device can be picked.
                    if (!btAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, REQUEST_ENABLE_BLUETOOTH);
                    } else {
                        startActivity(Settings_Intent);
                    }
                    break;
                case NO_DATA:
                    makeToast(getString(R.string.text_dtc_no_data));
                    break;
                case OBD_COMMAND_FAILURE_IO:
                    makeToast(getString(R.string.text_obd_command_failure) + " IO");
                    break;
                case OBD_COMMAND_FAILURE_UTC:
                    makeToast(getString(R.string.text_obd_command_failure) + " UTC");
                    break;
                case OBD_COMMAND_FAILURE_IE:
                    makeToast(getString(R.string.text_obd_command_failure) + " IE");
                    break;
                case OBD_COMMAND_FAILURE_MIS:
                    makeToast(getString(R.string.text_obd_command_failure) + " MIS");
                    break;
                case OBD_COMMAND_FAILURE_NODATA:
                    // A no-data reply is reported as "no errors" with a long toast, unlike the
                    // other failure codes.
                    makeToastLong(getString(R.string.text_noerrors));
                    break;
                case ECU_CONNECTION_ERROR:
                    // Closes the socket the task opened when no protocol could be initialised, and
                    // resets the buttons.
                    closeConnection();
                    makeToastLong(getString(R.string.ecu_connection_not_ok));
                    break;
                case OBD_COMMAND_FAILURE:
                    // Generic failures stay silent. A read then goes on with that code type empty.
                    break;
                case PRINT_PROTOCOL_NUMBER:
                    // The label becomes the connect-by-protocol text followed by the number, e.g.
                    // ending in 2 while the second value is being tried.
                    connect_elm327_bluetooth_codes_page_B.setText(getString(R.string.connect_by_protocol) + " " + msg.obj);
                    break;
            }
            return false;
        }
    });


    /**
     * Also clears the touch block set by SetConnectionTask, so leaving during a connection attempt
     * does not keep touches blocked.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Turns the pending-code text into list rows. Each newline-separated code gets one row with
     * its definition, and any line containing P0000 is skipped. Each listed code is also added to
     * the share text. For example, "P0171\nP0300" gives two rows and two "code: definition"
     * blocks. Text that is the empty literal, as a generic read failure leaves it, yields one "no
     * data" row of the pending type instead.
     */
    private void PendingOk(String dtcPending) {
        if (dtcPending != "") {
            dtcPendingCodes = dtcPending.split("\n");
            for (String dtc_code_str : dtcPendingCodes) {
                if (dtc_code_str != "") {
                    if (!dtc_code_str.contains("P0000")) {
                        // Writes code_definition, which the next lines read, so it must run before
                        // the row is built.
                        SearchCodeDefinition(dtc_code_str);
                        m = new HashMap<>();
                        m.put(ATTRIBUTE_NAME_CODE_TEXT, dtc_code_str);
                        m.put(ATTRIBUTE_NAME_CODE_DEF, code_definition);
                        m.put(ATTRIBUTE_NAME_CODE_TYPE, getString(R.string.pending_dtc_type_text));
                        ShareString = ShareString + dtc_code_str + ": " + code_definition + "\n\n";
                        dtcCodes_list.add(m);
                    }
                } else {
                    //if no pending codes
                    m = new HashMap<>();
                    // Placeholder row: the no-data text in the code column and an empty
                    // definition.
                    m.put(ATTRIBUTE_NAME_CODE_TEXT, getString(R.string.text_dtc_no_data));
                    m.put(ATTRIBUTE_NAME_CODE_DEF, "");
                    m.put(ATTRIBUTE_NAME_CODE_TYPE, getString(R.string.pending_dtc_type_text));
                    dtcCodes_list.add(m);
                }
            }

        } else {
            //if no pending codes
            m = new HashMap<>();
            m.put(ATTRIBUTE_NAME_CODE_TEXT, getString(R.string.text_dtc_no_data));
            m.put(ATTRIBUTE_NAME_CODE_DEF, "");
            m.put(ATTRIBUTE_NAME_CODE_TYPE, getString(R.string.pending_dtc_type_text));
            dtcCodes_list.add(m);
        }
    }

    /**
     * Builds rows the same way as PendingOk, with the confirmed type label. In addition, each
     * listed confirmed code sets connect_success to 1.
     */
    private void ConfirmedOk(String dtcConfirmed) {
        if (dtcConfirmed != "") {
            dtcConfirmedCodes = dtcConfirmed.split("\n");
            for (String dtc_code_str : dtcConfirmedCodes) {
                if (dtc_code_str != "") {
                    // P0000 lines are left out of both the list and the share text.
                    if (!dtc_code_str.contains("P0000")) {
                        SearchCodeDefinition(dtc_code_str);
                        m = new HashMap<>();
                        m.put(ATTRIBUTE_NAME_CODE_TEXT, dtc_code_str);
                        m.put(ATTRIBUTE_NAME_CODE_DEF, code_definition);
                        m.put(ATTRIBUTE_NAME_CODE_TYPE, getString(R.string.confirmed_dtc_type_text));
                        ShareString = ShareString + dtc_code_str + ": " + code_definition + "\n\n";
                        dtcCodes_list.add(m);
                        connect_success = 1;
                    }
                } else {
                    //if no confirmed codes
                    m = new HashMap<>();
                    m.put(ATTRIBUTE_NAME_CODE_TEXT, getString(R.string.text_dtc_no_data));
                    m.put(ATTRIBUTE_NAME_CODE_DEF, "");
                    m.put(ATTRIBUTE_NAME_CODE_TYPE, getString(R.string.confirmed_dtc_type_text));
                    dtcCodes_list.add(m);
                }
            }

        } else {
            //if no confirmed codes
            m = new HashMap<>();
            m.put(ATTRIBUTE_NAME_CODE_TEXT, getString(R.string.text_dtc_no_data));
            m.put(ATTRIBUTE_NAME_CODE_DEF, "");
            m.put(ATTRIBUTE_NAME_CODE_TYPE, getString(R.string.confirmed_dtc_type_text));
            dtcCodes_list.add(m);
        }
    }

    /**
     * Builds rows the same way as PendingOk, with the permanent type label.
     */
    private void PermanentOk(String dtcPermanent) {
        if (dtcPermanent != "") {
            dtcPermanentCodes = dtcPermanent.split("\n");
            for (String dtc_code_str : dtcPermanentCodes) {
                if (dtc_code_str != "") {
                    if (!dtc_code_str.contains("P0000")) {
                        SearchCodeDefinition(dtc_code_str);
                        m = new HashMap<>();
                        m.put(ATTRIBUTE_NAME_CODE_TEXT, dtc_code_str);
                        m.put(ATTRIBUTE_NAME_CODE_DEF, code_definition);
                        m.put(ATTRIBUTE_NAME_CODE_TYPE, getString(R.string.permanent_dtc_type_text));
                        ShareString = ShareString + dtc_code_str + ": " + code_definition + "\n\n";
                        dtcCodes_list.add(m);
                    }
                } else {
                    //if no permanent codes
                    m = new HashMap<>();
                    m.put(ATTRIBUTE_NAME_CODE_TEXT, getString(R.string.text_dtc_no_data));
                    m.put(ATTRIBUTE_NAME_CODE_DEF, "");
                    m.put(ATTRIBUTE_NAME_CODE_TYPE, getString(R.string.permanent_dtc_type_text));
                    dtcCodes_list.add(m);
                }
            }

        } else {
            //if no permanent codes
            m = new HashMap<>();
            m.put(ATTRIBUTE_NAME_CODE_TEXT, getString(R.string.text_dtc_no_data));
            m.put(ATTRIBUTE_NAME_CODE_DEF, "");
            m.put(ATTRIBUTE_NAME_CODE_TYPE, getString(R.string.permanent_dtc_type_text));
            dtcCodes_list.add(m);
        }
    }


    /**
     * Overrides getResult to return rawData without the adapter's "SEARCHING..." notice and
     * without NODATA.
     */
    public class ModifiedTroubleCodesObdCommand extends TroubleCodesCommand {
        @Override
        public String getResult() {
            return rawData.replace("SEARCHING...", "").replace("NODATA", "");
        }
    }

    /**
     * Same clean-up for the reply to the clear request. Here only the word SEARCHING is removed,
     * so any dots after it stay in the text.
     */
    public class ModifiedResetTroubleCodesCommand extends ResetTroubleCodesCommand {
        @Override
        public String getResult() {
            return rawData.replace("SEARCHING", "").replace("NODATA", "");
        }
    }

    /**
     * Same clean-up as the clear command, applied to the pending-codes reply.
     */
    public class ModifiedPendingTroubleCodesObdCommand extends PendingTroubleCodesCommand {
        @Override
        public String getResult() {
            return rawData.replace("SEARCHING", "").replace("NODATA", "");
        }
    }

    /**
     * Same clean-up as the confirmed-codes command, including the three dots.
     */
    public class ModifiedPermanentTroubleCodesObdCommand extends PermanentTroubleCodesCommand {
        @Override
        public String getResult() {
            return rawData.replace("SEARCHING...", "").replace("NODATA", "");
        }
    }

    /**
     * Same clean-up for the VIN reply, removing the word SEARCHING and NODATA.
     */
    public class ModifiedVinCommand extends VinCommand {
        @Override
        public String getResult() {
            return rawData.replace("SEARCHING", "").replace("NODATA", "");
        }
    }

    /**
     * Looks up Code in MyApp.db and leaves the text in code_definition; it returns nothing, so
     * callers read that field right after the call. With the Russian language both columns are
     * read and combined, or whichever one is present is used. With any other language only the
     * English column counts, and NoData is used when it is missing.
     */
    public void SearchCodeDefinition(String Code) {
        int au_id;
        // The generic table is used for any code whose second character is '0', whatever its
        // letter, and for P2 and P34 codes. For example, P0300 goes to the generic table and P1234
        // to the make's table.
        if (Code.charAt(0) == 'P' && (Code.charAt(1) == '2' || Code.charAt(1) == '3' && Code.charAt(2) == '4') || Code.charAt(1) == '0') {
            cursor = MyApp.db.getGenericCodeDefinition(Code);
        } else {
            // The make name is read again from auto_names, so the switch below matches the array's
            // spelling exactly. Names missing from the switch get -1.
            app.Cur_Auto = getResources().getStringArray(R.array.auto_names)[app.cur_auto_id];
            // Maps each make name to a group id. Ids 0 to 5 cover three makes, each spelled in two
            // scripts, and all six use one table.
            switch (app.Cur_Auto) {
                case "VAZ":
                    au_id = 0;
                    break;
                case "GAZ":
                    au_id = 1;
                    break;
                case "UAZ":
                    au_id = 2;
                    break;
                case "ВАЗ":
                    au_id = 3;
                    break;
                case "ГАЗ":
                    au_id = 4;
                    break;
                case "УАЗ":
                    au_id = 5;
                    break;
                case "Aston Martin":
                    au_id = 8;
                    break;
                case "BMW":
                    au_id = 6;
                    break;
                case "Citroen":
                    au_id = 9;
                    break;
                case "Land Rover":
                    au_id = 12;
                    break;
                case "Ford":
                    au_id = 10;
                    break;
                case "Jaguar":
                    au_id = 11;
                    break;
                case "Mercury":
                    au_id = 13;
                    break;
                case "Mini":
                    au_id = 7;
                    break;
                case "Peugeout":
                    au_id = 14;
                    break;
                case "Volvo":
                    au_id = 15;
                    break;
                case "Buick":
                    au_id = 16;
                    break;
                case "Cadillac":
                    au_id = 17;
                    break;
                case "Chevrolet":
                    au_id = 18;
                    break;
                case "Daewoo":
                    au_id = 19;
                    break;
                case "GMC":
                    au_id = 20;
                    break;
                case "Opel":
                    au_id = 21;
                    break;
                case "Pontiac":
                    au_id = 22;
                    break;
                case "Saab":
                    au_id = 23;
                    break;
                case "Saturn":
                    au_id = 24;
                    break;
                case "Vauxhall":
                    au_id = 25;
                    break;
                case "Acura":
                    au_id = 26;
                    break;
                case "Honda":
                    au_id = 27;
                    break;
                case "Hyundai":
                    au_id = 28;
                    break;
                case "Isuzu":
                    au_id = 29;
                    break;
                case "Dodge":
                    au_id = 30;
                    break;
                case "Fiat":
                    au_id = 31;
                    break;
                case "Jeep":
                    au_id = 32;
                    break;
                case "RAM":
                    au_id = 33;
                    break;
                case "Chrysler":
                    au_id = 34;
                    break;
                case "Kia":
                    au_id = 35;
                    break;
                case "Mazda":
                    au_id = 36;
                    break;
                case "Mitsubishi":
                    au_id = 37;
                    break;
                case "Dacia":
                    au_id = 38;
                    break;
                case "Infiniti":
                    au_id = 39;
                    break;
                case "Nissan":
                    au_id = 40;
                    break;
                case "Renault":
                    au_id = 41;
                    break;
                case "Subaru":
                    au_id = 42;
                    break;
                case "Scion":
                    au_id = 43;
                    break;
                case "Toyota":
                    au_id = 44;
                    break;
                case "Audi":
                    au_id = 45;
                    break;
                case "Porsche":
                    au_id = 46;
                    break;
                case "Seat":
                    au_id = 47;
                    break;
                case "Skoda":
                    au_id = 48;
                    break;
                case "Volkswagen":
                    au_id = 49;
                    break;
                default:
                    au_id = -1;
                    break;
            }
            // Groups the ids into make-specific tables. -1 and any other unmatched id use the same
            // table as ids 8 to 15.
            switch (au_id) {
                case 3:
                case 4:
                case 5:
                case 0:
                case 1:
                case 2:
                    cursor = MyApp.db.getAutovazCodeDefinition(Code);
                    break;
                case 6:
                case 7:
                    cursor = MyApp.db.getBmwCodeDefinition(Code);
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    cursor = MyApp.db.getFordCodeDefinition(Code);
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    cursor = MyApp.db.getGmCodeDefinition(Code);
                    break;
                case 26:
                case 27:
                    cursor = MyApp.db.getHondaCodeDefinition(Code);
                    break;
                case 28:
                    cursor = MyApp.db.getHyundaiCodeDefinition(Code);
                    break;
                case 29:
                    cursor = MyApp.db.getIsuzuCodeDefinition(Code);
                    break;
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                    cursor = MyApp.db.getJeepChryslerCodeDefinition(Code);
                    break;
                case 35:
                    cursor = MyApp.db.getKiaCodeDefinition(Code);
                    break;
                case 36:
                    cursor = MyApp.db.getMazdaCodeDefinition(Code);
                    break;
                case 37:
                    cursor = MyApp.db.getMitsubishiCodeDefinition(Code);
                    break;
                case 38:
                case 39:
                case 40:
                case 41:
                    cursor = MyApp.db.getNissanCodeDefinition(Code);
                    break;
                case 42:
                    cursor = MyApp.db.getSubaruCodeDefinition(Code);
                    break;
                case 43:
                case 44:
                    cursor = MyApp.db.getToyotaCodeDefinition(Code);
                    break;
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                    cursor = MyApp.db.getVAGCodeDefinition(Code);
                    break;
                default:
                    cursor = MyApp.db.getFordCodeDefinition(Code);
                    break;
            }
        }
        // A null cursor and an empty one both yield the "not in database" text.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Only the first matching row is used.
                cursor.moveToFirst();
                //check current language
                if (app.getLanguage() == DB.RUSSIAN_LANGUAGE) {
                    code_definition_rus = cursor.getString(cursor.getColumnIndex("code_ru"));
                    code_definition_en = cursor.getString(cursor.getColumnIndex("code_eng"));
                } else {
                    code_definition_en = cursor.getString(cursor.getColumnIndex("code_eng"));
                }
                //check if rus and eng def is exists
                if (code_definition_rus == null && code_definition_en == null) {
                    code_definition = NoData;
                } else {
                    if (app.getLanguage() == DB.RUSSIAN_LANGUAGE) {
                        //rus
                        if (code_definition_en == null) {
                            code_definition = code_definition_rus;
                        } else if (code_definition_rus == null) {
                            code_definition = code_definition_en;
                        } else {
                            // Example: Russian text A and English text B give A, a line break,
                            // then B in parentheses.
                            code_definition = code_definition_rus + "\n(" + code_definition_en + ")";
                        }
                    } else {
                        //eng
                        if (code_definition_en == null) {
                            code_definition = NoData;
                        } else {
                            code_definition = code_definition_en;
                        }
                    }
                }
                // The cursor is closed once its values have been copied into strings; the
                // empty-cursor branch closes it too.
                cursor.close();
            } else {
                cursor.close();
                code_definition = getResources().getString(R.string.no_code_in_base_str);
            }
        } else {
            code_definition = getResources().getString(R.string.no_code_in_base_str);
        }
    }

}
