/*
 * Turns the car's reply to request 0105 into degrees Celsius. ObdCommand.run() fills buffer from
 * the reply, performCalculations() takes byte A minus 40, and both getters format that stored
 * value.
 */
package com.github.telrilor.obd.commands.temperature;

import com.github.telrilor.obd.commands.ObdCommand;
import com.github.telrilor.obd.enums.AvailableCommandNames;

/**
 * <b>Mode 01 PID 05</b> - Engine coolant temperature: A - 40 degrees Celsius.
 */
public class EngineCoolantTemperatureCommand extends ObdCommand {

    /**
     * Stays 0 until a reply is parsed; a reply byte of 0x5A (90) gives 50, and a byte of 0 gives
     * -40.
     */
    private int temperature = 0;

    public EngineCoolantTemperatureCommand() {
        super("0105");
    }

    /** {@inheritDoc} */
    @Override
    protected void performCalculations() {
        // buffer holds 41 05 A.
        temperature = buffer.get(2) - 40;
    }

    /** {@inheritDoc} */
    @Override
    public String getFormattedResult() {
        return temperature + " \u00B0C";
    }

    /** {@inheritDoc} */
    @Override
    public String getCalculatedResult() {
        return String.valueOf(temperature);
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return AvailableCommandNames.ENGINE_COOLANT_TEMP.getValue();
    }
}
