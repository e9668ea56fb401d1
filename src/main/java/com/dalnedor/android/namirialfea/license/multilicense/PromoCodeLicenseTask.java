/*
 * Fetches the license for a promo code from the server and stores it on the device. The brand is
 * derived from the promo code. The task checks that the server is online, then looks up the
 * license by the device serial key. It reports the client version, reads the user certificate and
 * its brand, and saves everything through writeLicenseData. The end status is chosen by the first
 * step that fails; otherwise the saved license's frozen and subscription flags decide it. Any
 * exception is turned into ERROR_SERVER.
 */
package com.dalnedor.android.namirialfea.license.multilicense;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dalnedor.android.namirialfea.license.LicenseUtils;
import com.dalnedor.android.namirialfea.license.NativeLicense;
import com.dalnedor.android.namirialfea.license.wsclient.license.mrjLicSeLicenseRowData;
import com.dalnedor.android.namirialfea.license.wsclient.license.mrjLicSeUserCertificatesRowData;

/**
 * Task used to get a new license using promo code and save it locally
 */
final class PromoCodeLicenseTask extends BaseLicenseTask
{
    //region PRIVATE FIELDS
    private String mBrand;
    //endregion

    PromoCodeLicenseTask(@NonNull Context context, String promoCode, OnLicenseTaskEndListener listener)
    {
        // The base constructor must run first, because it sets up mLicenseService and mContext.
        super(context, listener);

        this.mBrand = LicenseUtils.getBrandByPromoCode(promoCode);
        // Kept in the base-class field because buildSerialKey uses it, and because onPostExecute
        // uses it to clean up on ERROR_LICENSE_NOT_FOUND.
        this.mPromoCode = promoCode;
    }

    //region LICENSE TO USER
    private LicenseTaskEndStatus fetchLicense()
    {
        // Every path below reassigns this value, so OK is only a placeholder.
        LicenseTaskEndStatus status = LicenseTaskEndStatus.OK;

        try
        {
            String licenseKey;
            mrjLicSeLicenseRowData licenseRowData;
            mrjLicSeUserCertificatesRowData certificatesRowData;
            String certificate;
            String certificateBrand;

            if( this.mLicenseService.IsOnLine())
            {
                // The device key comes from buildSerialKey. If permission is missing, its
                // exception ends in the catch below as ERROR_SERVER.
                if(( licenseRowData = this.mLicenseService.LicenseReaderFromHardwarePrefix( NativeLicense.getWSAuthCode(),
                    this.mBrand, NativeLicense.getProduct(), this.buildSerialKey(this.mPromoCode))) != null)
                {
                    licenseKey = licenseRowData.getCode();

                    // Reports version 2.1.1 and the platform name. The call's result does not
                    // affect the status.
                    this.mLicenseService.LicenseWriterUpdateLastVersion(NativeLicense.getWSAuthCode(),
                                                                        licenseKey,
                                                                        this.getVerMajor(),
                                                                        this.getVerMinor(),
                                                                        this. getVerBuild(),
                                                                        this.getPlatformName());

                    if(( certificatesRowData = this.mLicenseService.UserCertificatesReader( NativeLicense.getWSAuthCode(),
                                                                                            licenseKey,
                                                                                            this.mBrand,
                                                                                            NativeLicense.getProduct())) != null )
                    {
                        // Both a null and an empty certificate map to ERROR_CERTIFICATE_IS_EMPTY.
                        if( (certificate = certificatesRowData.getCertificate()) != null && !certificate.equals("") )
                        {
                            certificateBrand    = this.mLicenseService.CertificateReader(NativeLicense.getWSAuthCode(), licenseKey);

                            if(certificateBrand != null && !certificateBrand.equals(""))
                            {
                                // A JSONException here also ends in the catch as ERROR_SERVER, not
                                // ERROR_LICENSE_NOT_SAVED.
                                if(this.writeLicenseData(licenseRowData, certificate, certificateBrand))
                                {
                                    // Frozen wins over expiry. A frozen license with an active
                                    // subscription still ends as LICENSE_FROZEN, and the license
                                    // stays saved either way.
                                    if(licenseRowData.getFrozen() != 0)
                                    {
                                        status = LicenseTaskEndStatus.LICENSE_FROZEN;
                                    }
                                    else if( licenseRowData.getwfnzSubscriptioState() > 0 )
                                    {

                                        status = LicenseTaskEndStatus.OK;
                                    }
                                    else
                                    {
                                        status = LicenseTaskEndStatus.LICENSE_EXPIRED;
                                    }
                                }
                                else
                                {
                                    status = LicenseTaskEndStatus.ERROR_LICENSE_NOT_SAVED;
                                }
                            }
                            else
                            {
                                status = LicenseTaskEndStatus.ERROR_CERTIFICATE_BRAND_NOT_FOUND;
                            }
                        }
                        else
                        {
                            status = LicenseTaskEndStatus.ERROR_CERTIFICATE_IS_EMPTY;
                        }
                    }
                    else
                    {
                        status = LicenseTaskEndStatus.ERROR_CERTIFICATE_NOT_FOUND;
                    }
                }
                else
                {
                    status = LicenseTaskEndStatus.ERROR_LICENSE_NOT_FOUND;
                }
            }
            else
            {
                status = LicenseTaskEndStatus.ERROR_SERVER_OFFLINE;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            status = LicenseTaskEndStatus.ERROR_SERVER;
        }

        return status;
    }
    //endregion

    @Override
    protected final LicenseTaskEndStatus doInBackground(Object[] params)
    {
        // The params passed to execute are ignored, because all inputs come from the constructor.
        return this.fetchLicense();
    }
}
