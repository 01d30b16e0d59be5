/*
 * Drives the one-code screen, the code group screens and the brand list through their buttons as a
 * user would. The tests check which definition table a code is read from for the chosen brand,
 * which language a definition appears in, and what sharing does when unpaid and when paid. Codes
 * are entered with the plus buttons of each position, reading the shown character back until it
 * matches. The position indexes on CodesActivitydb are static, so they are reset before each test,
 * and the brand index lives in MyApp and is read back through getAutoNameId().
 */
package ru.belvetro.faultsearcher;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One code (menu item 2), a group of codes (menu item 3), sharing them, and the brand list. */
public class CodeLookupTest extends AppTestBase {
    /**
     * Plus buttons of the five code positions, letter first, in the same order as CHARS, so index
     * i pairs a button with the character it changes.
     */
    private static final int[] PLUS = {R.id.litera_plus_B, R.id.housend_plus_B, R.id.hundred_plus_B,
            R.id.ten_plus_B, R.id.one_plus_B};
    private static final int[] CHARS = {R.id.litera_char_TV, R.id.housend_char_TV, R.id.hundred_char_TV,
            R.id.ten_char_TV, R.id.one_char_TV};
    /**
     * The same five buttons and characters on the group screen, whose ids end in _packet.
     */
    private static final int[] PLUS_PACKET = {R.id.litera_plus_packet_B, R.id.housend_plus_packet_B,
            R.id.hundred_plus_packet_B, R.id.ten_plus_packet_B, R.id.one_plus_packet_B};
    private static final int[] CHARS_PACKET = {R.id.litera_char_packet_TV, R.id.housend_char_packet_TV,
            R.id.hundred_char_packet_TV, R.id.ten_char_packet_TV, R.id.one_char_packet_TV};
    /**
     * Definitions exactly as the tables hold them; P1101 has one text per brand table, so the
     * table chosen shows in the result.
     */
    private static final String P0300 = "Random/multiple cylinder misfire detected";
    private static final String P1101_FORD = "Ford: Mass air flow sensor out of self-test range";
    private static final String P1101_GM = "GM: Intake air flow system performance";

