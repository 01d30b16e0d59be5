package com.github.telrilor.obd.exceptions;

/**
 * Thrown by ObdCommand.run when the adapter failed to initialise the bus (BUS INIT: ...ERROR).
 */
public class BusInitException extends RuntimeException {
    public BusInitException(String reply) {
        super(reply);
    }
}
