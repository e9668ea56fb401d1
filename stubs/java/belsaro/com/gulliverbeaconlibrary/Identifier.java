/*
 * Stand-in for the beacon identifier type of the maker's library belsaro.com.gulliverbeaconlibrary
 * (not served by any registry), written from its callers in this app.
 */
package belsaro.com.gulliverbeaconlibrary;

import java.util.Locale;

/** One identifier of a {@link Beacon}: a UUID or a number, kept as its bytes. */
public final class Identifier {

    private final byte[] mBytes;

    Identifier(byte[] bytes) {
        mBytes = bytes.clone();
    }

    /** The bytes read as an unsigned big-endian number (for identifiers of up to 4 bytes). */
    public int toInt() {
        int value = 0;
        for (byte b : mBytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    /**
     * A 16-byte identifier as a lower-case UUID ("8-4-4-4-12" hex digits); a shorter one as its
     * decimal number.
     */
    @Override
    public String toString() {
        if (mBytes.length == 16) {
            StringBuilder sb = new StringBuilder(36);
            for (int i = 0; i < 16; i++) {
                if (i == 4 || i == 6 || i == 8 || i == 10) {
                    sb.append('-');
                }
                sb.append(String.format(Locale.ROOT, "%02x", mBytes[i] & 0xff));
            }
            return sb.toString();
        }
        return Integer.toString(toInt());
    }
}
