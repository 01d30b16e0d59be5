package com.github.telrilor.obd.commands.control;

import com.github.telrilor.obd.commands.ObdCommand;
import com.github.telrilor.obd.enums.AvailableCommandNames;

import java.io.IOException;
import java.io.InputStream;

/**
 * <b>Mode 0x0A</b> - Request permanent diagnostic trouble codes.
 */
public class PermanentTroubleCodesCommand extends ObdCommand {

    /**
     * Indexed by the top two bits of a code's first byte (0 to 3), so the letters must stay in
     * this order.
     */
    protected static final char[] dtcLetters = {'P', 'C', 'B', 'U'};
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    protected StringBuilder codes = null;

    /**
     * <p>Constructor for PermanentTroubleCodesCommand.</p>
     */
    public PermanentTroubleCodesCommand() {
        super("0A");
        // Each instance collects its own decoded codes in this buffer.
        codes = new StringBuilder();
    }

    /**
     * <p>Constructor for PermanentTroubleCodesCommand.</p>
     *
     * @param other a {@link com.github.telrilor.obd.commands.control.PermanentTroubleCodesCommand} object.
     */
    public PermanentTroubleCodesCommand(PermanentTroubleCodesCommand other) {
        super(other);
        // The copy starts with an empty buffer and does not carry over codes the other instance
        // already decoded.
        codes = new StringBuilder();
    }

    /** {@inheritDoc} */
    @Override
    protected void fillBuffer() {
        // Strips adapter status text and dots before the response is parsed.
        rawData = rawData.replaceAll("(BUS INIT)|(BUSINIT)|(SEARCHING)|(\\.)", "");
    }

    /** {@inheritDoc} */
    @Override
    protected void performCalculations() {
        String workCopy1 = this.getResult();
        String workCopy = workCopy1.replaceAll("[\r\n]", "");
        // Length is counted without line breaks and only picks the branch below; the branches
        // themselves strip from the text that still has breaks.
        int workingDataLength = workCopy.length();

        String workingData;

        // A colon marks numbered frame segments of a multi-frame reply.
        if (workCopy1.contains(":")) {
            // CAN(ISO-15765) with CAN ID
            workingData = workCopy1.replaceAll("^4A[\\s][0-9abcdefABCDEF]{2}|" +
                    "[\r\n]4A[\\s][0-9abcdefABCDEF]{2}|" +
                    "^4A[0-9abcdefABCDEF]{2}|" +
                    "[\n]4A[0-9abcdefABCDEF]{2}","")
                    .replaceAll("^[abcdefABCDEF0-9]{3}[\r\n]+|[\n][abcdefABCDEF0-9]{3}[\r\n]+|" +
                            "^7F[abcdefABCDEF0-9]{4}|[\n]7F[abcdefABCDEF0-9]{4}","")
                    .replaceAll("\\s","")
                    .replaceAll("[0]:[abcdefABCDEF0-9]{4}|[abcdefABCDEF0-9]:","");

        }else if (workingDataLength % 7 == 0) {
            // ISO-9141-2 or ISO-14230-4 (KWP) or ISO-15765 (CAN) without ID and Linefeed
            workingData = workCopy1.replaceAll("^4A|" +
                    "[\r\n]4A|" +
                    "[\r\n]", "");
        } else {
            // ISO-15765 (CAN) without ID and Linefeed
            workingData = workCopy1.replaceAll("^4A[\\s][0-9abcdefABCDEF]{2}|" +
                    "[\r\n]4A[\\s][0-9abcdefABCDEF]{2}|" +
                    "^4A[0-9abcdefABCDEF]{2}|" +
                    "[\n]4A[0-9abcdefABCDEF]{2}|" +
                    "^7F[abcdefABCDEF0-9]{4}|" +
                    "[\n]7F[abcdefABCDEF0-9]{4}","")
                    .replaceAll("\\s","");
        }


        // read 2 bytes (4 hex chars) at a time
        for (int begin = 0; begin <= workingData.length() - 4; begin += 4) {
            // get current dtc letter
            byte val1 = hexStringToByteArray(workingData.charAt(begin));
			/* Convert the first hex digit of
			 * the first byte to letter/digit combination:
			 * the top two bits pick the letter,
			 * the next two bits give the first digit.
			 */
            String dtcLetter = "" + dtcLetters[(val1 & 0xC0) >> 6]; //0xC0 = 1100 0000
            // For example, "0133" gives val1 0x00, so 'P' plus digit 0 plus "133" makes "P0133".
            String temp = dtcLetter + hexArray[(val1 & 0x30) >> 4] //0x30 = 0011 0000
									/*
									 * Append the remaining three hex digits.
									 */
                    + workingData.substring(begin + 1, begin + 4);
            // These three decoded strings are never added to the result.
            if (!temp.equals("C0300") && !temp.equals("C0700") && !temp.equals("C0A00")) {
                // add to the string containing the codes
                codes.append(temp);
                // Each kept code ends with a newline, including the last one.
                codes.append('\n');
            }
        }
    }

    /**
     * <p>hexStringToByteArray.</p>
     *
     * @param s a char.
     * @return a byte.
     */
    private byte hexStringToByteArray(char s) {
        // The hex digit is placed in the high nibble, so bits 7-6 pick the letter and bits 5-4
        // give the first digit. For example, '4' becomes 0x40, which gives 'C' and digit 0.
        return (byte) (Character.digit(s, 16) << 4);
    }

    /** {@inheritDoc} */
    public String formatResult() {
        return codes.toString();
    }

    /** {@inheritDoc} */
    @Override
    public String getCalculatedResult() {
        return String.valueOf(codes);
    }

    /** {@inheritDoc} */
    @Override
    protected void readRawData(final InputStream in) throws IOException {
        byte b = 0;
        StringBuilder res = new StringBuilder();

        // read until '>' arrives or the stream ends
        while ((b = (byte) in.read()) != -1) {
            char c = (char) b;
            if (c == '>') {
                break;
            }
            if (c == ' ') {
                continue;
            }
            res.append(c);
        }

        // Spaces are already dropped while reading, so frames reach fillBuffer without separators.
        rawData = res.toString().trim();
    }


    /** {@inheritDoc} */
    @Override
    public String getFormattedResult() {
        return codes.toString();
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return AvailableCommandNames.PERMANENT_TROUBLE_CODES.getValue();
    }
}
