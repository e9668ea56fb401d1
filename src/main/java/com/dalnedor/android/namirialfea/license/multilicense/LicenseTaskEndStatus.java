/*
 * Lists the outcomes a license task reports to its listener. Each has a numeric code from getValue
 * and a readable message from toString. Errors have negative codes, and success or license-state
 * results have codes of zero or above.
 */
package com.dalnedor.android.namirialfea.license.multilicense;

import android.support.annotation.NonNull;

@SuppressWarnings("WeakerAccess")
public enum LicenseTaskEndStatus
{
    /**
     * Codes -1 to -10 are single steps. Codes from -100 to -900 go in steps of 100.
     */
    ERROR_SERVER_OFFLINE(-1),
    ERROR_LICENSE_NOT_FOUND(-2),
    ERROR_CERTIFICATE_NOT_FOUND(-3),
    ERROR_CERTIFICATE_IS_EMPTY(-4),
    ERROR_CERTIFICATE_BRAND_NOT_FOUND(-5),
    ERROR_LICENSE_NOT_SAVED(-6),
    ERROR_PROMOCODE(-7),
    ERROR_PROMOCODE_NOT_EXISTS(-8),
    ERROR_PROMOCODE_NOT_CONSISTENT(-9),
    ERROR_SERVER_LICENSEREADERFROMHARDWAREPREFIX(-10),
    ERROR_SERVER_USERCERTIFICATE_DATA(-100),
    ERROR_NO_INTERNET_CONNECTION(-200),
    ERROR_SERVER_LICENSECTORPREFIX(-300),
    ERROR_SERVER_LICENSEWRITER(-400),
    ERROR_LICENSE_DATA_NOT_VALID(-500),
    ERROR_SERVER_USERCERTIFICATESWRITER(-600),
    ERROR_PURCHASEDATA(-700),
    ERROR_SERVER(-800),
    ERROR_PENDING_REQUEST(-900),

    /**
     * OK carries an empty message, so callers can check for an empty message to detect success.
     */
    OK(0),
    LICENSE_RECOVERED(1),
    LICENSE_FROZEN(2),
    LICENSE_EXPIRED(3);

    /**
     * Sets the internal value
     *
     * @param value int value
     */
    LicenseTaskEndStatus(final int value)
    {
        this.mValue = value;
    }

    /**
     * Returns the code set by the constructor, which is independent of ordinal order.
     */
    public final int getValue() { return this.mValue; }
    private final int mValue;

    /**
     * Same text as toString, so OK yields "".
     */
    public final String getMessage() { return this.toString(); }

    /**
     * Overriding toString changes only the display text. name() and valueOf still use the
     * identifiers.
     */
    @Override
    @NonNull
    public final String toString()
    {
        String ret;

        // Every constant has its own case. The default is reached only if a constant is added
        // without one.
        switch(this)
        {
            case OK:
                ret = "";
                break;
            case LICENSE_RECOVERED:
                ret = "License recovered";
                break;
            case LICENSE_FROZEN:
                ret = "License frozen";
                break;
            case LICENSE_EXPIRED:
                ret = "License expired";
                break;
            case ERROR_SERVER_OFFLINE:
                ret = "Error server is offline";
                break;
            case ERROR_LICENSE_NOT_FOUND:
                ret = "Error license not found";
                break;
            case ERROR_CERTIFICATE_NOT_FOUND:
                ret = "Error certificate not found";
                break;
            case ERROR_CERTIFICATE_IS_EMPTY:
                ret = "Error certificate is empty";
                break;
            case ERROR_CERTIFICATE_BRAND_NOT_FOUND:
                ret = "Error certificate brand not found";
                break;
            case ERROR_LICENSE_NOT_SAVED:
                ret = "Error license not saved";
                break;
            case ERROR_PROMOCODE:
                ret = "Error promocode";
                break;
            case ERROR_PROMOCODE_NOT_CONSISTENT:
                ret = "Error promocode is not consistent";
                break;
            case ERROR_PROMOCODE_NOT_EXISTS:
                ret = "Error promocode do not exists";
                break;
            case ERROR_SERVER_LICENSEREADERFROMHARDWAREPREFIX:
                ret = "Error server licensereaderfromhardwareprefix";
                break;
            case ERROR_SERVER_USERCERTIFICATE_DATA:
                ret = "Error server usercerificatedata";
                break;
            case ERROR_NO_INTERNET_CONNECTION:
                ret = "Error no internet connection";
                break;
            case ERROR_SERVER_LICENSECTORPREFIX:
                ret = "Error server licensectorprefix";
                break;
            case ERROR_LICENSE_DATA_NOT_VALID:
                ret = "Error license data not valid";
                break;
            case ERROR_SERVER_LICENSEWRITER:
                ret = "Error server licensewriter";
                break;
            case ERROR_SERVER_USERCERTIFICATESWRITER:
                ret = "Error server usercertificateswriter";
                break;
            case ERROR_PURCHASEDATA:
                ret = "Error purchase data";
                break;
            case ERROR_SERVER:
                ret = "Error server";
                break;
            case ERROR_PENDING_REQUEST:
                ret = "Error pending request";
                break;
            default:
                ret = "UNDEFINED STATUS";
                break;
        }

        return ret;
    }
}
