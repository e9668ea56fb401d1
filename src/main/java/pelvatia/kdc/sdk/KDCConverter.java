// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

/**
 * Conversions between the scanner's reply bytes and Java values.
 * <p>
 * Numbers are big-endian. Numeric replies are 4-byte integers, flags are either such integers or
 * the characters '0'/'1', hex text is upper case. A null reply converts to 0, false or null.
 */
class KDCConverter {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private KDCConverter() {
    }

    // ------------------------------------------------------------------ integers

    /** Big-endian value of the first (up to) four bytes; a 4-byte reply gives a signed int. */
    static int ToInt32(byte[] data) {
        if (data == null) return 0;
        int value = 0;
        for (int i = 0; i < Math.min(4, data.length); i++) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    /** Unsigned big-endian value of all bytes, for 1- to 3-byte length fields. */
    static int ToInt(byte[] data) {
        if (data == null) return 0;
        int value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /** Signed big-endian value of the first two bytes (one byte is taken as is). */
    static short ToShort(byte[] data) {
        if (data == null || data.length == 0) return 0;
        if (data.length == 1) return (short) (data[0] & 0xFF);
        return (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
    }

    static byte[] To2ByteArray(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    static byte[] To4ByteArray(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /** A byte with only the given bit (0 to 7) set. */
    static byte MakeByteFromBitNumber(int bit) {
        return (byte) (1 << bit);
    }

    /** Reverses the array in place. */
    static void Reverse(byte[] data) {
        if (data == null) return;
        for (int i = 0, j = data.length - 1; i < j; i++, j--) {
            byte t = data[i];
            data[i] = data[j];
            data[j] = t;
        }
    }

    // ------------------------------------------------------------------ flags

    /** True when any byte is neither 0 nor the character '0', so both 0x00000001 and "1" are true. */
    static boolean ToBoolean(byte[] data) {
        if (data == null) return false;
        for (byte b : data) {
            if (b != 0 && b != '0') return true;
        }
        return false;
    }

    /** True when the reply starts with the given character, e.g. '1'. */
    static boolean ToBoolean(byte[] data, char on) {
        return data != null && data.length > 0 && data[0] == on;
    }

    /** True when the given bit mask is set in the reply read as an integer. */
    static boolean ToBoolean(byte[] data, int mask) {
        return (ToInt32(data) & mask) != 0;
    }

    // ------------------------------------------------------------------ hex text

    /** Two upper-case hex digits. */
    static String ToHexString(byte value) {
        return new String(new char[]{HEX[(value >> 4) & 0x0F], HEX[value & 0x0F]});
    }

    /** Upper-case hex of the value, at least two digits: 5 gives "05", 300 gives "12C". */
    static String ToHexString(int value) {
        String s = Integer.toHexString(value).toUpperCase();
        return s.length() < 2 ? "0" + s : s;
    }

    /** Two upper-case hex digits per byte; null gives "". */
    static String ToHexString(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Bytes written as hex text ("0A1B" gives 0x0A, 0x1B); an odd last digit is its own byte.
     * Reading stops at the first character that is not a hex digit.
     */
    static byte[] HexString2HexBytes(String hex) {
        if (hex == null) return null;
        String s = hex.trim();
        int digits = 0;
        while (digits < s.length() && Character.digit(s.charAt(digits), 16) >= 0) digits++;
        s = s.substring(0, digits);
        byte[] out = new byte[(s.length() + 1) / 2];
        for (int i = 0; i < out.length; i++) {
            int end = Math.min(s.length(), 2 * i + 2);
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, end), 16);
        }
        return out;
    }

    /** Same as HexString2HexBytes, for tag and memory data received as ASCII hex. */
    static byte[] ASCIIHexString2HexArray(String hex) {
        return HexString2HexBytes(hex);
    }

    /** The slice data[offset, offset + length) written as ASCII hex characters. */
    static byte[] HexArray2ASCIIHexArray(byte[] data, int offset, int length) {
        byte[] slice = new byte[Math.max(0, length)];
        System.arraycopy(data, offset, slice, 0, slice.length);
        return ToHexString(slice).getBytes(StandardCharsets.US_ASCII);
    }

    // ------------------------------------------------------------------ date and time

    /**
     * Date from a reply. The scanner's clock format is the 12 ASCII digits "yyMMddHHmmss" (years
     * from 2000), the same text KDCCommand sends; a 4-byte reply is read as a packed timestamp.
     * Null for anything else.
     */
    static Date ToDateTime(byte[] data) {
        if (data == null) return null;
        if (data.length == 4) return FourBytesToDateTime(data);
        String s = new String(data, StandardCharsets.US_ASCII).trim();
        if (s.length() < 12) return null;
        try {
            return makeDate(2000 + Integer.parseInt(s.substring(0, 2)),
                    Integer.parseInt(s.substring(2, 4)),
                    Integer.parseInt(s.substring(4, 6)),
                    Integer.parseInt(s.substring(6, 8)),
                    Integer.parseInt(s.substring(8, 10)),
                    Integer.parseInt(s.substring(10, 12)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Packed packet timestamp, 32 bits from the top: year - 2000 (6), month 1-12 (4), day (5),
     * hour (5), minute (6), second (6). Null unless exactly four bytes are given.
     */
    static Date FourBytesToDateTime(byte[] data) {
        if (data == null || data.length != 4) return null;
        int v = ToInt32(data);
        int year = 2000 + ((v >>> 26) & 0x3F);
        int month = (v >>> 22) & 0x0F;
        int day = (v >>> 17) & 0x1F;
        int hour = (v >>> 12) & 0x1F;
        int minute = (v >>> 6) & 0x3F;
        int second = v & 0x3F;
        return makeDate(year, month, day, hour, minute, second);
    }

    private static Date makeDate(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTime();
    }
}
