package ru.belvetro.faultsearcher.config;

import com.github.telrilor.obd.commands.ObdCommand;
import com.github.telrilor.obd.commands.SpeedCommand;
import com.github.telrilor.obd.commands.engine.RPMCommand;
import com.github.telrilor.obd.commands.temperature.EngineCoolantTemperatureCommand;

import java.util.ArrayList;

/**
 * The live-data commands that settings list and the live-data screen polls.
 */
public final class ObdConfig {

    /**
     * Returns new command objects in a new list on each call.
     */
    public static ArrayList<ObdCommand> getCommands() {
        ArrayList<ObdCommand> cmds = new ArrayList<>();
        cmds.add(new RPMCommand());
        cmds.add(new SpeedCommand());
        cmds.add(new EngineCoolantTemperatureCommand());
        return cmds;
    }
}