    @Before
    public void resetCode() {
        // Without this reset, a code dialled in one test would be the starting code of the next;
        // at 0 each position starts at its first value, P for the letter.
        CodesActivitydb.liter_index = CodesActivitydb.housend_index = CodesActivitydb.hundred_index =
                CodesActivitydb.ten_index = CodesActivitydb.one_index = 0;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Presses the plus buttons until the screen shows code. */
    private void dial(Activity a, String code, int[] plus, int[] chars) {
        // Works left to right, pressing the plus button of position i until the shown character
        // equals the code's character at i.
        for (int i = 0; i < 5; i++) {
            for (int n = 0; !text(a, chars[i]).equals(code.substring(i, i + 1)); n++) {
                // 16 presses cover the longest cycle, the hex hundreds digit from 0 to F, so a
                // character a position never shows fails instead of looping forever.
                assertTrue(code, n < 16);
                click(a, plus[i]);
            }
        }
    }

    /** Dials code on the one-code screen, presses Find and returns the definition shown. */
    private String find(Activity codes, String code) {
        dial(codes, code, PLUS, CHARS);
        click(codes, R.id.find_code_button);
        // The code line must show the dialled code, so a dial that landed on another code fails
        // before the definition is compared.
        assertEquals(code, text(codes, R.id.code_text_TV));
        return text(codes, R.id.code_definition_TV);
    }

    private void pick(Activity a, int spinnerId, String brand) {
        ((Spinner) a.findViewById(spinnerId)).setSelection(brand(brand));
        // idle() lets the spinner's selection listener run, and the check below proves it stored
        // the brand index in MyApp.
        idle();
        assertEquals(brand(brand), app.getAutoNameId());
    }

    private String[] array(int id) {
        return app.getResources().getStringArray(id);
    }

    @Test
    public void codeScreenButtonsComposeWrapAndFind() {
        CodesActivitydb codes = openMenuItem(startMain(), 2, CodesActivitydb.class);
        // From P, four presses pass through B, C and U and back to P, so the letter cycle is P, B,
        // C, U with wrap-around.
        for (String letter : new String[] {"B", "C", "U", "P"}) {
            click(codes, R.id.litera_plus_B);
            assertEquals(letter, text(codes, R.id.litera_char_TV));
        }
        // Minus from P wraps back to U.
        click(codes, R.id.litera_minus_B);
        assertEquals("U", text(codes, R.id.litera_char_TV));
        click(codes, R.id.litera_plus_B);
        // The thousands digit has four values: minus from 0 gives 3, and plus from 3 gives 0.
        click(codes, R.id.housend_minus_B);
        assertEquals("3", text(codes, R.id.housend_char_TV));
        click(codes, R.id.housend_plus_B);
        assertEquals("0", text(codes, R.id.housend_char_TV));
        // The hundreds digit is hex: minus from 0 gives F, and plus returns to 0.
        click(codes, R.id.hundred_minus_B);
        assertEquals("F", text(codes, R.id.hundred_char_TV));
        click(codes, R.id.hundred_plus_B);
        assertEquals("0", text(codes, R.id.hundred_char_TV));

        assertEquals(P0300, find(codes, "P0300"));
        assertEquals(array(R.array.P0_fields)[3], text(codes, R.id.code_field_TV));
        // A code absent from the tables shows no_data_str as its definition.
        assertEquals(app.getString(R.string.no_data_str), find(codes, "P0301"));
    }

    @Test
    public void codeScreenPicksTableByCodeAndBrandAndShowsField() {
        MainActivity main = startMain();
        pick(main, R.id.main_auto_names_spinner, "Ford");
        CodesActivitydb codes = openMenuItem(main, 2, CodesActivitydb.class);
        // P0, P2 and P34 (and any X0) codes come from the generic table whatever the brand
        assertEquals(P0300, find(codes, "P0300"));
        assertEquals("Diesel particulate filter efficiency below threshold (bank 1)", find(codes, "P2002"));
        assertEquals(array(R.array.P2_fields)[0], text(codes, R.id.code_field_TV));
        assertEquals("Cylinder deactivation system bank 1", find(codes, "P3400"));
        String noData = app.getString(R.string.no_data_str);
        // A P34 code has no field label, so the field line shows no_data_str.
        assertEquals(noData, text(codes, R.id.code_field_TV));
        // P1101 is manufacturer-specific, so its text comes from the table of the brand picked on
        // the main screen.
        assertEquals(P1101_FORD, find(codes, "P1101"));
        assertEquals(noData, text(codes, R.id.code_field_TV));
        // Picking on the code screen's own spinner changes the table used by the next Find.
        pick(codes, R.id.auto_names_spinner, "Opel");
        assertEquals(P1101_GM, find(codes, "P1101"));
        pick(codes, R.id.auto_names_spinner, "Audi");
        assertTrue(find(codes, "P1101").startsWith("VAG: "));
        // With "Other brand", P1101 and B1001 give the same texts as with the first brand picked
        // in this test.
        pick(codes, R.id.auto_names_spinner, "Other brand");
        assertEquals(P1101_FORD, find(codes, "P1101"));
        assertEquals("Ford: manufacturer-specific body code", find(codes, "B1001"));
        assertEquals(noData, text(codes, R.id.code_field_TV));
        // B0001 is read from the generic table and gets entry 0 of R.array.B0_fields as its field
        // label.
        assertEquals("Driver frontal stage 1 deployment control", find(codes, "B0001"));
        assertEquals(array(R.array.B0_fields)[0], text(codes, R.id.code_field_TV));
        find(codes, "C0035");
        assertEquals(array(R.array.C0_fields)[0], text(codes, R.id.code_field_TV));
        // The field index differs by code: entry 0 for B0001 and C0035, entry 1 for U0100.
        find(codes, "U0100");
        assertEquals(array(R.array.U0_fields)[1], text(codes, R.id.code_field_TV));
    }

    @Test
    public void languageRuleOnBothScreens() {
        // In the Russian pass, P0133 has texts in both languages, P0171 has only an English text
        // and P0172 has only a Russian text.
        String[] codes = {"P0133", "P0171", "P0172"};
        // Under a Russian locale, a code with both texts shows the Russian text, a line break,
        // then the English text in parentheses.
        String both = "Датчик кислорода (банк 1, датчик 1): медленный отклик\n"
                + "(O2 sensor circuit slow response (bank 1 sensor 1))";
        // In the Russian pass each code shows the text it has; in the English pass P0172 has no
        // English text, so the one-code screen shows no_data_str.
        String[] russian = {both, "System too lean (bank 1)", "Слишком богатая смесь (банк 1)"};
        String[] english = {"O2 sensor circuit slow response (bank 1 sensor 1)", "System too lean (bank 1)",
                app.getString(R.string.no_data_str)};
        Locale locale = Locale.getDefault();
        // The locale is changed only around the Russian pass and restored in finally, so a failed
        // assertion cannot leave later code running in Russian.
        try {
            Locale.setDefault(new Locale("ru"));
            // In Russian the group screen's third row also shows the Russian text, so lastInGroup
            // is that same text.
            assertTexts(codes, russian, russian[2]);
        } finally {
            Locale.setDefault(locale);
        }
        // In the default locale the group screen shows no_code_in_base_str where the one-code
        // screen shows no_data_str.
        assertTexts(codes, english, app.getString(R.string.no_code_in_base_str));
    }

    /** Looks codes up on both screens; the group screen shows its own text for "no text". */
    private void assertTexts(String[] codes, String[] texts, String lastInGroup) {
        CodesActivitydb screen = openMenuItem(startMain(), 2, CodesActivitydb.class);
        for (int i = 0; i < codes.length; i++) {
            assertEquals(texts[i], find(screen, codes[i]));
        }
        // The result screen gets the three codes joined by line breaks, the format the packet
        // screen sends.
        ListView list = results("Ford", String.join("\n", codes)).findViewById(R.id.PacketCodesSearchRes_lv);
        assertRow(list, 0, codes[0], texts[0]);
        assertRow(list, 1, codes[1], texts[1]);
        assertRow(list, 2, codes[2], lastInGroup);
    }

    @Test
    public void packetAddsFindsAndClears() {
        MainActivity main = startMain();
        // The brand is picked on the main screen before the packet screen opens, and the result
        // screen later shows that brand.
        pick(main, R.id.main_auto_names_spinner, "Opel");
        CodesCreatePacketActivity packet = openMenuItem(main, 3, CodesCreatePacketActivity.class);
        dial(packet, "P0300", PLUS_PACKET, CHARS_PACKET);
        // Each Add appends the dialled code and a line break to the packet text.
        click(packet, R.id.add_code_button);
        dial(packet, "P1101", PLUS_PACKET, CHARS_PACKET);
        click(packet, R.id.add_code_button);
        assertEquals("P0300\nP1101\n", text(packet, R.id.code_packet_TV));

        // Find starts the result screen with the packet, and next() builds that screen from the
        // intent.
        click(packet, R.id.find_codes_button);
        CodesSearchPacketResActivity res = next(packet, CodesSearchPacketResActivity.class);
        assertEquals("Opel", text(res, R.id.packet_auto_name));
        ListView list = res.findViewById(R.id.PacketCodesSearchRes_lv);
        // There is one row per added code, in the order added, and the manufacturer code is read
        // from the picked brand's table.
        assertEquals(2, list.getAdapter().getCount());
        assertRow(list, 0, "P0300", P0300);
        assertRow(list, 1, "P1101", P1101_GM);

        // The packet screen is still usable after the result screen was built, so Clear is pressed
        // on it directly.
        click(packet, R.id.clear_codes_group_B);
        assertEquals("", text(packet, R.id.code_packet_TV));
        click(packet, R.id.find_codes_button);
        // With an empty packet, Find shows a dialog instead of starting the result screen, and the
        // null check below confirms no screen was started.
        assertEquals(app.getString(R.string.no_codes_in_packet_message), dialogMessage());
        assertNull(shadowOf(packet).getNextStartedActivity());
    }

    private static void assertRow(ListView list, int row, String code, String definition) {
        // Each row is a Map whose "code_text" and "code_def" keys hold the code and its
        // definition.
        Map<?, ?> item = (Map<?, ?>) list.getAdapter().getItem(row);
        assertEquals(code, item.get("code_text"));
        assertEquals(definition, item.get("code_def"));
    }

    /** The result screen as the packet screen starts it, for codes, with brand saved beforehand. */
    private CodesSearchPacketResActivity results(String brand, String codes) {
        // Only the codes travel in this intent, so the brand index is stored in MyApp first, where
        // the result screen reads it.
        app.saveAutoNameId(brand(brand));
        // CodesPacket is the extra key that carries the codes, separated by line breaks.
        Intent intent = new Intent(app, CodesSearchPacketResActivity.class).putExtra("CodesPacket", codes);
        return Robolectric.buildActivity(CodesSearchPacketResActivity.class, intent).setup().get();
    }

    @Test
    public void packetResultsPickTableByCodeAndBrand() {
        // MainActivity is set up first, as when a user reaches the group screens from it.
        startMain();
        // Six codes cover each table rule in one list: two manufacturer codes with "Other brand",
        // the generic P2 and P34 codes, a generic U0 code and a code that no table has.
        ListView list = results("Other brand", "P1101\nB1001\nP2002\nP3400\nU0100\nP1234")
                .findViewById(R.id.PacketCodesSearchRes_lv);
        assertRow(list, 0, "P1101", P1101_FORD);
        assertRow(list, 1, "B1001", "Ford: manufacturer-specific body code");
        assertRow(list, 2, "P2002", "Diesel particulate filter efficiency below threshold (bank 1)");
        assertRow(list, 3, "P3400", "Cylinder deactivation system bank 1");
        assertRow(list, 4, "U0100", "Lost communication with ECM/PCM \"A\"");
        // A code missing from every table shows no_code_in_base_str on this screen.
        assertRow(list, 5, "P1234", app.getString(R.string.no_code_in_base_str));
    }

    @Test
    public void unpaidShareShowsPurchaseDialogOnly() {
        CodesActivitydb codes = openMenuItem(startMain(), 2, CodesActivitydb.class);
        // Unpaid, the share button shows the purchase dialog and starts no activity, on the
        // one-code screen and on the group result screen alike.
        click(codes, R.id.share_code_definition_ib);
        assertEquals(app.getString(R.string.purchase_need_message), dialogMessage());
        assertNull(shadowOf(codes).getNextStartedActivity());
        CodesSearchPacketResActivity res = results("Ford", "P0300");
        click(res, R.id.share_codes_packet_definition_ib);
        assertEquals(app.getString(R.string.purchase_need_message), dialogMessage());
        assertNull(shadowOf(res).getNextStartedActivity());
    }

    private static String shared(Activity from) {
        // Sharing starts a chooser whose EXTRA_INTENT is an ACTION_SEND intent, and the shared
        // text is that inner intent's EXTRA_TEXT.
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void paidShareSendsBrandCodesAndTexts() {
        // The no_ads_inapp purchase is recorded before MainActivity starts, and the app reads it
        // as paid, shown by no_ads being 1.
        BillingClient.recordPurchaseForTest("no_ads_inapp");
        MainActivity main = startMain();
        assertEquals(1, app.no_ads);
        pick(main, R.id.main_auto_names_spinner, "Ford");
        CodesActivitydb codes = openMenuItem(main, 2, CodesActivitydb.class);
        find(codes, "P1101");
        click(codes, R.id.share_code_definition_ib);
        // The one-code share text is the brand, a full stop, the code, a colon and the definition.
        assertEquals("Ford. P1101: " + P1101_FORD, shared(codes));

        // The packet screen opens from the same main screen, so the brand picked above still
        // applies.
        CodesCreatePacketActivity packet = openMenuItem(main, 3, CodesCreatePacketActivity.class);
        dial(packet, "P0300", PLUS_PACKET, CHARS_PACKET);
        click(packet, R.id.add_code_button);
        click(packet, R.id.find_codes_button);
        CodesSearchPacketResActivity res = next(packet, CodesSearchPacketResActivity.class);
        click(res, R.id.share_codes_packet_definition_ib);
        // The group share text is the brand and a blank line, then each "code: definition"
        // followed by a blank line.
        assertEquals("Ford\n\nP0300: " + P0300 + "\n\n", shared(res));
    }

    @Test
    public void brandListOpensCodeScreenWithTappedBrand() {
        // Another brand is saved first, so the code screen showing the tapped brand proves that
        // the tap chose it, not the saved value.
        app.saveAutoNameId(brand("Ford"));
        startMain();
        Auto_Names_Activity brands = Robolectric.buildActivity(Auto_Names_Activity.class).setup().get();
        ListView list = brands.findViewById(R.id.auto_names_list);
        String[] names = array(R.array.auto_names);
        // The list shows every entry of R.array.auto_names, in the array's order.
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], list.getAdapter().getItem(i));
        }
        // The brand's array index serves as the row position, because the list matches the array.
        shadowOf(list).performItemClick(brand("Opel"));
        CodesActivitydb codes = next(brands, CodesActivitydb.class);
        assertEquals(brand("Opel"), ((Spinner) codes.findViewById(R.id.auto_names_spinner)).getSelectedItemPosition());
        // The tap also stores the brand in MyApp, and Find then reads the tapped brand's table.
        assertEquals(brand("Opel"), app.getAutoNameId());
        assertEquals(P1101_GM, find(codes, "P1101"));
    }
}
