/*
 * Covers the first launch of the main screen: the disclaimer dialog, the menu, the connection
 * state, the saved brand spinner and the open code database. It also covers the no-ads purchase
 * through the billing client. Purchases are recorded on BillingClient before the click or the
 * start, and the tests read the result from app.no_ads, the button height and the acknowledgement
 * toast.
 */
package ru.belvetro.faultsearcher;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 1, the start, and job 12, removing the ads.
 */
public class MainActivityTest extends AppTestBase {

    @Test
    public void disclaimerOkIsStoredAndCancelCloses() {
        // On a fresh install no disclaimer flag is stored, so setup shows the disclaimer dialog.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.startup_disclaimer_str), dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(first.isFinishing());

        // A second launch shows the dialog again. Pressing OK stores 0; reading with default 1
        // proves that the value was actually written.
        Robolectric.buildActivity(MainActivity.class).setup();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getInt("display_disclaimer_value", 1));
    }

    @Test
    public void startShowsMenuStateAndSavedBrandWithTheDatabaseOpen() {
        // brand gives the spinner position for a brand name, and that position is what is stored
        // as the brand id.
        app.saveAutoNameId(brand("Ford"));
        MainActivity main = startMain();

        ListView menu = main.findViewById(R.id.main_list);
        assertEquals(7, menu.getAdapter().getCount());
        Map<?, ?> last = (Map<?, ?>) menu.getAdapter().getItem(6);
        assertEquals("About", last.get("text"));
        assertEquals(R.mipmap.question, last.get("image"));
        TextView state = main.findViewById(R.id.elm327_connection_state);
        assertEquals(app.getString(R.string.obd_connection_state_off), state.getText().toString());
        assertEquals(app.getColor(R.color.colorConnectionOff), state.getCurrentTextColor());

        Spinner brands = main.findViewById(R.id.main_auto_names_spinner);
        // The spinner restores the saved brand. A new selection is saved only once the looper has
        // idled.
        assertEquals(brand("Ford"), brands.getSelectedItemPosition());
        brands.setSelection(brand("BMW"));
        idle();
        assertEquals(brand("BMW"), app.getAutoNameId());

        // One row for P0300 shows that the code database is open and filled when the screen
        // starts.
        assertEquals(1, MyApp.db.getGenericCodeDefinition("P0300").getCount());
    }

    @Test
    public void noAdsButtonBuysOnlyWhenTheStoreHasAPurchase() {
        MainActivity main = startMain();
        // With no purchase recorded, the click buys nothing: no_ads stays 0 and the button keeps a
        // non-zero height.
        click(main, R.id.no_ads_B);
        assertEquals(0, app.no_ads);
        assertTrue(main.findViewById(R.id.no_ads_B).getLayoutParams().height != 0);

        BillingClient.recordPurchaseForTest("no_ads_inapp");
        click(main, R.id.no_ads_B);
        assertEquals(1, app.no_ads);
        // A height of 0 is how the button is hidden once the ads are removed.
        assertEquals(0, main.findViewById(R.id.no_ads_B).getLayoutParams().height);
        waitForToast(R.string.purchase_ack_ok);
    }

    @Test
    public void startUpCheckFindsAnEarlierPurchase() {
        // A purchase that exists before launch is found by the start-up check, with no click
        // needed.
        BillingClient.recordPurchaseForTest("no_ads_inapp");
        startMain();
        assertEquals(1, app.no_ads);
        waitForToast(R.string.purchase_ack_ok);
    }
}
