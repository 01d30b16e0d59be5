/*
 * Runs OBD commands against fixed adapter replies held in memory, so decoding and error detection
 * are tested without any device or Android runtime. Each reply ends with the '>' prompt, as an
 * ELM327 sends it. The reply bytes feed the command's input stream, and the command writes its
 * request into a byte buffer that the tests ignore. Results are read with getFormattedResult, or
 * the test expects the matching exception to be thrown from run.
 */
package ru.belvetro.faultsearcher;

import com.github.telrilor.obd.commands.ObdCommand;
import com.github.telrilor.obd.commands.control.PendingTroubleCodesCommand;
import com.github.telrilor.obd.commands.control.PermanentTroubleCodesCommand;
import com.github.telrilor.obd.commands.control.TroubleCodesCommand;
import com.github.telrilor.obd.commands.control.VinCommand;
import com.github.telrilor.obd.commands.protocol.ObdRawCommand;
import com.github.telrilor.obd.exceptions.BusInitException;
import com.github.telrilor.obd.exceptions.MisunderstoodCommandException;
import com.github.telrilor.obd.exceptions.NoDataException;
import com.github.telrilor.obd.exceptions.UnableToConnectException;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import ru.belvetro.faultsearcher.config.ObdConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * The replies of an adapter, as bytes, through the commands' run().
 */
public class ObdCommandsTest {

    /**
     * Returns the same command so that a test can call getFormattedResult on it directly.
     */
    private static <T extends ObdCommand> T run(T command, String reply) throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        command.run(new ByteArrayInputStream(reply.getBytes()), sent);
        return command;
    }

    /**
     * Each trouble code is two bytes. The top two bits of the first byte choose P, C, B or U, and
     * the remaining bits give the digits, so 01 33 is P0133 and 40 35 is C0035. Zero byte pairs in
     * the replies come out as P0000 entries.
     */
    @Test
    public void troubleCodesDecodeEveryReplyFormat() throws Exception {
        // CAN, one frame: mode, count, codes
        assertEquals("P0133\nC0035\n", run(new TroubleCodesCommand(), "43 02 01 33 40 35\r\n\r\n>").getFormattedResult());
        // CAN, several frames, with CR LF line ends (ATL1)
        assertEquals("P0133\nC0035\nB1001\nU0100\nP0000\n", run(new TroubleCodesCommand(),
                "00A\r\n0: 43 04 01 33 40 35\r\n1: 90 01 C1 00 00 00 00\r\n\r\n>").getFormattedResult());
        // ISO 9141 / KWP: three codes a line, no count
        assertEquals("P0133\nP0244\nP0000\nP0300\nP0000\nP0000\n", run(new TroubleCodesCommand(),
                "43 01 33 02 44 00 00\r43 03 00 00 00 00 00\r\r>").getFormattedResult());
        // no codes gives the empty result that the screen shows as "no data"
        assertEquals("", run(new TroubleCodesCommand(), "43 00\r\r>").getFormattedResult());
        // Pending codes use reply mode 47 and the same code layout, here one code, P0420.
        assertEquals("P0420\n", run(new PendingTroubleCodesCommand(), "47 01 04 20\r\r>").getFormattedResult());
    }

    @Test
    public void permanentCodesDecodeEveryReplyFormat() throws Exception {
        // Permanent codes use reply mode 4A with a count byte, just as the CAN trouble-code reply
        // does.
        assertEquals("P0133\nP0244\n", run(new PermanentTroubleCodesCommand(), "4A 02 01 33 02 44\r\n\r\n>").getFormattedResult());
        // A multi-frame CAN reply: the first line gives the byte count, and the "0:" and "1:"
        // prefixes number the frames. The zero bytes that follow are decoded as P0000 entries.
        assertEquals("P0133\nP0244\nP0300\nP0000\nP0000\n", run(new PermanentTroubleCodesCommand(),
                "008\r\n0: 4A 03 01 33 02 44\r\n1: 03 00 00 00 00 00 00\r\n\r\n>").getFormattedResult());
        // The ISO/KWP layout has no count byte, so 01 33, 02 44 and 00 00 give three codes.
        assertEquals("P0133\nP0244\nP0000\n", run(new PermanentTroubleCodesCommand(),
                "4A 01 33 02 44 00 00\r\r>").getFormattedResult());
        // A count of zero gives an empty result.
        assertEquals("", run(new PermanentTroubleCodesCommand(), "4A 00\r\r>").getFormattedResult());
    }

    @Test
    public void vinAndLiveValuesDecode() throws Exception {
        // After 49 02 01, the bytes are the VIN's ASCII characters, read across all three frames;
        // 57 56 57 gives "WVW".
        assertEquals("WVWZZZ1JZXW000001", run(new VinCommand(),
                "014\r\n0: 49 02 01 57 56 57\r\n1: 5A 5A 5A 31 4A 5A 58\r\n2: 57 30 30 30 30 30 31\r\n\r\n>").getFormattedResult());
        // The tests rely on the order RPM, speed, coolant temperature in this list.
        ArrayList<ObdCommand> live = ObdConfig.getCommands();
        // RPM is (A*256+B)/4. Here 0x1AF8 = 6904, and 6904/4 gives 1726.
        assertEquals("1726 RPM", run(live.get(0), "41 0C 1A F8\r\r>").getFormattedResult());
        // Speed is the single byte in km/h, and 0x39 is 57.
        assertEquals("57 km/h", run(live.get(1), "41 0D 39\r\r>").getFormattedResult());
        // Coolant temperature is A-40 in degrees Celsius, so 0x82 = 130 gives 90.
        assertEquals("90 \u00B0C", run(live.get(2), "41 05 82\r\r>").getFormattedResult());
    }

    @Test
    public void adapterErrorRepliesRaiseTheirExceptions() {
        // Each adapter error text maps to its own exception type. The "SEARCHING..." line before
        // NO DATA does not hide that error.
        assertThrows(UnableToConnectException.class, () -> run(new ObdRawCommand("0100"), "UNABLE TO CONNECT\r\r>"));
        assertThrows(BusInitException.class, () -> run(new ObdRawCommand("0100"), "BUS INIT: ...ERROR\r\r>"));
        assertThrows(NoDataException.class, () -> run(new TroubleCodesCommand(), "SEARCHING...\rNO DATA\r\r>"));
        assertThrows(MisunderstoodCommandException.class, () -> run(new ObdRawCommand("ATXX"), "?\r\r>"));
    }
}
