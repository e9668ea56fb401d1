/*
 * Builds the shared base for background license tasks. The constructor points a LicenseService at
 * the web-service URLs from NativeLicense and at a single host. Subclasses do the server calls in
 * doInBackground and use buildSerialKey to identify the device. They store results through
 * writeLicenseData, which writes a JSON record and a certificate keyed by the license code.
 * onPostExecute then runs on the UI thread. On ERROR_LICENSE_NOT_FOUND it removes the local record
 * for mPromoCode, and it passes every status to the optional listener.
 */
package com.dalnedor.android.namirialfea.license.multilicense;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.dalnedor.android.namirialfea.license.NativeLicense;
import com.dalnedor.android.namirialfea.license.wsclient.license.LicenseService;
import com.dalnedor.android.namirialfea.license.wsclient.license.mrjLicSeLicenseRowData;
import com.dalnedor.android.utils.Android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs its work off the UI thread and hands back one LicenseTaskEndStatus. It has no
 * doInBackground of its own, so each subclass supplies the server flow.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
abstract class BaseLicenseTask extends AsyncTask<Object, Void, LicenseTaskEndStatus>
{
    //region BUILD SERIAL KEY
    /**
     * Build serial key used to identify device
     *
     * @param promoCode - promocode used to identify application
     *
     * @return - serial full key for service access
     *
     * @throws IllegalStateException - when READ_PHONE_STATE permission is not granted (Android 8.0 and above)
     */
    @SuppressLint("HardwareIds")
    final String buildSerialKey (String promoCode) throws SecurityException
    {
        String serialKey = null;
        String packageName;
        String deviceCode;

        // With no context, or with a null or empty promo code, no key is built and null is
        // returned.
        if(this.mContext != null)
        {
            packageName = this.mContext.getPackageName();

            if(promoCode != null && !promoCode.equals(""))
            {
                // From API 26 the serial number is only readable with READ_PHONE_STATE. Without
                // that permission the method throws an unchecked exception rather than returning
                // null.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    if(ContextCompat.checkSelfPermission(this.mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                    {
                        deviceCode = Build.getSerial();
                    }
                    else
                    {
                        throw new IllegalStateException("ACME FEA EXCEPTION: READ_PHONE_STATE permission not granted");
                    }
                }
                else
                {
                    deviceCode = Build.SERIAL;
                }

                // The string "unknown" is checked for along with null, as well as the serial
                // itself being null.
                if(deviceCode == null || deviceCode.equals("unknown"))
                {
                    //Fall back to the MAC address when the serial is not available
                    deviceCode = Android.getMacAddress();
                }

                // For example, serial "ABC123", package "com.example.app" and promo "P1" give
                // "ABC123-com.example.app-P1".
                serialKey = deviceCode + "-" + packageName + "-" + promoCode;
            }
        }

        return serialKey;
    }
    //endregion

    /**
     * Return the consumer major version
     *
     * @return - major version as integer
     */
    protected int getVerMajor()
    {
        // Together with getVerMinor and getVerBuild, this makes version 2.1.1, which
        // PromoCodeLicenseTask reports to the server. Subclasses may override any of the three.
        return 2;
    }

    /**
     * Return the consumer minor version
     *
     * @return - minor version as integer
     */
    protected int getVerMinor()
    {
        return 1;
    }

    /**
     * Return the consumer build version
     *
     * @return - build version as integer
     */
    protected int getVerBuild()
    {
        return 1;
    }

    @NonNull
    protected final String getPlatformName()
    {
        // Built again on every call from fixed arguments through convert. intern() makes equal
        // results share one String instance.
        return convert(154, 2, 11, "", true).intern();
    }

    // Created and pointed at its URLs and host by the constructor, then used by subclasses in
    // doInBackground.
    protected LicenseService mLicenseService;
    // Read by buildSerialKey, onPostExecute and writeLicenseData. writeLicenseData passes its
    // application context to NativeLicense.
    protected Context mContext;

    /**
     * Listener used to dispatch end of task event to UI
     */
    private OnLicenseTaskEndListener mListener;

    /**
     * Keep promocode selected for the current task
     */
    String mPromoCode;

    /**
     * Host to use for application license check
     */
    @NonNull
    private String mServerHost = "licensing.example";

    // Built at construction with the same arguments as getPlatformName.
    private final String mPlatformName = convert(154, 2, 11, "", true).intern();


    // Field initializers run before this body, so mServerHost already holds its default when it is
    // added as a host below.
    BaseLicenseTask(@NonNull Context context, OnLicenseTaskEndListener listener)
    {
        //Init license service
        this.mLicenseService = new LicenseService();
        this.mLicenseService.setBaseUrl(NativeLicense.getWSBaseURL(context));
        this.mLicenseService.setUrl(NativeLicense.getWSURL(context));

        // Clears the service's host list before adding mServerHost, so this host is the only one
        // this constructor adds.
        this.mLicenseService.clearHosts();
        this.mLicenseService.addHost(this.mServerHost);

        this.mContext = context;
        this.setOnLicenseTaskEndListener(listener);
    }

    // Runs on the UI thread after doInBackground, with its return value. status must be non-null,
    // or equals throws.
    @Override
    protected void onPostExecute(LicenseTaskEndStatus status)
    {
        //Remove previous cached information
        if(status.equals(LicenseTaskEndStatus.ERROR_LICENSE_NOT_FOUND))
        {
            LicenseManager manager = LicenseManager.getInstance();

            // With no promo code there is no stored license to look up, so only the listener is
            // notified.
            if(this.mPromoCode != null)
            {
                License oldLicense = manager.getLicense(this.mContext, this.mPromoCode);

                if(oldLicense != null)
                    NativeLicense.cleanMultiLicense(this.mContext, oldLicense.getLicenseCode());
            }
        }

        // The listener is optional. The cleanup above still runs when it is null.
        if(this.mListener != null)
        {
            this.mListener.onEnd(status);
        }

        super.onPostExecute(status);
    }

    // Can replace the listener set by the constructor, up to the moment onPostExecute reads it.
    protected void setOnLicenseTaskEndListener(OnLicenseTaskEndListener listener)
    {
        this.mListener = listener;
    }


    /**
     * Write license data retrieved from server
     * @param rowData - license and user data
     * @param certificate - certificate associated to the user
     * @param brand - license brand
     *
     * @return - end status as boolean
     */
    protected boolean writeLicenseData(mrjLicSeLicenseRowData rowData, String certificate, String brand) throws JSONException
    {
        // Returns true only if the save succeeded and both the brand and the certificate read back
        // non-empty under the same key. A JSONException from put propagates to the caller.
        boolean retVal;
        JSONObject licJSONObject = new JSONObject();

        //region LICENSE DATA
        licJSONObject.put("machineID",              rowData.getMachineID());
        licJSONObject.put("licenseCode",            rowData.getCode());
        licJSONObject.put("dealerCode",             rowData.getDealerCode());
        licJSONObject.put("promoCode",              rowData.getPromoCode());
        licJSONObject.put("brand",                  rowData.getwfnzBrandPrefix());
        licJSONObject.put("subscriptionState",      rowData.getwfnzSubscriptioState());
        licJSONObject.put("frozen",                 rowData.getFrozen());
        licJSONObject.put("note",                   rowData.getNote());
        licJSONObject.put("username",               rowData.getUserName());
        licJSONObject.put("userSocialNumber",       rowData.getUserSocialNumber());
        licJSONObject.put("userCompanyName",        rowData.getUserCompanyName());
        licJSONObject.put("userCompanyVAT",         rowData.getUserCompanyVAT());
        licJSONObject.put("userMailAddress",        rowData.getUserMailAddress());
        licJSONObject.put("userMailPECAddress",     rowData.getUserMailPECAddress());
        licJSONObject.put("userResidenceAddress",   rowData.getUserResidenceAddress());
        licJSONObject.put("userResidenceZipCode",   rowData.getUserResidenceZipCode());
        licJSONObject.put("userResidenceCity",      rowData.getUserResidenceCity());
        licJSONObject.put("userResidenceProvince",  rowData.getUserResidenceProvince());
        licJSONObject.put("userResidenceCountry",   rowData.getUserResidenceCountry());
        licJSONObject.put("userTels",               rowData.getUserTels());
        licJSONObject.put("userNote",               rowData.getUserNote());
        licJSONObject.put("invoiceName",            rowData.getInvoiceName());
        licJSONObject.put("invoiceVAT",             rowData.getInvoiceVAT());
        licJSONObject.put("invoiceMailPEC",         rowData.getInvoiceMailPEC());
        licJSONObject.put("invoiceAddress",         rowData.getInvoiceAddress());
        licJSONObject.put("invoiceZipCode",         rowData.getInvoiceZipCode());
        licJSONObject.put("invoiceCity",            rowData.getInvoiceCity());
        licJSONObject.put("invoiceProvince",        rowData.getInvoiceProvince());
        licJSONObject.put("invoiceCountry",         rowData.getInvoiceCountry());
        licJSONObject.put("invoiceTels",            rowData.getInvoiceTels());
        licJSONObject.put("invoiceNote",            rowData.getInvoiceNote());
        licJSONObject.put("expire",                 rowData.getwfnzSubscriptioDateEndUTCEpoch());
        // Local time of writing, in milliseconds since the epoch, set instead of any server value.
        licJSONObject.put("lastUpdate",             System.currentTimeMillis());
        //endregion

        String licCryptKey = rowData.getCode();
        // The record is stored as JSON text, keyed by the license code.
        String licCryptData = licJSONObject.toString();

        //Clean tmp license if still exists
        NativeLicense.cleanMultiLicense(this.mContext.getApplicationContext(), licCryptKey);

        retVal = NativeLicense.saveMultiLicense(this.mContext.getApplicationContext(), licCryptKey, licCryptData, certificate, brand);

        // Both values are read back from storage rather than trusted from the save result. A
        // partial write therefore counts as failure.
        String certificateBrand = NativeLicense.getMultiCertificateBrand(this.mContext.getApplicationContext(), licCryptKey);
        String tmpCertificate = NativeLicense.getMultiCertificate(this.mContext.getApplicationContext(), licCryptKey);

        return retVal && certificateBrand != null && !certificateBrand.equals("") && tmpCertificate != null && !tmpCertificate.equals("");
    }

    // Subtracted from every character in convert, after paramA has been added.
    private static int secretKey = 67;

    // Produces paramC characters in three steps: shift each character, rotate left by paramB, and
    // reverse when paramD is true. It needs str to have at least paramC characters and needs
    // paramB to be no more than paramC.
    private static String  convert (int paramA, int paramB, int paramC, String str, boolean paramD)
    {
        char[] ch;
        if (str != null){ch = str.toCharArray();}
        else{ch = null;}

        char[] res = new char[paramC];

        //Shift every char by the offset and the key
        for (int id0 = 0; id0 < paramC; id0++)
        {
            // Net shift is paramA minus secretKey, wrapping within the 16-bit char range. For
            // example, paramA 70 gives +3, so 'a' becomes 'd'.
            res[id0] = (char) (ch[id0] + paramA);
            res[id0] -= secretKey;
        }

        //Rotate left by paramB positions
        if (paramB > 0)
        {
            char[] tmp = new char[paramC];
            System.arraycopy(res, 0, tmp, 0, paramC);
            // Example: with paramC 4 and paramB 1, "abcd" gives id1 = 3. tmp[0] goes to res[3] and
            // tmp[1..3] go to res[0..2], giving "bcda".
            int id1 = paramC - paramB;
            System.arraycopy(tmp, 0, res, id1, paramB);
            System.arraycopy(tmp, paramB, res, 0, id1);
        }

        char[] out;
        // When reversing, "bcda" would become "adcb".
        if (paramD)
        {
            //Reverse the chars
            out = new char[paramC];
            for (int id0 = 0; id0 < paramC; id0++)
            {
                out[id0] = res[paramC - id0 - 1];
            }
        }
        else { out = res; }
        return new String(out);
    }

}
