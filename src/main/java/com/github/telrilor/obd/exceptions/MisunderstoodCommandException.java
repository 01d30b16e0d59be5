package com.github.telrilor.obd.exceptions;

/**
 * Thrown by ObdCommand.run when the adapter did not understand the command (?).
 */
public class MisunderstoodCommandException extends RuntimeException {
    public MisunderstoodCommandException(String reply) {
        super(reply);
    }
}
