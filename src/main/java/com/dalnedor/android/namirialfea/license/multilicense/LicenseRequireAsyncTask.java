/*
 * Asks the license web service to create a new license for the promo code or purchase data held in
 * a LicenseData, registers the user's certificate for it, and saves the result on the device.
 * setRequireLicenseData must run before the task executes, because doInBackground reads
 * licenseData without a null check. The background work runs in a fixed order: server online
 * check, promo code check, building and writing the license record, reading it back, fetching the
 * brand certificate, writing the user certificate, saving locally, and finally the frozen and
 * subscription checks. Every failure maps to a LicenseTaskEndStatus, and any exception becomes
 * ERROR_SERVER.
 */
package com.dalnedor.android.namirialfea.license.multilicense;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.dalnedor.android.namirialfea.license.NativeLicense;
import com.dalnedor.android.namirialfea.license.wsclient.license.mrjLicSeLicenseRowData;
import com.dalnedor.android.namirialfea.license.wsclient.license.mrjLicSeUserCertificatesRowData;

public class LicenseRequireAsyncTask extends BaseLicenseTask
{
    /**
     * Source of the promo code, brand, user and invoice fields and the certificate that are sent
     * to the server.
     */
    private LicenseData licenseData;

    public LicenseRequireAsyncTask( @NonNull Context context, OnLicenseTaskEndListener listener )
    {
        super( context, listener );
    }

    /**
     * If this is skipped, the first use of licenseData throws a NullPointerException, which the
     * catch block reports as ERROR_SERVER.
     */
    protected   void setRequireLicenseData( LicenseData licenseData )
    {
        this.licenseData = licenseData;
    }


