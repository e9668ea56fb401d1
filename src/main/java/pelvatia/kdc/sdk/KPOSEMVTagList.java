// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A block of EMV tag-length-value data, kept as the bytes exchanged with the device.
 */
public class KPOSEMVTagList implements Parcelable {

    private final byte[] tlvs;

    /** Keeps the first length bytes of tlvs (zero-filled if tlvs is shorter). */
    public KPOSEMVTagList(byte[] tlvs, short length) {
        this.tlvs = new byte[Math.max(0, length)];
        if (tlvs != null) System.arraycopy(tlvs, 0, this.tlvs, 0, Math.min(this.tlvs.length, tlvs.length));
    }

    protected KPOSEMVTagList(Parcel in) {
        tlvs = in.createByteArray();
    }

    public short GetLength() {
        return (short) tlvs.length;
    }

    public byte[] GetTLVs() {
        return tlvs;
    }

    public static final Creator<KPOSEMVTagList> CREATOR = new Creator<KPOSEMVTagList>() {
        public KPOSEMVTagList createFromParcel(Parcel in) { return new KPOSEMVTagList(in); }
        public KPOSEMVTagList[] newArray(int size) { return new KPOSEMVTagList[size]; }
    };

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(tlvs);
    }
}
