package com.dalnedor.android.namirialfea.license.multilicense;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalnedor.android.namirialfea.license.NativeLicense;
import com.dalnedor.android.utils.Network;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multilicense manager class
 */
public class LicenseManager
{
    /**
     * The single shared instance holds this state. Promo code, test mode and the multilicense flag
     * start as empty, false and false, and keep whatever was last set.
     */
    private String promoCode = "";
    private boolean testMode = false;
    private boolean multiLicense = false;

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static LicenseManager instance = new LicenseManager();

    /**
     * True while a recovery or require call is running. Every entry point returns
     * ERROR_PENDING_REQUEST while it is set, so only one such call runs at a time.
     */
    boolean pending = false;


    /**
     * Private: obtain the manager through getInstance.
     */
    private LicenseManager()
    {

    }

    public boolean isMultiLicense()
    {
        return multiLicense;
    }


    public void setMultiLicense( boolean attivo )
    {
        multiLicense = attivo;
    }



    /**
     * Gets the license manager instance
     * @return LicenseManager
     */
    public static LicenseManager getInstance( )
    {
        return instance;
    }


    /**
     * Gets current promocode
     * @return string
     */
    public String getCurrentPromocode( )
    {
        return promoCode;
    }


    /**
     * Select current promocode
     * @param promoCode promo code
     */
    public void setCurrentPromocode( @NonNull String promoCode )
    {
        this.promoCode = promoCode;
    }


    /**
     * If true use test licenses
     * @return bool
     */
    public boolean isTestMode( )
    {
        return testMode;
    }

    /**
     * Set the test mode
     * @param testMode test mode
     */
    public void setTestMode( boolean testMode )
    {
        this.testMode = testMode;
    }


    /**
     * Gets the current selected license
     * @param context
     * @return Selected license or NULL if promocode is not valid
     */
    @Nullable public License getSelectedLicense( @NonNull Context context )
    {
        // Uses the promo code stored with setCurrentPromocode. Returns null when no listed license
        // matches it. Test licenses are only listed in test mode.
        return getLicense( context.getApplicationContext(), promoCode );
    }


    /**
     * Gets all valid license
     * @param context
     * @return List of license
     */
    @NonNull public List<License> getLicenses( @NonNull Context context )
    {
        Context appContext = context.getApplicationContext();

        // Works on a copy of what is stored locally. An empty store gives an empty list, never
        // null.
        ArrayList<License> licenses = new ArrayList<>( loadMultiLicenses( appContext ) );

        ArrayList<License> licencenza = new ArrayList<>();

        // NTL-brand licenses are skipped unless test mode is on. The brand compare ignores case.
        // Recovery is only attempted for licenses whose update is overdue, because the && stops at
        // the first false.
        for( License license : licenses )
        {
            // Test licenses
            if( license.getBrand().equalsIgnoreCase("NTL") == true && testMode == false )
                continue;

            // If license update is overdue and not found on the server, remove it
            if( license.isUpdateOverdue() == true &&
                    license.recovery( appContext ) == LicenseTaskEndStatus.ERROR_LICENSE_NOT_FOUND )
            {
                // Reached only when the update is overdue and recovery reports the license as not
                // found. Any other recovery result keeps the license.
                license.remove( appContext );
                break;
            }

            licencenza.add( license );

        }

        return licencenza;
    }


    /**
     * Gets all test licenses for test
     * @param context
     * @return List of license
     */
    @NonNull public List<License> getTestLicenses( @NonNull Context context )
    {
        Context appContext = context.getApplicationContext();

        ArrayList<License> licenses = new ArrayList<>( loadMultiLicenses( appContext ) );

        ArrayList<License> licencenza = new ArrayList<>();

        for( License license : licenses )
        {
            // Inverse filter of getLicenses: only NTL-brand licenses are kept, whatever the test
            // mode.
            if( license.getBrand().equalsIgnoreCase("NTL") == false )
                continue;

            // If license update is overdue and not found on the server, remove it
            if( license.isUpdateOverdue() == true &&
                    license.recovery( appContext ) == LicenseTaskEndStatus.ERROR_LICENSE_NOT_FOUND )
            {
                license.remove( appContext );
                break;
            }

            licencenza.add( license );

        }

        return licencenza;
    }


    /**
     * Gets a specific license if valid, from a promocode
     * @param context
     * @param promoCode
     * @return Valid license or NULL
     */
    @Nullable public License getLicense( @NonNull Context context, @NonNull String promoCode )
    {
        Context appContext = context.getApplicationContext();

        List<License> allLicenses;

        // In normal mode NTL licenses are filtered out entirely, so a test promo code yields null.
        if( isTestMode() == true )
        {
            allLicenses = getLicenses( appContext.getApplicationContext() );
            allLicenses.addAll( getTestLicenses( appContext.getApplicationContext() ) );
        }
        else
            allLicenses = getLicenses( appContext );

        License selectedLicense = null;

        // The loop does not stop at the first hit. When several licenses share the promo code
        // (compared ignoring case), the last one in list order is returned.
        for( License license : allLicenses )
        {
            if( license.getPromoCode().equalsIgnoreCase( promoCode ) == true )
            {
                selectedLicense = license;
            }
        }

        return selectedLicense;
    }



