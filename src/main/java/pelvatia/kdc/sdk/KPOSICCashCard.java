// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An IC cash card read (POS event 295): card type, card number, KSN, checksum and the encrypted
 * card data, each as the fixed-size field the device sent.
 */
public class KPOSICCashCard implements Parcelable {

    private final byte[] cardType;
    private final byte[] cardNumber;
    private final byte[] ksn;
    private final byte[] checksum;
    private final byte[] cardData;

    KPOSICCashCard(byte[] cardType, byte[] cardNumber, byte[] ksn, byte[] checksum, byte[] cardData) {
        this.cardType = cardType;
        this.cardNumber = cardNumber;
        this.ksn = ksn;
        this.checksum = checksum;
        this.cardData = cardData;
    }

    protected KPOSICCashCard(Parcel in) {
        cardType = in.createByteArray();
        cardNumber = in.createByteArray();
        ksn = in.createByteArray();
        checksum = in.createByteArray();
        cardData = in.createByteArray();
    }

    public byte[] GetCardTypeBytes() { return cardType; }
    public byte[] GetCardNumberBytes() { return cardNumber; }
    public byte[] GetKSNBytes() { return ksn; }
    public byte[] GetCheckSumBytes() { return checksum; }
    public byte[] GetCardDataBytes() { return cardData; }

    public static final Creator<KPOSICCashCard> CREATOR = new Creator<KPOSICCashCard>() {
        public KPOSICCashCard createFromParcel(Parcel in) { return new KPOSICCashCard(in); }
        public KPOSICCashCard[] newArray(int size) { return new KPOSICCashCard[size]; }
    };

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(cardType);
        dest.writeByteArray(cardNumber);
        dest.writeByteArray(ksn);
        dest.writeByteArray(checksum);
        dest.writeByteArray(cardData);
    }
}
