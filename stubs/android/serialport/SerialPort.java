/*
 * Stand-in for the device vendor's android.serialport.SerialPort, which no registry serves.
 * It hands on to jSerialComm: the constructor opens the device path at the given baud rate,
 * a() is its InputStream, b() its OutputStream.
 */
package android.serialport;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final com.fazecast.jSerialComm.SerialPort port;

    /** flags is the vendor's open(2) flags argument; jSerialComm has no use for it. */
    public SerialPort(File device, int baudrate, int flags) {
        port = com.fazecast.jSerialComm.SerialPort.getCommPort(device.getPath());
        port.setBaudRate(baudrate);
        if (!port.openPort()) {
            throw new IllegalStateException("cannot open serial port " + device);
        }
    }

    public InputStream a() {
        return port.getInputStream();
    }

    public OutputStream b() {
        return port.getOutputStream();
    }

    public void close() {
        port.closePort();
    }
}
