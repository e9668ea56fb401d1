// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import java.util.Arrays;

/**
 * Bit set of the scanner's barcode options (check digits, start/stop characters and the like), as read and written with "o"/"O".
 * Laser models use 4 bytes, 2D models 8 bytes; bits are big-endian within those bytes.
 */
public class KDCBarcodeOption {

    private static final int LASER_SIZE = 4;
    private static final int IMAGER_SIZE = 8;

    private byte[] bits;

    /** Copies the raw bytes; null gives an empty set. */
    KDCBarcodeOption(byte[] raw) {
        bits = raw == null ? new byte[0] : raw.clone();
    }

    /** Sizes the bit set for the model described by info. */
    void Initialize(KDCDeviceInfo info) {
        bits = Arrays.copyOf(bits, sizeFor(info));
    }

    /** The command argument for the model described by info: the bytes as hex text. */
    String GetCommand(KDCDeviceInfo info) {
        return KDCConverter.ToHexString(Arrays.copyOf(bits, sizeFor(info)));
    }

    private static int sizeFor(KDCDeviceInfo info) {
        return (info != null && info.IsModel2D()) ? IMAGER_SIZE : LASER_SIZE;
    }
}