    @Override
    protected LicenseTaskEndStatus doInBackground(Object... params)
    {
        try
        {

            // Checked first so that an offline server stops the task before any write.
            if (!mLicenseService.IsOnLine())
            {
                return LicenseTaskEndStatus.ERROR_SERVER_OFFLINE;
            }

            // Save promocode
            String promoCode = licenseData.getPromoCode();

            // Check promocode validity
            if (!promoCode.contains("PURCHASE:"))
            {
                // Only codes without the PURCHASE: marker are checked. Result 0 passes, -6 and -5
                // map to their own statuses, and any other value gives ERROR_PROMOCODE. A null
                // Integer would throw when unboxed in the switch and end as ERROR_SERVER.
                Integer promocodeerr = mLicenseService.LicenseCheckPromoCode(NativeLicense.getWSAuthCode(), promoCode, licenseData.getBrand(), NativeLicense.getProduct());
                switch (promocodeerr)
                {
                    case 0:
                        break;
                    case -6:
                        return LicenseTaskEndStatus.ERROR_PROMOCODE_NOT_EXISTS;
                    case -5:
                        return LicenseTaskEndStatus.ERROR_PROMOCODE_NOT_CONSISTENT;
                    default:
                        return LicenseTaskEndStatus.ERROR_PROMOCODE;
                }
            }

            // Create LicSE user prefix
            mrjLicSeLicenseRowData licsePrefixUser = mLicenseService.LicenseCtorPrefix(NativeLicense.getWSAuthCode(), licenseData.getBrand(), NativeLicense.getProduct());
            // A null template stops the task before any license data is built.
            if (licsePrefixUser == null)
            {
                return LicenseTaskEndStatus.ERROR_SERVER_LICENSECTORPREFIX;
            }

            // Get string with generated machine ID
            String machineID = buildSerialKey(promoCode);

            // Set data for the license
            licsePrefixUser.setMachineID(machineID);
            licsePrefixUser.setDealerCode("");
            if (!promoCode.contains("PURCHASE:"))
            {
                licsePrefixUser.setPromoCode(licenseData.getPromoCode());
            }
            else
            {
                // Takes the text after the marker and splits it on colons. For example,
                // "PURCHASE:A123:1700000000" gives order ID "A123" and timestamp 1700000000.
                // "PURCHASE:A123:" gives only one part, because split drops trailing empty
                // strings, so it returns ERROR_PURCHASEDATA. A non-numeric timestamp makes
                // Long.parseLong throw, which ends as ERROR_SERVER.
                int basePos = promoCode.indexOf("PURCHASE:");
                basePos += 9;
                String purchaseData = promoCode.substring(basePos);
                String[] purchaseDataSplitted = purchaseData.split(":");
                if (purchaseDataSplitted == null || purchaseDataSplitted.length != 2)
                {
                    return LicenseTaskEndStatus.ERROR_PURCHASEDATA;
                }
                if (purchaseDataSplitted[0] == null || purchaseDataSplitted[0].equals(""))
                {
                    return LicenseTaskEndStatus.ERROR_PURCHASEDATA;
                }
                String orderID = purchaseDataSplitted[0];
                String unixTimestamp = purchaseDataSplitted[1];
                licsePrefixUser.setOrderID(orderID);
                licsePrefixUser.setOrderPurchaseUTCEpoch(Long.parseLong(unixTimestamp));
                // For purchases the order ID and timestamp take the place of the promo code.
                licsePrefixUser.setPromoCode("");
            }

            licsePrefixUser.setRefVerMajor(getVerMajor());
            licsePrefixUser.setRefVerMinor(getVerMinor());
            licsePrefixUser.setRefVerBuild(getVerBuild());

            licsePrefixUser.setPlatform(1);
            int SDKVersion = Build.VERSION.SDK_INT;
            // The note records the device API level, for example "(api_level = 30)".
            licsePrefixUser.setNote("DalnedorFEA SDK Android (api_level = " + SDKVersion + ")");

            licsePrefixUser.setUserName(licenseData.getUserName());
            licsePrefixUser.setUserSocialNumber(licenseData.getUserSocialNumber());
            licsePrefixUser.setUserCompanyName(licenseData.getUserCompanyName());
            licsePrefixUser.setUserCompanyVAT(licenseData.getUserCompanyVAT());
            licsePrefixUser.setUserMailAddress(licenseData.getUserMailAddress());
            licsePrefixUser.setUserMailPECAddress(licenseData.getUserMailPECAddress());
            licsePrefixUser.setUserResidenceAddress(licenseData.getUserResidenceAddress());
            licsePrefixUser.setUserResidenceZipCode(licenseData.getUserResidenceZipCode());
            licsePrefixUser.setUserResidenceCity(licenseData.getUserResidenceCity());
            licsePrefixUser.setUserResidenceProvince(licenseData.getUserResidenceProvince());
            licsePrefixUser.setUserResidenceCountry(licenseData.getUserResidenceCountry());
            licsePrefixUser.setUserTels(licenseData.getUserTels());
            licsePrefixUser.setUserNote(licenseData.getUserNote());

            licsePrefixUser.setInvoiceName(licenseData.getInvoiceName());
            licsePrefixUser.setInvoiceVAT(licenseData.getInvoiceVAT());
            licsePrefixUser.setInvoiceMailPEC(licenseData.getInvoiceMailPEC());
            licsePrefixUser.setInvoiceAddress(licenseData.getInvoiceAddress());
            licsePrefixUser.setInvoiceZipCode(licenseData.getInvoiceZipCode());
            licsePrefixUser.setInvoiceCity(licenseData.getInvoiceCity());
            licsePrefixUser.setInvoiceProvince(licenseData.getInvoiceProvince());
            licsePrefixUser.setInvoiceCountry(licenseData.getInvoiceCountry());
            licsePrefixUser.setInvoiceTels(licenseData.getInvoiceTels());
            licsePrefixUser.setInvoiceNote(licenseData.getInvoiceNote());

            // Request only basic feature
            licsePrefixUser.setFeatures("");

            // Timestamp credentials are always sent empty.
            licsePrefixUser.setTimeStampUserName("");
            licsePrefixUser.setTimeStampUserPassword("");

            licsePrefixUser.getCode();

            // Create a certificate structure
            mrjLicSeUserCertificatesRowData licsePrefixUserCert = mLicenseService.UserCertificatesCtorPrefix(NativeLicense.getWSAuthCode(), licenseData.getBrand(), NativeLicense.getProduct());
            // The certificate template is fetched before the license is written, so a failure here
            // leaves nothing written on the server.
            if (licsePrefixUserCert == null)
                return LicenseTaskEndStatus.ERROR_SERVER_USERCERTIFICATE_DATA;


            // Send the request to write the license
            Integer result = mLicenseService.LicenseWriter(NativeLicense.getWSAuthCode(), licsePrefixUser);
            // Results 1 and -101 both continue to the read-back; any other result ends with
            // ERROR_SERVER_LICENSEWRITER.
            if (result == 1 || result == -101)
            {
                // Read back the written license
                mrjLicSeLicenseRowData licsePrefixUserRead = mLicenseService.LicenseReaderFromHardwarePrefix(NativeLicense.getWSAuthCode(), licenseData.getBrand(), NativeLicense.getProduct(), buildSerialKey(promoCode));

                // The lookup recomputes buildSerialKey(promoCode) and relies on it matching the
                // machine ID set on the written record.
                if (licsePrefixUserRead == null)
                    return LicenseTaskEndStatus.ERROR_SERVER_LICENSEREADERFROMHARDWAREPREFIX;

                // Save license code
                String licsePrefixUserReadCode = licsePrefixUserRead.getCode();

                // Update last version
                mLicenseService.LicenseWriterUpdateLastVersion(NativeLicense.getWSAuthCode(), licsePrefixUserReadCode, getVerMajor(), getVerMinor(), getVerBuild(), getPlatformName());

                // Read the certificate for the license
                String certFile = mLicenseService.CertificateReader(NativeLicense.getWSAuthCode(), licsePrefixUserReadCode);
                // At this point the license already exists on the server but nothing is saved
                // locally, so a later call can retry.
                if( certFile == null || certFile.equals("") )
                    return LicenseTaskEndStatus.ERROR_CERTIFICATE_BRAND_NOT_FOUND;

                // The same certificate is sent to the server here and passed to writeLicenseData
                // below.
                String certificate = licenseData.getCertificate();

                // Set user data
                licsePrefixUserCert.setInfo(licenseData.getUserName()+" - "+licenseData.getUserSocialNumber());

                // Set certificate key
                licsePrefixUserCert.setKey(licsePrefixUserReadCode);
                licsePrefixUserCert.setCertificate(certificate);

                // Write the certificate to server
                result = mLicenseService.UserCertificatesWriter(NativeLicense.getWSAuthCode(), licsePrefixUserCert);
                // Results 1 and -5 count as written. With -101 the task continues only if the
                // server returns the existing certificate record; any other result fails.
                if (result == 1 || result == -5)
                {
                    // Certificate written
                }
                else
                {
                    if (result != -101)
                    {
                        return LicenseTaskEndStatus.ERROR_SERVER_USERCERTIFICATESWRITER;
                    }

                    mrjLicSeUserCertificatesRowData licsePrefixUserCertRead = mLicenseService.UserCertificatesReader(NativeLicense.getWSAuthCode(), licsePrefixUserReadCode, licenseData.getBrand(), NativeLicense.getProduct());
                    if (licsePrefixUserCertRead == null)
                        return LicenseTaskEndStatus.ERROR_SERVER_USERCERTIFICATESWRITER;
                }

                // Write the license data locally
                if( writeLicenseData(licsePrefixUserRead, certificate, certFile ) == false )
                    return LicenseTaskEndStatus.ERROR_LICENSE_NOT_SAVED;

                // The license is saved locally before this check, so a frozen or expired license
                // is still stored but reported with a non-OK status.
                if (licsePrefixUserRead.getFrozen().intValue() != 0)
                {
                    return LicenseTaskEndStatus.LICENSE_FROZEN;
                }

                // A subscription state of zero or less is reported as expired.
                if (licsePrefixUserRead.getwfnzSubscriptioState() <= 0)
                {
                    return LicenseTaskEndStatus.LICENSE_EXPIRED;
                }

            }
            else
            {
                return LicenseTaskEndStatus.ERROR_SERVER_LICENSEWRITER;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Covers network errors, number parsing and null unboxing alike, so the caller cannot
            // tell them apart.
            return LicenseTaskEndStatus.ERROR_SERVER;
        }

        // Reached only when the license and certificate were written, saved locally, not frozen
        // and with a positive subscription state.
        return LicenseTaskEndStatus.OK;
    }

}
