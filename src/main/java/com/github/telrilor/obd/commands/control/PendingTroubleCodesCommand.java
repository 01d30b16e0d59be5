package com.github.telrilor.obd.commands.control;

import com.github.telrilor.obd.enums.AvailableCommandNames;

/**
 * <b>Mode 07</b> - Request the pending diagnostic trouble codes, found in the current or the last
 * driving cycle and not yet confirmed.
 */
public class PendingTroubleCodesCommand extends TroubleCodesCommand {

    public PendingTroubleCodesCommand() {
        super("07", "47");
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return AvailableCommandNames.PENDING_TROUBLE_CODES.getValue();
    }
}
