// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

/**
 * One EMV application offered by a card for selection (POS event 260).
 */
public class KPOSEMVApplication implements Parcelable {

    private short index;
    private short priority;
    private byte[] name;

    KPOSEMVApplication() {
    }

    protected KPOSEMVApplication(Parcel in) {
        index = (short) in.readInt();
        priority = (short) in.readInt();
        name = in.createByteArray();
    }

    void SetIndex(short index) { this.index = index; }
    void SetPriority(short priority) { this.priority = priority; }
    void SetName(byte[] name) { this.name = name; }

    /** Index to pass to KDCReader.SelectEMVApplication_POS. */
    public short GetIndex() { return index; }
    public short GetPriority() { return priority; }
    /** Application label, or null when the card gave none. */
    public String GetName() { return name == null ? null : new String(name, StandardCharsets.US_ASCII); }

    public static final Creator<KPOSEMVApplication> CREATOR = new Creator<KPOSEMVApplication>() {
        public KPOSEMVApplication createFromParcel(Parcel in) { return new KPOSEMVApplication(in); }
        public KPOSEMVApplication[] newArray(int size) { return new KPOSEMVApplication[size]; }
    };

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeInt(priority);
        dest.writeByteArray(name);
    }
}
