// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * In/out argument of the UHF tag calls: the caller picks how tag IDs and data are exchanged
 * (raw bytes or hex characters) and gets back the error code from the reply header ("H" and four
 * hex digits; 0 is success).
 */
public class UHFStatus {

    private final KDCConstants.UHFDataFormat dataFormat;
    private int errorCode;

    /** Tag IDs and data as raw bytes. */
    public UHFStatus() {
        this(KDCConstants.UHFDataFormat.BINARY);
    }

    public UHFStatus(KDCConstants.UHFDataFormat dataFormat) {
        this.dataFormat = dataFormat;
    }

    public KDCConstants.UHFDataFormat GetUHFDataFormat() {
        return dataFormat;
    }

    public int GetErrorCode() {
        return errorCode;
    }

    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