    /**
     * Require a valid license for the fea, it's a sync task
     * @param context
     * @param licenseData
     * @return TaskStatus
     */
    @NonNull public LicenseTaskEndStatus requireLicense( @NonNull Context context, @NonNull LicenseData licenseData )
    {
        Context appContext = context.getApplicationContext();

        // Checked first, so a rejected call has no side effects and leaves the running request's
        // flag alone.
        if( pending == true )
            return LicenseTaskEndStatus.ERROR_PENDING_REQUEST;

        LicenseTaskEndStatus returnCode = LicenseTaskEndStatus.OK;

        // Activate sdk and ws_client
        NativeLicense.activate( appContext );

        // Check if license data is valid
        if( licenseData.isDataValid() == false )
            return LicenseTaskEndStatus.ERROR_LICENSE_DATA_NOT_VALID;

        // Check internet connection
        if( Network.isNetworkAvailable( appContext ) == false )
            return LicenseTaskEndStatus.ERROR_NO_INTERNET_CONNECTION;

        // First try to recovery the license
        returnCode = recoveryLicense( appContext, licenseData.getPromoCode() );

        // Set only after the recovery step, because recoveryLicense refuses to run while the flag
        // is set. From here on it covers the require call.
        pending = true;

        // Check result of the recovery
        switch( returnCode )
        {
            // A successful recovery is reported as LICENSE_RECOVERED rather than OK, so the caller
            // sees that no new license was requested.
            case OK:
            {
                // All was ok, return the new ok code
                returnCode = LicenseTaskEndStatus.LICENSE_RECOVERED;
            }
            break;

            // License or certificate not found, if network available create a new one
            case ERROR_LICENSE_NOT_FOUND:
            // Only these three outcomes lead to a new license request. Every other recovery result
            // is returned unchanged, including ERROR_PENDING_REQUEST and
            // ERROR_NO_INTERNET_CONNECTION.
            case ERROR_CERTIFICATE_NOT_FOUND:
            case ERROR_CERTIFICATE_IS_EMPTY:
            {
                // Check network connection for certificate recovery
                if( Network.isNetworkAvailable( appContext ) == false )
                {
                    // Connectivity is checked again, since it may have changed during the recovery
                    // call.
                    returnCode = LicenseTaskEndStatus.ERROR_NO_INTERNET_CONNECTION;
                }
                else
                {
                    // Create a new one
                    returnCode = licenseData.require( appContext, licenseData );
                }
            }
        }

        // The switch has no early return, so the flag is cleared on every path that set it.
        pending = false;

        return returnCode;
    }

    /**
     * Require a valid license for the fea, it's an async task
     * @param context
     * @param licenseData
     * @param listener
     */
    public void requireLicense( @NonNull final Context context, @NonNull final LicenseData licenseData, @NonNull final OnLicenseTaskEndListener listener )
    {
        final Context appContext = context.getApplicationContext();

        // This method never sets the flag itself. The recoveryLicense call at the end sets it, and
        // clears it before listener2 runs.
        if( pending == true )
        {
            listener.onEnd( LicenseTaskEndStatus.ERROR_PENDING_REQUEST );
            return;
        }

        // Activate sdk and ws_client
        NativeLicense.activate( appContext );

        // Check if license data is valid
        if( licenseData.isDataValid() == false )
        {
            pending = false;
            listener.onEnd( LicenseTaskEndStatus.ERROR_LICENSE_DATA_NOT_VALID );
            return;
        }

        // Check internet connection
        if( Network.isNetworkAvailable( appContext ) == false )
        {
            pending = false;
            listener.onEnd( LicenseTaskEndStatus.ERROR_NO_INTERNET_CONNECTION );
            return;
        }


        // Maps the recovery outcome the same way as the synchronous version. OK becomes
        // LICENSE_RECOVERED, the three not-found codes trigger a new request, and anything else is
        // forwarded unchanged.
        final OnLicenseTaskEndListener listener2 = new OnLicenseTaskEndListener()
        {
            @Override
            public final void onEnd( @NonNull LicenseTaskEndStatus returnCode )
            {
                switch( returnCode )
                {
                    case OK:
                    {
                        // All was ok, return the new ok code
                        pending = false;
                        listener.onEnd( LicenseTaskEndStatus.LICENSE_RECOVERED );
                    }
                    break;

                    // License or certificate not found, if network available create a new one
                    case ERROR_LICENSE_NOT_FOUND:
                    case ERROR_CERTIFICATE_NOT_FOUND:
                    case ERROR_CERTIFICATE_IS_EMPTY:
                    {
                        // Check network connection for certificate recovery
                        if( Network.isNetworkAvailable( appContext ) == false )
                            listener.onEnd( LicenseTaskEndStatus.ERROR_NO_INTERNET_CONNECTION );
                        else
                            // Create a new one
                            licenseData.require( appContext, licenseData, new OnLicenseTaskEndListener()
                            {
                                @Override public final void onEnd( @NonNull LicenseTaskEndStatus returnCode )
                                {
                                    // Cleared before notifying, so the caller's listener may start
                                    // another request.
                                    pending = false;
                                    listener.onEnd( returnCode );
                                    return;
                                }


                            } );
                    }
                    break;

                    default:
                    {
                        pending = false;
                        listener.onEnd( returnCode );
                    }

                }

            }

        };

        // Recovery runs first. A new license is only requested from inside listener2, after
        // recovery has reported back.
        recoveryLicense( appContext, licenseData.getPromoCode(), listener2 );

    }

