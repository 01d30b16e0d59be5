/*
 * Pairs one ObdCommand with the state it is in. A job starts as NEW, and ObdGatewayService sets
 * FINISHED, NOT_SUPPORTED or EXECUTION_ERROR after the command's run().
 */
package ru.belvetro.faultsearcher;

import com.github.telrilor.obd.commands.ObdCommand;

/**
 * One command queued on the gateway service, with the state it ended in.
 */
public class ObdCommandJob {
    private final ObdCommand command;
    private ObdCommandJobState state;

    public ObdCommandJob(ObdCommand command) {
        this.command = command;
        this.state = ObdCommandJobState.NEW;
    }

    public ObdCommand getCommand() {
        return command;
    }

    public ObdCommandJobState getState() {
        return state;
    }

    public void setState(ObdCommandJobState state) {
        this.state = state;
    }

    /**
     * NOT_SUPPORTED marks a NO DATA or ? reply; EXECUTION_ERROR marks any other exception from
     * run().
     */
    public enum ObdCommandJobState {
        NEW,
        FINISHED,
        EXECUTION_ERROR,
        NOT_SUPPORTED
    }
}
