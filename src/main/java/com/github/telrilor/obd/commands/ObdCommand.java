package com.github.telrilor.obd.commands;

import com.github.telrilor.obd.exceptions.BusInitException;
import com.github.telrilor.obd.exceptions.MisunderstoodCommandException;
import com.github.telrilor.obd.exceptions.NoDataException;
import com.github.telrilor.obd.exceptions.UnableToConnectException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Base of every command sent to the ELM327 adapter. run() sends the command text, reads the reply
 * up to the adapter's '>' prompt into rawData, raises the adapter's error replies as exceptions,
 * then lets the subclass parse the reply in fillBuffer() and performCalculations().
 */
public abstract class ObdCommand {

    protected final String cmd;
    protected String rawData = null;
    /**
     * The reply's bytes, filled by the default fillBuffer().
     */
    protected ArrayList<Integer> buffer = new ArrayList<>();

    public ObdCommand(String command) {
        this.cmd = command;
    }

    public ObdCommand(ObdCommand other) {
        this(other.cmd);
    }

    public void run(InputStream in, OutputStream out) throws IOException, InterruptedException {
        out.write((cmd + "\r").getBytes());
        out.flush();
        readRawData(in);
        checkForErrors();
        fillBuffer();
        performCalculations();
    }

    /**
     * Reads until '>' arrives or the stream ends. Spaces are dropped; line breaks stay.
     */
    protected void readRawData(InputStream in) throws IOException {
        StringBuilder res = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            char c = (char) b;
            if (c == '>') {
                break;
            }
            if (c != ' ') {
                res.append(c);
            }
        }
        rawData = res.toString().trim();
    }

    private void checkForErrors() {
        String reply = rawData.replaceAll("\\s", "").toUpperCase();
        if (reply.contains("UNABLETOCONNECT")) {
            throw new UnableToConnectException(reply);
        }
        if (reply.matches(".*BUSINIT.*ERROR.*")) {
            throw new BusInitException(reply);
        }
        if (reply.contains("NODATA")) {
            throw new NoDataException(reply);
        }
        if (reply.equals("?")) {
            throw new MisunderstoodCommandException(reply);
        }
    }

    /**
     * Reads the reply's hex digits into buffer, one byte per pair.
     */
    protected void fillBuffer() {
        String hex = rawData.replaceAll("\\s", "");
        buffer.clear();
        for (int i = 0; i + 2 <= hex.length(); i += 2) {
            buffer.add(Integer.parseInt(hex.substring(i, i + 2), 16));
        }
    }

    protected abstract void performCalculations();

    public String getResult() {
        return rawData;
    }

    public abstract String getFormattedResult();

    public abstract String getCalculatedResult();

    public abstract String getName();
}
