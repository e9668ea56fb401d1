/*
 * Base for background licence tasks, leaving the background work itself to subclasses. The
 * constructor points the shared LicenseService at the web-service URLs and at a host read from the
 * static character table. buildLicenseKey, getPlatformName and the version getters supply request
 * data. When a task ends, its result is treated as a LicenseTaskEndStatus: a not-found status
 * wipes stored licences, then the listener is told. writeLicenseData replaces stored licences with
 * a JSON record of a server row and checks the save by reading brand and certificate back.
 */
package com.dalnedor.android.namirialfea.license;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.dalnedor.android.namirialfea.license.wsclient.license.LicenseService;
import com.dalnedor.android.namirialfea.license.wsclient.license.mrjLicSeLicenseRowData;
import com.dalnedor.android.utils.Android;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

abstract class LicenseTask extends AsyncTask {

    // Encoded character table and key used to decode the class strings
    private static char[] encodedChars;
    private static long encodingKey;

    /**
     * Decoded once per instance at construction, before the constructor body runs, so it is ready
     * when the constructor adds it to the service.
     */
    private String host = decrypt(117, 25, '\u3348').intern();
    private final String platformName = decrypt(106, 11, '\0')
            .intern();

    protected LicenseService mLicenseService = new LicenseService();

    static {
        try {
            // 554 covers the largest slice read by decrypt, offset 544 plus length 10.
            char[] chars = new char[554];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 554);
            encodedChars = chars;
            encodingKey = -3215233844875464241L;
        } catch (Throwable thrown) {
            // rethrow never returns, and the throw only satisfies the compiler that the block ends
            // here.
            throw rethrow(thrown);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The raw AsyncTask hands over an Object, so this cast routes it to the typed overload;
        // any other result type fails here with ClassCastException.
        onPostExecute((License.LicenseTaskEndStatus) result);
    }

    // FEA Application Context
    protected Context mContext;

    private License.OnLicenseTaskEndListener listener;



    /**
     * The service is set up from the context argument before mContext is assigned, so nothing here
     * depends on the field.
     */
    LicenseTask(final Context context, final License.OnLicenseTaskEndListener listener) {
        mLicenseService.setBaseUrl(NativeLicense.getWSBaseURL(context));
        mLicenseService.setUrl(NativeLicense.getWSURL(context));
        mLicenseService.clearHosts();
        mLicenseService.addHost(host);
        mContext = context;
        setOnLicenseTaskEndListener(listener);
    }

