// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * Check value of one key loaded in the POS device: key type, 4-byte check value, 3 KSN bytes.
 */
public class KPOSKeyCheckValue {

    private final short keyType;
    private final byte[] checkValue;
    private final byte[] ksn;

    KPOSKeyCheckValue(short keyType, byte[] checkValue, byte[] ksn) {
        this.keyType = keyType;
        this.checkValue = checkValue;
        this.ksn = ksn;
    }

    public short GetKeyType() { return keyType; }
    public byte[] GetCheckValue() { return checkValue; }
    public byte[] GetKSN() { return ksn; }
}
