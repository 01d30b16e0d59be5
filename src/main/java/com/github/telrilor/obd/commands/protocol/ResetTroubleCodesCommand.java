package com.github.telrilor.obd.commands.protocol;

import com.github.telrilor.obd.enums.AvailableCommandNames;

/**
 * <b>Mode 04</b> - Clear the trouble codes. The car confirms with "44", which stays in the result.
 */
public class ResetTroubleCodesCommand extends ObdRawCommand {

    public ResetTroubleCodesCommand() {
        super("04");
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return AvailableCommandNames.RESET_TROUBLE_CODES.getValue();
    }
}