    /**
     * Returns null when there is no context or the code is null or empty. Otherwise it returns
     * serial, separator, package name, separator, code: serial "ABC", package "p" and code "123"
     * give "ABC", the separator, "p", the separator, "123".
     */
    final String buildLicenseKey(String licenseCode) throws SecurityException {
        String deviceSerial = null;
        String packageName;

        // getPackageName from android context
        if (mContext == null)
            return null;
        packageName = mContext.getPackageName();

        // verify parameter
        if (licenseCode == null || licenseCode.equals(""))
            return null;

        // getSerial from android build data
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O the serial needs a runtime permission, so without it the user sees a
            // toast and the same text becomes the exception message.
            if (ContextCompat.checkSelfPermission(mContext, decrypt(0, 35, '\u9d56').intern()) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mContext, decrypt(35, 63, '\0').intern(), Toast.LENGTH_SHORT).show();
                throw new IllegalStateException(decrypt(35, 63, '\0').intern());
            }
            deviceSerial = Build.getSerial();
        } else {
            deviceSerial = Build.SERIAL;
        }
		
        // fall back to the MAC address when no usable serial number is available
        if (deviceSerial == null || deviceSerial.equals(decrypt(98, 7, '\0').intern()))
            deviceSerial = Android.getMacAddress();


        return new StringBuilder().append(deviceSerial).append(decrypt(105, 1, '\u0436').intern()).append(packageName).append(decrypt(105, 1, '\u0436').intern())
                .append(licenseCode).toString();
    }

    /**
     * These three getters give version 2.1.1 by default, and subclasses may override them.
     */
    protected int getVerMajor() {
        return 2;
    }

    protected int getVerMinor() {
        return 1;
    }

    protected int getVerBuild() {
        return 1;
    }

    protected final String getPlatformName() {
        return platformName;
    }

    /**
     * A null result throws NullPointerException on the equals call. On not-found, stored licences
     * are cleared before the listener runs, so the listener already sees empty storage.
     */
    protected void onPostExecute(License.LicenseTaskEndStatus result) {
        // if license not found, clear the stored licenses
        if (result.equals(License.LicenseTaskEndStatus.ERROR_LICENSE_NOT_FOUND))
            NativeLicense.cleanAllMultiLicenses(mContext);

        if (listener != null) {
            listener.onLicenseTaskEnd(result);
        }
        super.onPostExecute(result);
    }

    protected void setOnLicenseTaskEndListener(License.OnLicenseTaskEndListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true only when the save reports success and both the brand and certificate read back
     * for the licence code are non-empty.
     */
    protected boolean writeLicenseData(mrjLicSeLicenseRowData licData, String certCN,
                                       String certBrand) throws JSONException {
        boolean bRet = false;

        // Collect the license and user infos
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(decrypt(142, 9, '\0').intern(), licData.getMachineID());
        jsonObject.put(decrypt(151, 11, '\0').intern(), licData.getCode());
        jsonObject.put(decrypt(162, 10, '\u1dee').intern(), licData.getDealerCode());
        jsonObject.put(decrypt(172, 9, '\ua5a4').intern(), licData.getPromoCode());
        jsonObject.put(decrypt(181, 5, '\0').intern(), licData.getwfnzBrandPrefix());
        jsonObject.put(decrypt(186, 17, '\0').intern(), licData.getwfnzSubscriptioState());
        jsonObject.put(decrypt(203, 6, '\uc1cc').intern(), licData.getFrozen());
        jsonObject.put(decrypt(209, 4, '\ubef1').intern(), licData.getNote());
        jsonObject.put(decrypt(213, 8, '\uf8ab').intern(), licData.getUserName());
        jsonObject.put(decrypt(221, 16, '\0').intern(), licData.getUserSocialNumber());
        jsonObject.put(decrypt(237, 15, '\0').intern(), licData.getUserCompanyName());
        jsonObject.put(decrypt(252, 14, '\0').intern(), licData.getUserCompanyVAT());
        jsonObject.put(decrypt(266, 15, '\0').intern(), licData.getUserMailAddress());
        jsonObject.put(decrypt(281, 18, '\uaf6c').intern(), licData.getUserMailPECAddress());
        jsonObject.put(decrypt(299, 20, '\u6c50').intern(), licData.getUserResidenceAddress());
        jsonObject.put(decrypt(319, 20, '\u145a').intern(), licData.getUserResidenceZipCode());
        jsonObject.put(decrypt(339, 17, '\0').intern(), licData.getUserResidenceCity());
        jsonObject.put(decrypt(356, 21, '\u3d96').intern(), licData.getUserResidenceProvince());
        jsonObject.put(decrypt(377, 20, '\0').intern(), licData.getUserResidenceCountry());
        jsonObject.put(decrypt(397, 8, '\0').intern(), licData.getUserTels());
        jsonObject.put(decrypt(405, 8, '\0').intern(), licData.getUserNote());
        jsonObject.put(decrypt(413, 11, '\0').intern(), licData.getInvoiceName());
        jsonObject.put(decrypt(424, 10, '\ua5e4').intern(), licData.getInvoiceVAT());
        jsonObject.put(decrypt(434, 14, '\u81a7').intern(), licData.getInvoiceMailPEC());
        jsonObject.put(decrypt(448, 14, '\0').intern(), licData.getInvoiceAddress());
        jsonObject.put(decrypt(462, 14, '\uca58').intern(), licData.getInvoiceZipCode());
        jsonObject.put(decrypt(476, 11, '\u510b').intern(), licData.getInvoiceCity());
        jsonObject.put(decrypt(487, 15, '\u762c').intern(), licData.getInvoiceProvince());
        jsonObject.put(decrypt(502, 14, '\0').intern(), licData.getInvoiceCountry());
        jsonObject.put(decrypt(516, 11, '\ucc17').intern(), licData.getInvoiceTels());
        jsonObject.put(decrypt(527, 11, '\0').intern(), licData.getInvoiceNote());
        // Key/value pairs map the row fields one to one; a duplicate decoded key would overwrite
        // the earlier value in the JSONObject.
        jsonObject.put(decrypt(538, 6, '\0').intern(), licData.getwfnzSubscriptioDateEndUTCEpoch());

        // Stores the write time in milliseconds since the epoch, next to the row data.
        jsonObject.put(decrypt(544, 10, '\u46b5').intern(), System.currentTimeMillis() );

        // convert to string
        String storageInfo = jsonObject.toString();


        // save the license data
        NativeLicense.cleanAllMultiLicenses(mContext);
        // Every stored licence was cleared just above, so if this save fails no licence is left in
        // storage.
        if (NativeLicense.saveMultiLicense(mContext, licData.getCode(), storageInfo, certCN,
                certBrand)) {
            bRet = true;
        }

        // extract the brand and certificate name
        String brand = NativeLicense.getMultiCertificateBrand(mContext, licData.getCode());
        String cn = NativeLicense.getMultiCertificate(mContext, licData.getCode());

        // Reading back through NativeLicense checks what storage actually holds, not only the save
        // call's return value.
        if (brand == null || brand.equals("") || cn == null || cn.equals("")) {
            bRet = false;
        }

        return bRet;
    }

    // Decodes a string from the encoded character table
    private static String decrypt(int offset, int length, char mask) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            // Each character is XORed with the index times the key, then with the mask, and the
            // char cast keeps the low 16 bits; at index 0 only the mask changes the table
            // character.
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * encodingKey ^ mask);
        }
        return new String(chars);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast erases to Throwable, so checked exceptions escape without being
        // declared.
        throw (T) thrown;
    }

}
