// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One text command for a KDC scanner: the command code (see KDCCommands), its arguments and a
 * terminator.
 * <p>
 * Encoding: the code is followed by the arguments, several arguments separated by ','. A boolean
 * is the character '1' or '0' (so ("GNS", false) equals ("GNS", 0)), an int is decimal text, a
 * String is its UTF-8 bytes, a Date is "yyMMddHHmmss", and a length-prefixed block is the decimal
 * length, ',' and the bytes. The terminator is "#" unless changed with setTerminator.
 * Examples: ("T", 2500) is "T2500#", ("GM", 2, 5) is "GM2,5#", ("GESP", 3, "abc") is "GESP3,abc#".
 */
class KDCCommand {

    private final String code;
    private final byte[] arguments;
    private String terminator = KDCCommands.CMD_TERMINATOR;
    private int waitTime;

    KDCCommand(String code) {
        this.code = code;
        this.arguments = new byte[0];
    }

    KDCCommand(String code, boolean on) {
        this(code, on ? KDCCommands.CMD_ON : KDCCommands.CMD_OFF);
    }

    KDCCommand(String code, int value) {
        this(code, Integer.toString(value));
    }

    KDCCommand(String code, int first, int second) {
        this(code, first + "," + second);
    }

    KDCCommand(String code, int first, int second, int third) {
        this(code, first + "," + second + "," + third);
    }

    /** A null text is sent as no argument. */
    KDCCommand(String code, String text) {
        this.code = code;
        this.arguments = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    /** Text argument and the time in milliseconds to wait for the reply. */
    KDCCommand(String code, String text, int waitTime) {
        this(code, text);
        this.waitTime = waitTime;
    }

    KDCCommand(String code, int length, String text) {
        this(code, length, text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
    }

    /** Length-prefixed bytes; exactly length bytes of data are sent (zero-filled if data is short). */
    KDCCommand(String code, int length, byte[] data) {
        this.code = code;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] prefix = (length + ",").getBytes(StandardCharsets.US_ASCII);
        out.write(prefix, 0, prefix.length);
        byte[] block = new byte[Math.max(0, length)];
        if (data != null) System.arraycopy(data, 0, block, 0, Math.min(block.length, data.length));
        out.write(block, 0, block.length);
        this.arguments = out.toByteArray();
    }

    KDCCommand(String code, Date date) {
        this(code, formatDate(date));
    }

    private static String formatDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return String.format(Locale.US, "%02d%02d%02d%02d%02d%02d",
                c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    /** Milliseconds to wait for the reply; 0 lets KDCReader use its default. Returns this. */
    KDCCommand setWaitTime(int waitTime) {
        this.waitTime = waitTime;
        return this;
    }

    int getWaitTime() {
        return waitTime;
    }

    void setTerminator(String terminator) {
        this.terminator = terminator == null ? "" : terminator;
    }

    /** Code, arguments and terminator. */
    byte[] getCommandBytes() {
        return build(true);
    }

    /** Code and arguments only. */
    byte[] getCommandWoTerminator() {
        return build(false);
    }

    private byte[] build(boolean withTerminator) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] c = code.getBytes(StandardCharsets.US_ASCII);
        out.write(c, 0, c.length);
        out.write(arguments, 0, arguments.length);
        if (withTerminator) {
            byte[] t = terminator.getBytes(StandardCharsets.US_ASCII);
            out.write(t, 0, t.length);
        }
        return out.toByteArray();
    }
}
