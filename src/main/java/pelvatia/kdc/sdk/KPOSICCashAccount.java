// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

/**
 * One account of an IC cash card (POS event 296): the bank code byte and the account number.
 */
public class KPOSICCashAccount implements Parcelable {

    private final short bankCode;
    private final byte[] account;

    KPOSICCashAccount(short bankCode, byte[] account) {
        this.bankCode = bankCode;
        this.account = account;
    }

    protected KPOSICCashAccount(Parcel in) {
        bankCode = (short) in.readInt();
        account = in.createByteArray();
    }

    public short GetBankCode() { return bankCode; }

    /** Account number bytes, or null when the card gave none. */
    public byte[] GetAccountBytes() { return account; }

    public String GetAccount() { return account == null ? null : new String(account, StandardCharsets.US_ASCII); }

    public static final Creator<KPOSICCashAccount> CREATOR = new Creator<KPOSICCashAccount>() {
        public KPOSICCashAccount createFromParcel(Parcel in) { return new KPOSICCashAccount(in); }
        public KPOSICCashAccount[] newArray(int size) { return new KPOSICCashAccount[size]; }
    };

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bankCode);
        dest.writeByteArray(account);
    }
}