    /**
     * Try to recovery a valid license for the fea, it's an async task
     * @param context
     * @param promoCode
     * @param listener
     */
    public void recoveryLicense( @NonNull Context context, @NonNull String promoCode, @NonNull OnLicenseTaskEndListener listener )
    {
        // Wraps the promo code in a blank License. Only the promo code is set before recovery.
        License license = new License();
        license.setPromoCode( promoCode );
        recoveryLicense( context, license, listener );
    }


    /**
     * Try to recovery a valid license for the fea, it's an async task
     * @param context
     * @param license
     * @param listener
     */
    public void recoveryLicense( @NonNull final Context context, @NonNull final License license, @NonNull final OnLicenseTaskEndListener listener )
    {
        Context appContext = context.getApplicationContext();

        if( pending == true )
        {
            listener.onEnd( LicenseTaskEndStatus.ERROR_PENDING_REQUEST );
            return;
        }

        // Activate sdk and ws_client
        NativeLicense.activate( appContext );

        // Check internet connection
        if( Network.isNetworkAvailable( appContext ) == false )
        {
            pending = false;
            listener.onEnd( LicenseTaskEndStatus.ERROR_NO_INTERNET_CONNECTION );
            return;
        }

        // Set only after the checks pass, so early failures leave the flag as it was.
        pending = true;

        // Inside the anonymous listener, this refers to the listener, so the manager is kept in a
        // local to clear its flag.
        LicenseManager manager = this;

        OnLicenseTaskEndListener listener2 = new OnLicenseTaskEndListener()
        {
            @Override
            public final void onEnd( @NonNull LicenseTaskEndStatus status )
            {
                // Cleared before the caller is notified, so the caller's listener can start
                // another request.
                manager.pending = false;
                listener.onEnd( status );
            }

        };

        license.recovery( appContext, listener2 );
    }


    /**
     * Try to recovery a valid license for the fea, it's a sync task
     * @param context
     * @param promoCode
     * @return Task status code
     */
    @NonNull public LicenseTaskEndStatus recoveryLicense( @NonNull Context context, @NonNull String promoCode )
    {
        License license = new License();
        license.setPromoCode( promoCode );
        return recoveryLicense( context, license );
    }


    /**
     * Try to recovery a valid license for the fea, it's a sync task
     * @param context
     * @param license
     * @return Task status code
     */
    @NonNull public LicenseTaskEndStatus recoveryLicense( @NonNull Context context, @NonNull License license )
    {
        Context appContext = context.getApplicationContext();

        if( pending == true )
            return LicenseTaskEndStatus.ERROR_PENDING_REQUEST;

        // Activate sdk and ws_client
        NativeLicense.activate( appContext );

        // Check internet connection
        if( Network.isNetworkAvailable( appContext ) == false )
            return LicenseTaskEndStatus.ERROR_NO_INTERNET_CONNECTION;


        // The flag brackets only the blocking recovery call.
        pending = true;

        LicenseTaskEndStatus status = license.recovery( appContext );

        pending = false;

        return status;
    }


