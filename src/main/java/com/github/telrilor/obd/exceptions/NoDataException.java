package com.github.telrilor.obd.exceptions;

/**
 * Thrown by ObdCommand.run when the car sent no answer to the request (NO DATA).
 */
public class NoDataException extends RuntimeException {
    public NoDataException(String reply) {
        super(reply);
    }
}
