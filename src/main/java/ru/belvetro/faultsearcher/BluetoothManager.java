package ru.belvetro.faultsearcher;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens the serial-port connection to a paired ELM327 adapter.
 */
public class BluetoothManager {
    /**
     * The Serial Port Profile, which ELM327 adapters offer.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static BluetoothSocket connect(BluetoothDevice dev) throws IOException {
        BluetoothSocket sock = dev.createRfcommSocketToServiceRecord(SPP_UUID);
        sock.connect();
        return sock;
    }
}
