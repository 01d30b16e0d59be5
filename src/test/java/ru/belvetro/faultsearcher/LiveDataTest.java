/*
 * Tests the live-data screen: it refuses to open without a connection, polls the checked commands
 * through the gateway service, stops cleanly and shows the purchase dialog for unpaid use.
 * openConnected connects on the main screen, creates the service and registers its binder with the
 * shadow application, so that the activity's bindService receives that same instance. The service
 * field lets the tests check isRunning directly.
 */
package ru.belvetro.faultsearcher;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: live data through the gateway service.
 */
public class LiveDataTest extends AppTestBase {

    /**
     * Set only by openConnected. The tests that read it must open the screen through that helper.
     */
    private ObdGatewayService service;

    /** The live-data screen, opened from the menu of a connected MainActivity. */
    private LiveDataELM327Activity openConnected() {
        // The connection has to exist before the menu item is opened, or the screen shows the
        // "connection needed" dialog instead.
        MainActivity main = startMain();
        connect(main, R.id.connect_elm327_bluetooth_B);
        // The host's part: Android hands the service's binder to whoever binds it.
        service = Robolectric.setupService(ObdGatewayService.class);
        // The intent must match the one the activity binds with, or the shadow has no binder to
        // hand back.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, ObdGatewayService.class),
                new ComponentName(app, ObdGatewayService.class), service.onBind(null));
        // Menu item 1 is the live-data screen.
        return openMenuItem(main, 1, LiveDataELM327Activity.class);
    }

    /**
     * Each live row is tagged with the command's name. A null return means the command has no row,
     * for example SPEED when vehicle speed is unchecked.
     */
    private static String value(LiveDataELM327Activity live, String tag) {
        View view = live.findViewById(R.id.live_data_view).findViewWithTag(tag);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    @Test
    public void liveDataNeedsAConnection() {
        MainActivity main = startMain();
        // Clicking item 1 without a connection must show the dialog and start no activity.
        shadowOf((android.widget.ListView) main.findViewById(R.id.main_list)).performItemClick(1);
        assertEquals(app.getString(R.string.connection_need_message), dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void startPollsTheCheckedCommandsEachPeriodUntilStop() {
        // Unchecking vehicle_speed leaves RPM and coolant temperature as the only polled commands,
        // which is why the table ends with two rows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("vehicle_speed", false).commit();
        car.setRpm(1726).setCoolantTemperature(90);
        LiveDataELM327Activity live = openConnected();
        click(live, R.id.start_live_data_B);
        // The first poll may fill one row before the other, so the wait covers both values.
        waitFor(() -> "1726 RPM".equals(value(live, "ENGINE_RPM")) && value(live, "ENGINE_COOLANT_TEMP") != null);
        assertEquals("90 \u00B0C", value(live, "ENGINE_COOLANT_TEMP"));
        assertNull(value(live, "SPEED"));
        assertEquals(2, ((LinearLayout) live.findViewById(R.id.live_data_table)).getChildCount());

        // The new RPM showing up proves that polling repeats each period rather than running once.
        car.setRpm(800);
        waitFor(() -> "800 RPM".equals(value(live, "ENGINE_RPM")));
        click(live, R.id.stop_live_data_B);
        assertFalse(service.isRunning());
        // Polling ends with the stop: nothing is left scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertTrue(live.findViewById(R.id.start_live_data_B).isEnabled());

        // Menu.FIRST is the settings item of the live-data menu.
        shadowOf(live).clickMenuItem(Menu.FIRST);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(live).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unpaidLiveDataStopsAtTheThirdBatchWithThePurchaseDialog() {
        // No purchase is recorded here, so the service stops by itself after the third batch. The
        // test waits for that and then checks for the dialog.
        LiveDataELM327Activity live = openConnected();
        click(live, R.id.start_live_data_B);
        waitFor(() -> !service.isRunning());
        assertEquals(app.getString(R.string.purchase_need_for_live_data_message), dialogMessage());
        // After the forced stop, the start button is enabled again, just as after a manual stop.
        assertTrue(live.findViewById(R.id.start_live_data_B).isEnabled());
    }
}
