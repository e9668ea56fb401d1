// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

/**
 * One entry of encryption spec 2 card data: the card data encrypted for one VAN (value added
 * network), named by its VAN code.
 * <pre>
 * 96-byte entry: [0..3] VAN code, ASCII, NUL padded  [4] data length n (0..91)  [5..5+n) data
 * </pre>
 */
public class KPOSCardDataEncSpec2 implements Parcelable {

    static final int ENTRY_SIZE = 96;
    private static final int VAN_CODE_SIZE = 4;
    private static final int DATA_OFFSET = VAN_CODE_SIZE + 1;

    private String vanCode;
    private byte[] cardData;

    KPOSCardDataEncSpec2() {
    }

    protected KPOSCardDataEncSpec2(Parcel in) {
        vanCode = in.readString();
        cardData = in.createByteArray();
    }

    /** Reads one 96-byte entry; false when the VAN code is empty or the length does not fit. */
    boolean ParseData(byte[] entry) {
        if (entry == null || entry.length < ENTRY_SIZE) return false;
        int codeLength = 0;
        while (codeLength < VAN_CODE_SIZE && entry[codeLength] != 0) codeLength++;
        if (codeLength == 0) return false;
        int length = entry[VAN_CODE_SIZE] & 0xFF;
        if (length > ENTRY_SIZE - DATA_OFFSET) return false;
        vanCode = new String(entry, 0, codeLength, StandardCharsets.US_ASCII);
        cardData = new byte[length];
        System.arraycopy(entry, DATA_OFFSET, cardData, 0, length);
        return true;
    }

    public String GetVANCode() {
        return vanCode;
    }

    public byte[] GetCardDataBytes() {
        return cardData;
    }

    public static final Creator<KPOSCardDataEncSpec2> CREATOR = new Creator<KPOSCardDataEncSpec2>() {
        public KPOSCardDataEncSpec2 createFromParcel(Parcel in) { return new KPOSCardDataEncSpec2(in); }
        public KPOSCardDataEncSpec2[] newArray(int size) { return new KPOSCardDataEncSpec2[size]; }
    };

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vanCode);
        dest.writeByteArray(cardData);
    }
}
