package com.github.telrilor.obd.exceptions;

/**
 * Thrown by ObdCommand.run when the adapter could not reach the car's ECU (UNABLE TO CONNECT).
 */
public class UnableToConnectException extends RuntimeException {
    public UnableToConnectException(String reply) {
        super(reply);
    }
}
