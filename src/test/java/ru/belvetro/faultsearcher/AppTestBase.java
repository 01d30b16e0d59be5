/*
 * Base for the app's Robolectric tests. Before each test it resets billing, starts a local
 * Elm327Adapter and stores its Wi-Fi address, port and an update period in the default
 * preferences, and after each test it stops the adapter. Subclasses open screens, follow the
 * intents those screens start, press views and wait on the main looper through its helpers. Each
 * helper that changes the UI idles the main looper, so posted work has run before the next
 * assertion.
 */
package ru.belvetro.faultsearcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import elm327.Elm327Adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each test as a user starts the app: the ELM327 stand-in answers on 127.0.0.1 and the
 * Wi-Fi settings point at it; the billing stand-in is unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MyApp app;
    protected Elm327Adapter car;
    protected int port;

    @Before
    public void startCar() throws Exception {
        // The Robolectric application is cast to MyApp, so the test build must use MyApp as the
        // application class or every test fails here.
        app = (MyApp) RuntimeEnvironment.getApplication();
        // Puts billing back in the unpaid state before each test, so a purchase recorded by one
        // test does not carry into the next.
        BillingClient.resetForTest();
        car = new Elm327Adapter();
        // The port returned by start(0) is the one the preferences must carry.
        port = car.start(0);
        // commit() writes synchronously, so the settings exist before any activity in the test
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("connection_type_preference", "1")
                .putString("wifi_address_preference", "127.0.0.1")
                .putString("wifi_port_preference", String.valueOf(port))
                .putString("obd_update_period_preference", "0.1")
                .commit();
    }

    @After
    public void stopCar() {
        // Runs after each test even when it fails, so the next test's adapter starts after this
        // one has stopped.
        car.stop();
    }

    /** MainActivity with its disclaimer already accepted on an earlier start. */
    protected MainActivity startMain() {
        // Written before the activity is built, so the value is in place when setup() runs
        // onCreate.
        app.SaveDisplayDisclaimerVal(0);
        // setup() takes the activity through create, start, resume and visible, so views are laid
        // out and listeners attached when it returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Opens the screen that MainActivity's menu item at position opens. */
    protected <T extends Activity> T openMenuItem(MainActivity main, int position, Class<T> screen) {
        ListView menu = main.findViewById(R.id.main_list);
        // position is 0-based. The item click listener runs as on a tap, and any activity it
        // starts is only recorded by the shadow, not created.
        shadowOf(menu).performItemClick(position);
        return next(main, screen);
    }

    /** Creates the screen that from started last, from the intent it started it with. */
    protected <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so each start can be consumed
        // once, and a second call for the same start gets null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        // Class names are compared so that a wrong target fails here with both names in the
        // message.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the started intent itself, so its extras reach onCreate as they
        // would in the app.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A disabled view fails the test, because a user could not press it.
        assertTrue(view.isEnabled());
        view.performClick();
        idle();
    }

    /** Connects through the connect button with id and waits for the state line. */
    protected void connect(Activity activity, int id) {
        click(activity, id);
        // MyApp.ConnectionEstablished is a static flag, read on each pass of waitFor until it
        // turns true or 20 seconds pass.
        waitFor(() -> MyApp.ConnectionEstablished);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with its clock, until condition holds; the adapter works meanwhile. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is 20000 ms after the first check, and a condition still false by then
        // fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor moves the looper clock 10 ms ahead and runs what is due, so delayed posts
            // fire, and the 5 ms real sleep gives other threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt becomes a test failure, because waitFor declares no checked
                // exception.
                throw new AssertionError(e);
            }
        }
    }

    protected void waitForToast(int stringId) {
        waitForToast(app.getString(stringId));
    }

    protected static void waitForToast(String text) {
        // showedToast matches any toast shown so far in the test, so an earlier toast with the
        // same text also satisfies the wait.
        waitFor(() -> ShadowToast.showedToast(text));
    }

    protected static AlertDialog dialog() {
        // Only the most recent dialog is returned, and dialogMessage() reads that one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    protected static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    protected int brand(String name) {
        // Returns the name's index in R.array.auto_names, the index that spinner selection and
        // saveAutoNameId use; a name not in the array fails with the name as the message.
        int index = Arrays.asList(app.getResources().getStringArray(R.array.auto_names)).indexOf(name);
        assertTrue(name, index >= 0);
        return index;
    }
}
