package com.github.telrilor.obd.commands.control;

import com.github.telrilor.obd.commands.ObdCommand;
import com.github.telrilor.obd.enums.AvailableCommandNames;

/**
 * <b>Mode 03</b> - Request the confirmed diagnostic trouble codes. The decoder also serves
 * PendingTroubleCodesCommand, whose reply differs only in its mode byte.
 */
public class TroubleCodesCommand extends ObdCommand {

    /**
     * Indexed by the top two bits of a code's first byte (0 to 3).
     */
    protected static final char[] dtcLetters = {'P', 'C', 'B', 'U'};
    protected StringBuilder codes = new StringBuilder();
    /**
     * The mode byte that starts the car's reply, as two hex digits.
     */
    private final String replyMode;

    public TroubleCodesCommand() {
        this("03", "43");
    }

    protected TroubleCodesCommand(String command, String replyMode) {
        super(command);
        this.replyMode = replyMode;
    }

    /** {@inheritDoc} */
    @Override
    protected void fillBuffer() {
        // Strips adapter status text and dots before the response is parsed.
        rawData = rawData.replaceAll("(BUS INIT)|(BUSINIT)|(SEARCHING)|(\\.)", "");
    }

    /**
     * Decodes the reply formats that PermanentTroubleCodesCommand reads, each code becoming a
     * line of the result.
     */
    @Override
    protected void performCalculations() {
        String result = getResult();
        String workingData;
        if (result.contains(":")) {
            // CAN (ISO 15765) over several frames: a line with the byte count, then numbered
            // frames, the first of which begins with the mode byte and the number of codes.
            workingData = result.replaceAll("(?m)^(" + replyMode + "[0-9A-Fa-f]{2}|[0-9A-Fa-f]{3}$)", "")
                    .replaceAll("\\s", "")
                    .replaceAll("0:[0-9A-Fa-f]{4}|[0-9A-Fa-f]:", "");
        } else if (result.replaceAll("[\r\n]", "").length() % 7 == 0) {
            // ISO 9141-2 or ISO 14230-4 (KWP): the mode byte and three codes on each line.
            workingData = result.replaceAll("(?m)^" + replyMode + "|\\s", "");
        } else {
            // CAN in single frames: the mode byte and the number of codes on each line.
            workingData = result.replaceAll("(?m)^(" + replyMode + "[0-9A-Fa-f]{2}|7F[0-9A-Fa-f]{4})|\\s", "");
        }

        for (int begin = 0; begin <= workingData.length() - 4; begin += 4) {
            int firstDigit = Character.digit(workingData.charAt(begin), 16);
            // For example, "0133" gives 'P', digit 0 and "133": P0133.
            String code = "" + dtcLetters[firstDigit >> 2] + (firstDigit & 3)
                    + workingData.substring(begin + 1, begin + 4);
            // A header that slipped through reads as one of these, so they are never added.
            if (!code.equals("C0300") && !code.equals("C0700") && !code.equals("C0A00")) {
                codes.append(code).append('\n');
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getFormattedResult() {
        return codes.toString();
    }

    /** {@inheritDoc} */
    @Override
    public String getCalculatedResult() {
        return codes.toString();
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return AvailableCommandNames.TROUBLE_CODES.getValue();
    }
}
