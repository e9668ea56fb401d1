// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * Constants of the POS (KPOS) command set.
 */
public class KPOSConstants {

    private KPOSConstants() {
    }

    /**
     * DER prefix of an X.509 SubjectPublicKeyInfo holding a 2048-bit RSA key. The reader strips it
     * from a public key before sending the rest as ASCII hex.
     */
    public static final byte[] SEQUENCE_HEADER = {
            0x30, (byte) 0x82, 0x01, 0x22,
            0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00,
            0x03, (byte) 0x82, 0x01, 0x0F, 0x00
    };

    /** Language of POS display texts: the id byte sent to the device and the text encoding. */
    public enum KPOSLocale {
        ENGLISH((byte) 0, "US-ASCII"),
        KOREAN((byte) 1, "EUC-KR"),
        JAPANESE((byte) 2, "Shift_JIS"),
        CHINESE((byte) 3, "GB2312");

        private final byte id;
        private final String encoding;

        KPOSLocale(byte id, String encoding) {
            this.id = id;
            this.encoding = encoding;
        }

        public byte getId() { return id; }

        public String getEncoding() { return encoding; }
    }

    /** Alignment of input echoed on the POS display; value() is the byte sent. */
    public enum KPOSAlign {
        LEFT((byte) 0), CENTER((byte) 1), RIGHT((byte) 2);

        private final byte value;

        KPOSAlign(byte value) { this.value = value; }

        public byte value() { return value; }
    }
}
