/*
 * Shows live OBD readings. Start binds ObdGatewayService, and the connection callback stores the
 * service, passes it this activity and starts it. A Handler loop queues every enabled command from
 * ObdConfig whenever the service queue is empty, then reposts itself after the period set in
 * settings. stateUpdate takes each finished job and either updates the value TextView tagged with
 * the command's id or adds a new row. Stop removes the loop and unbinds. With ads on, a session
 * ends on the first result after the third queued round and shows a purchase prompt, and an
 * interstitial shows on destroy if it has loaded.
 */
package ru.belvetro.faultsearcher;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.telrilor.obd.commands.ObdCommand;
import com.github.telrilor.obd.enums.AvailableCommandNames;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;

import ru.belvetro.faultsearcher.config.ObdConfig;

public class LiveDataELM327Activity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Read by queueCommands, doBindService, doUnbindService and onDestroy; cleared by
     * doUnbindService and onServiceDisconnected.
     */
    private boolean isServiceBound;
    /**
     * Null until onServiceConnected runs; the Runnable, the menu and doUnbindService check for
     * null before using it.
     */
    private AbstractGatewayService service;
    private static final int SETTINGS = Menu.FIRST;
    /**
     * Rounds queued since the last Start: reset in onClick, raised by mQueueCommands and compared
     * with 3 in stateUpdate.
     */
    private int count;
    private final static String TAG = LiveDataELM327Activity.class.getName();
    private LinearLayout LiveDataLayout;
    private LinearLayout LiveDataTable;
    /**
     * Applied as padding in pixels on all four sides of each row.
     */
    private static final int TABLE_ROW_MARGIN = 16;
    /**
     * Created during construction on the activity's thread, so mQueueCommands runs on that thread.
     */
    private final Handler mHandler = new Handler();

    private boolean preRequisites = true;
    ImageButton back_from_elm327_live_data_ib;
    ImageButton settings_elm327_live_data_ib;
    Button start_live_data_B;
    Button stop_live_data_B;
    SharedPreferences sharedPref;
    private AdView mAdView;
    AdRequest adRequest;
    private InterstitialAd mOnDestroyInterstitialAd;
    MyApp app;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_data_elm327);

        app = ((MyApp) getApplicationContext());
        count = 0;

        if (app.no_ads==0) {
            mAdView = (AdView) findViewById(R.id.adViewLiveDataElm327);
            adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            mOnDestroyInterstitialAd = new InterstitialAd(this);
            mOnDestroyInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            // Loaded up front so onDestroy can show it if loading has finished by then.
            mOnDestroyInterstitialAd.loadAd(new AdRequest.Builder().build());

        } else {
            mAdView = (AdView) findViewById(R.id.adViewLiveDataElm327);
            mAdView.requestLayout();
            mAdView.getLayoutParams().height = 0;
        }

        LiveDataLayout = (LinearLayout) findViewById(R.id.live_data_view);
        LiveDataTable = (LinearLayout) findViewById(R.id.live_data_table);

        start_live_data_B = (Button) findViewById(R.id.start_live_data_B);
        start_live_data_B.setOnClickListener(this);
        start_live_data_B.setEnabled(true);

        stop_live_data_B = (Button) findViewById(R.id.stop_live_data_B);
        stop_live_data_B.setOnClickListener(this);
        // Start and Stop are never enabled together; onClick and stateUpdate always flip them as a
        // pair.
        stop_live_data_B.setEnabled(false);

        back_from_elm327_live_data_ib = (ImageButton)findViewById(R.id.back_from_elm327_live_data_ib);
        back_from_elm327_live_data_ib.setOnClickListener(this);

        settings_elm327_live_data_ib = (ImageButton)findViewById(R.id.settings_elm327_live_data_ib);
        settings_elm327_live_data_ib.setOnClickListener(this);

        // Holds the per-command enable flags read by queueCommands and the update period read by
        // the Runnable.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Keeps the screen on while this activity is in the foreground.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_from_elm327_live_data_ib:
                finish();
                break;
            case R.id.settings_elm327_live_data_ib:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.start_live_data_B:
                // Reset before starting, so the three-round limit counts afresh for each session.
                count=0;
                startLiveData();
                start_live_data_B.setEnabled(false);
                stop_live_data_B.setEnabled(true);
                break;
            case R.id.stop_live_data_B:
                stopLiveData();
                start_live_data_B.setEnabled(true);
                stop_live_data_B.setEnabled(false);
                break;
            default:
                break;
        }
    }


    /**
     * Linear scan mapping a command's display name to its AvailableCommandNames constant name;
     * with no match the input is returned unchanged, so unknown commands still get a usable tag.
     */
    public static String LookUpCommand(String txt) {
        for (AvailableCommandNames item : AvailableCommandNames.values()) {
            if (item.getValue().equals(txt))
                return item.name();
        }
        return txt;
    }

    public void stateUpdate(final ObdCommandJob job) {
        final String cmdName = job.getCommand().getName();
        String cmdResult = "";
        final String cmdID = LookUpCommand(cmdName);

        // EXECUTION_ERROR shows the raw result, NOT_SUPPORTED shows an empty value, and every
        // other state shows the formatted result.
        if (job.getState().equals(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR)) {
            cmdResult = job.getCommand().getResult();
        } else if (job.getState().equals(ObdCommandJob.ObdCommandJobState.NOT_SUPPORTED)) {
            cmdResult = "";
        } else {
            cmdResult = job.getCommand().getFormattedResult();
        }

        // The tag decides update or insert: a command's first result adds a row tagged with cmdID,
        // and later results only replace that row's text.
        if(LiveDataLayout.findViewWithTag(cmdID) != null) {
            TextView existingTV = (TextView) LiveDataLayout.findViewWithTag(cmdID);
            existingTV.setText(cmdResult);
        }
        else addTableRow(cmdID, cmdName, cmdResult);
        // For example, after Start count is 0; each drained-queue pass adds 1, and the first
        // result arriving once count is 3 stops the session and shows the prompt. When no_ads is
        // nonzero there is no limit.
        if (count==3 && app.no_ads==0) {
            stopLiveData();
            start_live_data_B.setEnabled(true);
            stop_live_data_B.setEnabled(false);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.purchase_need_message)
                    .setMessage(R.string.purchase_need_for_live_data_message)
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
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "Entered onStart...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isServiceBound) {
            doUnbindService();
        }
        // Removes the pending loop so the Runnable stops rescheduling itself after the activity is
        // gone.
        mHandler.removeCallbacks(mQueueCommands);
        if (app.no_ads==0) {
            if (mOnDestroyInterstitialAd.isLoaded()) {
                mOnDestroyInterstitialAd.show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "Pausing..");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Resuming..");
    }

    private void updateConfig() {
        Intent configIntent = new Intent(this, SettingsActivity.class);
        startActivity(configIntent);
    }

    private final Runnable mQueueCommands = new Runnable() {
        public void run() {
            // A round is queued only after the previous one has drained, so rounds don't overlap;
            // passes before the service connects only reschedule.
            if (service != null && service.isRunning() && service.queueEmpty()) {
                queueCommands();
                count++;
            }
            // run again in period defined in preferences
            mHandler.postDelayed(mQueueCommands, SettingsActivity.getObdUpdatePeriod(sharedPref));
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, SETTINGS, 0, getString(R.string.title_pref_settings));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case SETTINGS:
                updateConfig();
                return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem updateItem =  menu.findItem(SETTINGS);
        // The settings menu item is disabled while the service is running.
        if (service != null && service.isRunning()) {
            updateItem.setEnabled(false);
        } else {
            updateItem.setEnabled(true);
        }
        return true;
    }

    private void startLiveData() {
        Log.d(TAG, "Starting live data..");
        // Clears rows from the previous session so the tag lookup in stateUpdate starts empty.
        LiveDataTable.removeAllViews();
        doBindService();

        // start command execution
        mHandler.post(mQueueCommands);
    }

    private void stopLiveData() {
        Log.d(TAG, "Stopping live data..");
        // The loop is removed before unbinding so no round is queued against a service being
        // stopped.
        mHandler.removeCallbacks(mQueueCommands);
        doUnbindService();
    }

    private ServiceConnection serviceConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(TAG, className.toString() + " service is bound");
            isServiceBound = true;
            service = ((AbstractGatewayService.AbstractGatewayServiceBinder) binder).getService();
            service.setContext(LiveDataELM327Activity.this);
            Log.d(TAG, "Starting live data");
            try {
                // If startService throws IOException, the activity unbinds again, which clears
                // isServiceBound so Start can retry.
                service.startService();
            } catch (IOException ioe) {
                Log.e(TAG, "Failure Starting live data");
                doUnbindService();
            }
        }

        // Called when the connection is lost, not on unbindService; service keeps its last
        // reference.
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, className.toString() + " service is unbound");
            isServiceBound = false;
        }
    };


    private void addTableRow(String id, String key, String val) {
        LinearLayout tbrow = new LinearLayout(this);
        tbrow.setOrientation(LinearLayout.VERTICAL);

        ViewGroup.LayoutParams L = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView name = new TextView(this);
        // The label comes from a string resource named exactly like the command name; if no such
        // resource exists, getIdentifier returns 0 and getString throws.
        name.setText(getString(getResources().getIdentifier(key, "string", "ru.belvetro.faultsearcher")) + ": ");
        name.setLayoutParams(L);

        tbrow.addView(name);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT;

        TextView value = new TextView(this);
        value.setText(val);
        // stateUpdate later finds this view by this tag to update the value in place.
        value.setTag(id);
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        value.setTypeface(null, Typeface.BOLD);

        tbrow.addView(value, lp);

        tbrow.setPadding(TABLE_ROW_MARGIN, TABLE_ROW_MARGIN, TABLE_ROW_MARGIN, TABLE_ROW_MARGIN);
        tbrow.setBackgroundResource(R.drawable.ic_border);
        // добавление в лайоут
        LiveDataTable.addView(tbrow);
    }

    /**
     * Send a job to be executed by the service.
     */
    private void queueCommands() {
        if (isServiceBound) {
            for (ObdCommand Command : ObdConfig.getCommands()) {
                // Preferences are keyed by command name, and a missing key counts as enabled.
                if (sharedPref.getBoolean(Command.getName(), true))
                    service.queueJob(new ObdCommandJob(Command));
            }
        }
    }

    private void doBindService() {
        // Skips binding once bound. isServiceBound is set as soon as the bind is asked for, so a
        // stop before onServiceConnected still unbinds.
        if (!isServiceBound) {
            Log.d(TAG, "Binding OBD service..");
            // bindService returns false if binding could not be requested, which leaves the flag
            // cleared.
            isServiceBound = bindService(new Intent(this, ObdGatewayService.class), serviceConn, Context.BIND_AUTO_CREATE);
        }
    }

    private void doUnbindService() {
        if (isServiceBound) {
            // A running service is stopped before unbinding so it doesn't keep polling without a
            // client.
            if (service != null && service.isRunning())
                service.stopService();

            Log.d(TAG, "Unbinding OBD service..");
            unbindService(serviceConn);
            isServiceBound = false;
        }
    }

}
