package rfid.reader;

import java.util.Arrays;

/**
 * Hex and byte helpers for RfidReader. Hex text out is upper case with no separators.
 */
public class HexUtil {

    /** Two hex digits a byte, upper or lower case. For example, "bd00" gives BD 00. */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(byteToHex(b));
        }
        return sb.toString();
    }

    public static String byteToHex(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    /** Big-endian value of the first n bytes. For example, 03 98 with n = 2 gives 920. */
    public static int bytesToInt(byte[] bytes, int n) {
        int value = 0;
        for (int i = 0; i < n; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /** Drops white space and upper-cases. For example, "e2 00 1a" gives "E2001A". */
    public static String normalizeHex(String hex) {
        return hex.replaceAll("\\s", "").toUpperCase();
    }

    /** Drops the zero padding at the end of a fixed-width ASCII field. */
    public static byte[] trimBytes(byte[] bytes) {
        int length = bytes.length;
        while (length > 0 && bytes[length - 1] == 0) {
            length--;
        }
        return Arrays.copyOf(bytes, length);
    }
}
