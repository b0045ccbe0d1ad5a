/*
 * Sends a file to a device over YMODEM, driven only by the bytes the device sends back. start()
 * loads the file and arms the state machine, and receive() pushes each incoming byte through it.
 * The state machine hands packets to the listener's onSend, reports onProgress after each
 * acknowledged data block, onSuccess after the closing empty block is acknowledged, and onFailure
 * on a read error or CAN. The fields file, offset, blockNumber, lastPacket and state are shared by
 * these steps, and start() must come first because bytes are dropped while IDLE.
 */
package upgrade;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Sends a firmware file to the module by YMODEM. It is driven only by the bytes that come back
 * through receive(): 'C' asks for a block 0 or the first data block, ACK for the next block, NAK
 * for the last one again, and CAN ends the transfer.
 */
public class Upgrader {
    private static final byte SOH = 0x01;
    private static final byte STX = 0x02;
    private static final byte EOT = 0x04;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final byte CAN = 0x18;
    /**
     * 0x43 is ASCII 'C', the receiver's request for blocks checked by CRC-16.
     */
    private static final byte CRC_REQUEST = 0x43;

    /**
     * Each WAIT_ state waits for a 'C' and each SENT_ state waits for an ACK.
     */
    private static final int IDLE = 0;
    private static final int WAIT_HEADER = 1;
    private static final int SENT_HEADER = 2;
    private static final int WAIT_DATA = 3;
    private static final int SENT_DATA = 4;
    private static final int SENT_EOT = 5;
    private static final int WAIT_CLOSE = 6;
    private static final int SENT_CLOSE = 7;

    private final String name;
    private final String path;
    private final UpgradeListener listener;

    private byte[] file;
    private int state = IDLE;
    private int blockNumber;
    private int offset;
    /**
     * This is the packet last given to onSend, EOT included, and a NAK resends it as it is. It
     * stays null until the first send, so an early NAK sends nothing.
     */
    private byte[] lastPacket;

    private Upgrader(UpgraderBuilder builder) {
        this.name = builder.name;
        this.path = builder.path;
        this.listener = builder.listener;
    }

    /** Reads the whole file and waits for the module's first 'C'. A new start sends from the top. */
    public synchronized void start() {
        try {
            // The whole file is held in memory. On a read error the method returns before
            // resetting the counters or arming the state.
            this.file = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            listener.onFailure("cannot read " + path + ": " + e);
            return;
        }
        // Resetting these lets a cancelled or finished upgrader start over from block 0.
        this.blockNumber = 0;
        this.offset = 0;
        this.lastPacket = null;
        this.state = WAIT_HEADER;
    }

    public synchronized void receive(byte[] data) {
        for (byte b : data) {
            receive(b);
        }
    }

    private void receive(byte b) {
        // Bytes that come before start(), or after success or cancel, are ignored.
        if (state == IDLE) return;
        // CAN and NAK are checked before the switch, so they act in every active state.
        if (b == CAN) {
            state = IDLE;
            listener.onFailure("cancelled by the module");
            return;
        }
        // The state does not change, so the next ACK moves on as if the first copy had arrived.
        if (b == NAK) {
            if (lastPacket != null) {
                send(lastPacket);
            }
            return;
        }
        switch (state) {
            case WAIT_HEADER:
                if (b == CRC_REQUEST) {
                    byte[] info = (name + "\0" + file.length).getBytes(StandardCharsets.US_ASCII);
                    send(block(SOH, 0, info, 128, (byte) 0));
                    state = SENT_HEADER;
                }
                break;
            case SENT_HEADER:
                if (b == ACK) {
                    state = WAIT_DATA;
                }
                break;
            case WAIT_DATA:
                if (b == CRC_REQUEST) {
                    sendNext();
                }
                break;
            case SENT_DATA:
                if (b == ACK) {
                    // offset already includes the block just acknowledged: with 1500 bytes the
                    // first ACK reports 1024 of 1500.
                    listener.onProgress(offset, file.length);
                    sendNext();
                }
                break;
            case SENT_EOT:
                if (b == ACK) {
                    state = WAIT_CLOSE;
                }
                break;
            case WAIT_CLOSE:
                if (b == CRC_REQUEST) {
                    send(block(SOH, 0, new byte[0], 128, (byte) 0));
                    state = SENT_CLOSE;
                }
                break;
            case SENT_CLOSE:
                if (b == ACK) {
                    state = IDLE;
                    listener.onSuccess();
                }
                break;
        }
    }

    /** The next 1024-byte data block, or EOT once the whole file is out. */
    private void sendNext() {
        // With a 1500-byte file, block 1 carries 1024 bytes and block 2 carries 476 bytes padded
        // with 0x1A. The third call sends EOT.
        if (offset < file.length) {
            int length = Math.min(1024, file.length - offset);
            byte[] data = Arrays.copyOfRange(file, offset, offset + length);
            offset += length;
            blockNumber++;
            send(block(STX, blockNumber, data, 1024, (byte) 0x1A));
            state = SENT_DATA;
        } else {
            send(new byte[]{EOT});
            state = SENT_EOT;
        }
    }

    private void send(byte[] packet) {
        lastPacket = packet;
        listener.onSend(packet);
    }

    /** Start byte, number, its complement, the data padded to size, then its CRC high byte first. */
    private static byte[] block(byte start, int number, byte[] data, int size, byte padding) {
        // The packet is 3 header bytes, size data bytes and 2 CRC bytes. data must not be longer
        // than size, or arraycopy throws.
        byte[] packet = new byte[size + 5];
        packet[0] = start;
        // The number keeps only its low byte, and its complement follows: for example, 2 gives FD.
        packet[1] = (byte) number;
        packet[2] = (byte) (255 - (number & 0xFF));
        Arrays.fill(packet, 3, size + 3, padding);
        System.arraycopy(data, 0, packet, 3, data.length);
        // The CRC covers only the padded data, not the three header bytes.
        int crc = crc16(packet, 3, size);
        packet[size + 3] = (byte) (crc >> 8);
        packet[size + 4] = (byte) crc;
        return packet;
    }

    /** CRC-16 with polynomial 0x1021, starting at 0. */
    private static int crc16(byte[] data, int from, int length) {
        int crc = 0;
        for (int i = from; i < from + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // Shifts carry bits above bit 15 in the int, so the value is masked back to 16 bits
            // after each byte.
            crc &= 0xFFFF;
        }
        return crc;
    }

    /**
     * build() copies only name, path and listener into the Upgrader.
     */
    public static class UpgraderBuilder {
        private Context context;
        private String name;
        private String path;
        private String version;
        private UpgradeListener listener;

        public UpgraderBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public UpgraderBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public UpgraderBuilder setPath(String path) {
            this.path = path;
            return this;
        }

        public UpgraderBuilder setVersion(String version) {
            this.version = version;
            return this;
        }

        public UpgraderBuilder setListener(UpgradeListener listener) {
            this.listener = listener;
            return this;
        }

        public Upgrader build() {
            return new Upgrader(this);
        }
    }
}