    /**
     * Gets all local multi licenses
     * @return List of multi licenses
     */
    private static List<License> loadMultiLicenses( @NonNull Context context )
    {
        // Returns an empty list, never null, when nothing is stored or every entry fails to parse.
        ArrayList<License> licenses = new ArrayList<>();

        NativeLicense.activate( context );

        String[] licenseCodes = NativeLicense.getMultiLicenseCodes(context);

        // A null or empty code array means no stored licenses.
        if( licenseCodes != null && licenseCodes.length > 0 )
        {
            for( String licCode : licenseCodes )
            {
                String licString = NativeLicense.getMultiLicense( context, licCode );

                // Codes with no stored data are skipped.
                if( licString != null )
                {

                    License license = null;

                    try
                    {
                        license = new License();

                        // licenseCode is the only required field. getString throws when it is
                        // missing, which drops this entry. Every other field falls back to an
                        // empty string or 0 through the opt calls.
                        JSONObject licNode = new JSONObject( licString );

                        final String machineID = licNode.optString( "machineID" );
                        final long expire = licNode.optLong( "expire" );
                        final long lastUpdate = licNode.optLong( "lastUpdate" );
                        final int subscriptionState = licNode.optInt( "subscriptionState" );
                        final int frozen = licNode.optInt( "frozen" );
                        final String code = licNode.getString( "licenseCode" );
                        final String dealerCode = licNode.optString( "dealerCode" );
                        final String promoCode = licNode.optString( "promoCode" );
                        final String brand = licNode.optString( "brand" );

                        final String note = licNode.optString( "note" );
                        final String userName = licNode.optString( "username" );
                        final String userSocialNumber = licNode.optString( "userSocialNumber" );
                        final String userCompanyName = licNode.optString( "userCompanyName" );
                        final String userCompanyVAT= licNode.optString( "userCompanyVAT" );
                        final String userMailAddress = licNode.optString( "userMailAddress" );
                        final String userMailPECAddress = licNode.optString( "userMailPECAddress" );
                        final String userResidenceAddress = licNode.optString( "userResidenceAddress" );
                        final String userResidenceZipCode = licNode.optString( "userResidenceZipCode" );
                        final String userResidenceCity = licNode.optString( "userResidenceCity" );
                        final String userResidenceProvince = licNode.optString( "userResidenceProvince" );
                        final String userResidenceCountry = licNode.optString( "userResidenceCountry" );
                        final String userTels = licNode.optString( "userTels" );
                        final String userNote = licNode.optString( "userNote" );
                        final String invoiceName = licNode.optString( "invoiceName" );
                        final String invoiceVAT = licNode.optString( "invoiceVAT" );
                        final String invoiceMailPEC = licNode.optString( "invoiceMailPEC" );
                        final String invoiceAddress = licNode.optString( "invoiceAddress" );
                        final String invoiceZipCode = licNode.optString( "invoiceZipCode" );
                        final String invoiceCity = licNode.optString( "invoiceCity" );
                        final String invoiceProvince = licNode.optString( "invoiceProvince" );
                        final String invoiceCountry = licNode.optString( "invoiceCountry" );
                        final String invoiceTels = licNode.optString( "invoiceTels" );
                        final String invoiceNote = licNode.optString( "invoiceNote" );

                        // Set all fields
                        license.setMachineID( machineID );
                        license.setExpire( expire );
                        license.setLastUpdate( lastUpdate );
                        license.setSubscriptionState( subscriptionState );
                        license.setFrozen( frozen );
                        license.setLicenseCode( code);
                        license.setDealerCode( dealerCode );
                        license.setPromoCode( promoCode );
                        license.setBrand( brand );
                        license.setUserName( userName );
                        license.setUserSocialNumber( userSocialNumber );
                        license.setUserCompanyName( userCompanyName );
                        license.setUserCompanyVAT( userCompanyVAT );
                        license.setUserMailAddress( userMailAddress );
                        license.setUserMailPECAddress( userMailPECAddress );
                        license.setUserResidenceAddress( userResidenceAddress );
                        license.setUserResidenceZipCode( userResidenceZipCode );
                        license.setUserResidenceCity( userResidenceCity );
                        license.setUserResidenceProvince( userResidenceProvince );
                        license.setUserResidenceCountry( userResidenceCountry );
                        license.setUserResidenceProvince( userResidenceProvince );
                        license.setUserTels( userTels );
                        license.setUserNote( userNote );
                        license.setInvoiceName( invoiceName );
                        license.setInvoiceVAT( invoiceVAT );
                        license.setInvoiceMailPEC( invoiceMailPEC );
                        license.setInvoiceAddress( invoiceAddress );
                        license.setInvoiceZipCode( invoiceZipCode );
                        license.setInvoiceCity( invoiceCity );
                        license.setInvoiceProvince( invoiceProvince );
                        license.setInvoiceCountry( invoiceCountry );
                        license.setInvoiceTels( invoiceTels );
                        license.setInvoiceNote( invoiceNote );

                        // Added only after all fields are set, so a parse failure never leaves a
                        // half-filled license in the list.
                        licenses.add( license );

                    }
                    catch( JSONException e )
                    {
                        // A bad entry is logged and skipped, and the remaining codes are still
                        // loaded.
                        e.printStackTrace();
                    }
                }

            }
        }

        return licenses;
    }

}
