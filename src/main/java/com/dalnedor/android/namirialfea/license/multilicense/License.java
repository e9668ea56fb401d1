/*
 * Part of com.dalnedor.android.namirialfea.license.multilicense of the first commit, written from
 * its callers (a stand-in for the vendor SDK's class). One licence as stored on the device (see
 * LicenseManager.loadMultiLicenses), and its recovery from the licence server. The store and the
 * certificates are the native licence library's (NativeLicense), which is not available: none
 * is ever stored, and a recovery that fails in any way answers "not licensed".
 */
package com.dalnedor.android.namirialfea.license.multilicense;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.dalnedor.android.namirialfea.license.NativeLicense;

public class License implements Removable
{
	/** A licence not brought up to date for this long is checked with the server again. */
	private static final long UPDATE_INTERVAL_MS = 24L * 60 * 60 * 1000;

	private String promoCode = "";
	private String licenseCode;
	private String machineID;
	private String dealerCode;
	private String brand = "";
	/** End of the subscription, seconds since 1970 (UTC); 0 when none. */
	private long expire;
	/** When the licence was last read from the server, milliseconds since 1970. */
	private long lastUpdate;
	private int subscriptionState;
	private int frozen;
	private String userName;
	private String userSocialNumber;
	private String userCompanyName;
	private String userCompanyVAT;
	private String userMailAddress;
	private String userMailPECAddress;
	private String userResidenceAddress;
	private String userResidenceZipCode;
	private String userResidenceCity;
	private String userResidenceProvince;
	private String userResidenceCountry;
	private String userTels;
	private String userNote;
	private String invoiceName;
	private String invoiceVAT;
	private String invoiceMailPEC;
	private String invoiceAddress;
	private String invoiceZipCode;
	private String invoiceCity;
	private String invoiceProvince;
	private String invoiceCountry;
	private String invoiceTels;
	private String invoiceNote;

	public String getPromoCode()
	{
		return promoCode;
	}

	public void setPromoCode(String promoCode)
	{
		this.promoCode = promoCode != null ? promoCode : "";
	}

	public String getLicenseCode()
	{
		return licenseCode;
	}

	public void setLicenseCode(String licenseCode)
	{
		this.licenseCode = licenseCode;
	}

	public String getBrand()
	{
		return brand;
	}

	public void setBrand(String brand)
	{
		this.brand = brand != null ? brand : "";
	}

	public void setMachineID(String machineID)
	{
		this.machineID = machineID;
	}

	public void setDealerCode(String dealerCode)
	{
		this.dealerCode = dealerCode;
	}

	public void setExpire(long expire)
	{
		this.expire = expire;
	}

	public void setLastUpdate(long lastUpdate)
	{
		this.lastUpdate = lastUpdate;
	}

	public void setSubscriptionState(int subscriptionState)
	{
		this.subscriptionState = subscriptionState;
	}

	public void setFrozen(int frozen)
	{
		this.frozen = frozen;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public void setUserSocialNumber(String userSocialNumber)
	{
		this.userSocialNumber = userSocialNumber;
	}

	public void setUserCompanyName(String userCompanyName)
	{
		this.userCompanyName = userCompanyName;
	}

	public void setUserCompanyVAT(String userCompanyVAT)
	{
		this.userCompanyVAT = userCompanyVAT;
	}

	public void setUserMailAddress(String userMailAddress)
	{
		this.userMailAddress = userMailAddress;
	}

	public void setUserMailPECAddress(String userMailPECAddress)
	{
		this.userMailPECAddress = userMailPECAddress;
	}

	public void setUserResidenceAddress(String userResidenceAddress)
	{
		this.userResidenceAddress = userResidenceAddress;
	}

	public void setUserResidenceZipCode(String userResidenceZipCode)
	{
		this.userResidenceZipCode = userResidenceZipCode;
	}

	public void setUserResidenceCity(String userResidenceCity)
	{
		this.userResidenceCity = userResidenceCity;
	}

	public void setUserResidenceProvince(String userResidenceProvince)
	{
		this.userResidenceProvince = userResidenceProvince;
	}

	public void setUserResidenceCountry(String userResidenceCountry)
	{
		this.userResidenceCountry = userResidenceCountry;
	}

	public void setUserTels(String userTels)
	{
		this.userTels = userTels;
	}

	public void setUserNote(String userNote)
	{
		this.userNote = userNote;
	}

	public void setInvoiceName(String invoiceName)
	{
		this.invoiceName = invoiceName;
	}

	public void setInvoiceVAT(String invoiceVAT)
	{
		this.invoiceVAT = invoiceVAT;
	}

	public void setInvoiceMailPEC(String invoiceMailPEC)
	{
		this.invoiceMailPEC = invoiceMailPEC;
	}

	public void setInvoiceAddress(String invoiceAddress)
	{
		this.invoiceAddress = invoiceAddress;
	}

	public void setInvoiceZipCode(String invoiceZipCode)
	{
		this.invoiceZipCode = invoiceZipCode;
	}

	public void setInvoiceCity(String invoiceCity)
	{
		this.invoiceCity = invoiceCity;
	}

	public void setInvoiceProvince(String invoiceProvince)
	{
		this.invoiceProvince = invoiceProvince;
	}

	public void setInvoiceCountry(String invoiceCountry)
	{
		this.invoiceCountry = invoiceCountry;
	}

	public void setInvoiceTels(String invoiceTels)
	{
		this.invoiceTels = invoiceTels;
	}

	public void setInvoiceNote(String invoiceNote)
	{
		this.invoiceNote = invoiceNote;
	}

	/** A test (brand NTL, see LicenseManager) or brandless licence. */
	public boolean isDemo()
	{
		return brand.isEmpty() || brand.equalsIgnoreCase("NTL");
	}

	public boolean isFrozen()
	{
		return frozen != 0;
	}

	public boolean isExpired()
	{
		return subscriptionState <= 0 || (expire > 0 && expire * 1000 < System.currentTimeMillis());
	}

	public boolean isUpdateOverdue()
	{
		return System.currentTimeMillis() - lastUpdate > UPDATE_INTERVAL_MS;
	}

	/** The brand's keystore, or null when none is stored. */
	public byte[] getCertificateBrand(Context context)
	{
		return bytes(NativeLicense.getMultiCertificateBrand(context, licenseCode));
	}

	/** The user's keystore, or null when none is stored. */
	public byte[] getCertificate(Context context)
	{
		return bytes(NativeLicense.getMultiCertificate(context, licenseCode));
	}

	private static byte[] bytes(String stored)
	{
		return stored != null ? Base64.decode(stored, Base64.DEFAULT) : null;
	}

	@Override
	public void remove(@NonNull Context context)
	{
		NativeLicense.cleanMultiLicense(context, licenseCode);
	}

	/** Reads this promo code's licence from the server, on the calling thread. */
	public LicenseTaskEndStatus recovery(Context context)
	{
		try
		{
			return new PromoCodeLicenseTask(context, promoCode, null).doInBackground(new Object[0]);
		}
		catch (RuntimeException e)
		{
			return LicenseTaskEndStatus.ERROR_SERVER;
		}
	}

	/** Reads this promo code's licence from the server in the background; listener gets the end. */
	public void recovery(Context context, OnLicenseTaskEndListener listener)
	{
		try
		{
			new PromoCodeLicenseTask(context, promoCode, listener).execute();
		}
		catch (RuntimeException e)
		{
			listener.onEnd(LicenseTaskEndStatus.ERROR_SERVER);
		}
	}
}
