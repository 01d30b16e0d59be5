/*
 * Robolectric tests of the trouble codes screen. Each test sets what the car reports, opens the
 * screen from menu item 0 through openConnected, then clicks its buttons and checks the list rows,
 * toasts, dialogs, the shown VIN or the started intents. rows() turns the list adapter's map items
 * into strings and also waits for a read to finish. Purchases go through the static hook of the
 * stub BillingClient, so a recorded purchase is visible to a screen opened after it.
 */
package ru.belvetro.faultsearcher;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3 and 4, reading and clearing the trouble codes, and job 13 on this screen.
 */
public class TroubleCodesTest extends AppTestBase {

    /** The trouble codes screen, opened from the menu and connected with its own button. */
    private TroubleCodesELM327Activity openConnected() {
        TroubleCodesELM327Activity codes = openMenuItem(startMain(), 0, TroubleCodesELM327Activity.class);
        // Reading starts disabled, so the later read clicks depend on the connect step.
        assertFalse(codes.findViewById(R.id.read_codes_elm327_B).isEnabled());
        connect(codes, R.id.connect_elm327_bluetooth_codes_page_B);
        return codes;
    }

    /** Each row as "code|text|type". */
    private static List<String> rows(TroubleCodesELM327Activity codes) {
        ListView list = codes.findViewById(R.id.Elm327CodesSearchRes_lv);
        // The list has no adapter until a read has filled it, so callers also use rows() to wait
        // for a read.
        waitFor(() -> list.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is a map keyed by code_text, code_def and code_type.
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            rows.add(row.get("code_text") + "|" + row.get("code_def") + "|" + row.get("code_type"));
        }
        return rows;
    }

    private String text(String code) {
        // The expected text comes from the app's database rather than being written out;
        // moveToFirst assumes the code is in the table.
        android.database.Cursor c = MyApp.db.getGenericCodeDefinition(code);
        c.moveToFirst();
        return c.getString(c.getColumnIndex("code_eng"));
    }

    @Test
    public void readShowsEachKindOfCodeWithItsTextAndTheVin() {
        // Five rows are expected: the three confirmed codes, the pending one, then one permanent
        // row.
        car.setConfirmedCodes("P0300", "P1101", "B1001").setPendingCodes("P0420")
                .setVin("WVWZZZ1JZXW000001");
        app.saveAutoNameId(brand("Ford"));
        TroubleCodesELM327Activity codes = openConnected();
        click(codes, R.id.read_codes_elm327_B);

        List<String> rows = rows(codes);
        String confirmed = app.getString(R.string.confirmed_dtc_type_text);
        assertEquals(5, rows.size());
        assertEquals("P0300|" + text("P0300") + "|" + confirmed, rows.get(0));
        // P1101 and B1001 get no generic text and instead start with the brand saved just before.
        assertTrue(rows.get(1), rows.get(1).startsWith("P1101|Ford: "));
        assertTrue(rows.get(2), rows.get(2).startsWith("B1001|Ford: "));
        assertEquals("P0420|" + text("P0420") + "|" + app.getString(R.string.pending_dtc_type_text), rows.get(3));
        // No permanent codes are set, so that row holds the no-data text with an empty definition,
        // hence the "||".
        assertEquals(app.getString(R.string.text_dtc_no_data) + "||" + app.getString(R.string.permanent_dtc_type_text),
                rows.get(4));
        waitFor(() -> "WVWZZZ1JZXW000001".equals(
                ((TextView) codes.findViewById(R.id.elm327_vin_value)).getText().toString()));
        idle();
        // A positive height shows the list was laid out with its rows.
        assertTrue(codes.findViewById(R.id.Elm327CodesSearchRes_lv).getHeight() > 0);
    }

    @Test
    public void readErrorsGiveTheirToasts() {
        TroubleCodesELM327Activity codes = openConnected();
        // Protocol and auto-search change after the connection, so the read fails and gives two
        // toasts in turn.
        car.setProtocol('9').setAutoSearch(false);
        click(codes, R.id.read_codes_elm327_B);
        waitForToast(app.getString(R.string.text_obd_command_failure) + " UTC");
        waitForToast(R.string.connection_error);
    }

    private void clear(TroubleCodesELM327Activity codes) {
        // Resetting the toasts lets waitForToast see only this clear's own toast.
        ShadowToast.reset();
        click(codes, R.id.erase_codes_elm327_B);
        assertEquals(app.getString(R.string.clear_errors_elm327_message), dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(R.string.clear_dtc_ok);
    }

    private boolean rateDialogShown() {
        return app.getString(R.string.Rate_message).equals(dialogMessage()) && dialog().isShowing();
    }

    @Test
    public void clearsAreCountedTheRateDialogEndsAndThreeAreFree() {
        car.setConfirmedCodes("P0300");
        TroubleCodesELM327Activity codes = openConnected();
        clear(codes);
        assertEquals(1, app.getDTCclearCount());
        assertTrue(rateDialogShown());
        // Neutral leaves the rate dialog to come back on the next clear.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();

        clear(codes);
        assertTrue(rateDialogShown());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // After Negative the value is 0, and the third clear shows no rate dialog.
        assertEquals(0, app.getDisplayRateWindowVal());

        clear(codes);
        assertFalse(rateDialogShown());
        assertEquals(3, app.getDTCclearCount());

        // The count has reached 3, so a fourth clear asks for the purchase instead of confirming.
        click(codes, R.id.erase_codes_elm327_B);
        assertEquals(app.getString(R.string.purchase_need_for_clear_dtc_message), dialogMessage());
    }

    @Test
    public void shareNeedsThePurchase() {
        car.setConfirmedCodes("P0300").setVin("WVWZZZ1JZXW000001");
        TroubleCodesELM327Activity codes = openConnected();
        click(codes, R.id.share_elm327_codes_ib);
        assertEquals(app.getString(R.string.purchase_need_message), dialogMessage());
        assertNull(shadowOf(codes).getNextStartedActivity());

        BillingClient.recordPurchaseForTest("no_ads_inapp");
        // The screen is opened again so that it starts after the purchase was recorded.
        codes = openConnected();
        click(codes, R.id.read_codes_elm327_B);
        // The codes are read first, so the shared text has them; rows() waits for that read.
        rows(codes);
        click(codes, R.id.share_elm327_codes_ib);
        Intent chooser = shadowOf(codes).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is the current car name, a blank line, then each code with its text followed by
        // a blank line.
        assertEquals(app.Cur_Auto + "\n\nP0300: " + text("P0300") + "\n\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
