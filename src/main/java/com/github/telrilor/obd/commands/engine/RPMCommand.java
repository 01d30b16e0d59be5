package com.github.telrilor.obd.commands.engine;

import com.github.telrilor.obd.commands.ObdCommand;
import com.github.telrilor.obd.enums.AvailableCommandNames;

/**
 * <b>Mode 01 PID 0C</b> - Engine speed: (A * 256 + B) / 4 revolutions per minute.
 */
public class RPMCommand extends ObdCommand {

    private int rpm = -1;

    public RPMCommand() {
        super("010C");
    }

    /** {@inheritDoc} */
    @Override
    protected void performCalculations() {
        // buffer holds 41 0C A B.
        rpm = (buffer.get(2) * 256 + buffer.get(3)) / 4;
    }

    /** {@inheritDoc} */
    @Override
    public String getFormattedResult() {
        return rpm + " RPM";
    }

    /** {@inheritDoc} */
    @Override
    public String getCalculatedResult() {
        return String.valueOf(rpm);
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return AvailableCommandNames.ENGINE_RPM.getValue();
    }
}
