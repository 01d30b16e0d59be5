package com.github.telrilor.obd.commands;

import com.github.telrilor.obd.enums.AvailableCommandNames;

/**
 * <b>Mode 01 PID 0D</b> - Vehicle speed: A kilometres per hour.
 */
public class SpeedCommand extends ObdCommand {

    private int speed = 0;

    public SpeedCommand() {
        super("010D");
    }

    /** {@inheritDoc} */
    @Override
    protected void performCalculations() {
        // buffer holds 41 0D A.
        speed = buffer.get(2);
    }

    /** {@inheritDoc} */
    @Override
    public String getFormattedResult() {
        return speed + " km/h";
    }

    /** {@inheritDoc} */
    @Override
    public String getCalculatedResult() {
        return String.valueOf(speed);
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return AvailableCommandNames.SPEED.getValue();
    }
}
