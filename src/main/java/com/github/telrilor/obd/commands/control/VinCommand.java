package com.github.telrilor.obd.commands.control;

import com.github.telrilor.obd.commands.ObdCommand;
import com.github.telrilor.obd.enums.AvailableCommandNames;

/**
 * <b>Mode 09 PID 02</b> - Request the vehicle identification number, 17 ASCII characters.
 */
public class VinCommand extends ObdCommand {

    private String vin = "";

    public VinCommand() {
        super("0902");
    }

    /** {@inheritDoc} */
    @Override
    protected void fillBuffer() {
    }

    /** {@inheritDoc} */
    @Override
    protected void performCalculations() {
        String result = getResult();
        String workingData;
        if (result.contains(":")) {
            // CAN: a byte count line, then numbered frames; the first starts with 49 02 01.
            workingData = result.replaceAll("(?m)^[0-9A-Fa-f]{3}$|[0-9A-Fa-f]:|\\s", "").substring(6);
        } else {
            // Other protocols: each line starts with 49 02 and its line number.
            workingData = result.replaceAll("(?m)^4902[0-9A-Fa-f]{2}|\\s", "");
        }
        StringBuilder chars = new StringBuilder();
        for (int begin = 0; begin <= workingData.length() - 2; begin += 2) {
            int c = Integer.parseInt(workingData.substring(begin, begin + 2), 16);
            // Padding bytes are not part of the number.
            if (c != 0) {
                chars.append((char) c);
            }
        }
        vin = chars.toString();
    }

    /** {@inheritDoc} */
    @Override
    public String getFormattedResult() {
        return vin;
    }

    /** {@inheritDoc} */
    @Override
    public String getCalculatedResult() {
        return vin;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return AvailableCommandNames.VIN.getValue();
    }
}
