/*
 * Part of com.dalnedor.android.namirialfea.license.multilicense of the first commit, written from
 * its callers (a stand-in for the vendor SDK's class). The data of a licence request: the promo
 * code, its brand and the user's data, and the request itself (LicenseRequireAsyncTask). Any
 * failure of the request answers "not licensed".
 */
package com.dalnedor.android.namirialfea.license.multilicense;

import android.content.Context;

import com.dalnedor.android.namirialfea.license.LicenseUtils;

public class LicenseData
{
	public enum PromoCodeFromLicenseResult
	{
		OK,
		INVALID
	}

	private String promoCode = "";
	private String brand = "";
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

	/** Takes the licence string as the promo code; an empty one is refused. */
	public PromoCodeFromLicenseResult setPromoCodeFromLicenseString(String licenseString)
	{
		if (licenseString == null || licenseString.trim().isEmpty())
			return PromoCodeFromLicenseResult.INVALID;
		promoCode = licenseString.trim();
		brand = LicenseUtils.getBrandByPromoCode(promoCode);
		return PromoCodeFromLicenseResult.OK;
	}

	/** A promo code and a user name are needed. */
	public boolean isDataValid()
	{
		return !promoCode.isEmpty() && userName != null && !userName.trim().isEmpty();
	}

	public String getPromoCode()
	{
		return promoCode;
	}

	public String getBrand()
	{
		return brand;
	}

	/** The user's certificate would come from the native licence library, which is missing: none. */
	public String getCertificate()
	{
		return null;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getUserSocialNumber()
	{
		return userSocialNumber;
	}

	public String getUserCompanyName()
	{
		return userCompanyName;
	}

	public String getUserCompanyVAT()
	{
		return userCompanyVAT;
	}

	public String getUserMailAddress()
	{
		return userMailAddress;
	}

	public String getUserMailPECAddress()
	{
		return userMailPECAddress;
	}

	public String getUserResidenceAddress()
	{
		return userResidenceAddress;
	}

	public String getUserResidenceZipCode()
	{
		return userResidenceZipCode;
	}

	public String getUserResidenceCity()
	{
		return userResidenceCity;
	}

	public String getUserResidenceProvince()
	{
		return userResidenceProvince;
	}

	public String getUserResidenceCountry()
	{
		return userResidenceCountry;
	}

	public String getUserTels()
	{
		return userTels;
	}

	public String getUserNote()
	{
		return userNote;
	}

	public String getInvoiceName()
	{
		return invoiceName;
	}

	public String getInvoiceVAT()
	{
		return invoiceVAT;
	}

	public String getInvoiceMailPEC()
	{
		return invoiceMailPEC;
	}

	public String getInvoiceAddress()
	{
		return invoiceAddress;
	}

	public String getInvoiceZipCode()
	{
		return invoiceZipCode;
	}

	public String getInvoiceCity()
	{
		return invoiceCity;
	}

	public String getInvoiceProvince()
	{
		return invoiceProvince;
	}

	public String getInvoiceCountry()
	{
		return invoiceCountry;
	}

	public String getInvoiceTels()
	{
		return invoiceTels;
	}

	public String getInvoiceNote()
	{
		return invoiceNote;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public void setUserTels(String userTels)
	{
		this.userTels = userTels;
	}

	public void setUserResidenceCountry(String userResidenceCountry)
	{
		this.userResidenceCountry = userResidenceCountry;
	}

	public void setUserResidenceZipCode(String userResidenceZipCode)
	{
		this.userResidenceZipCode = userResidenceZipCode;
	}

	public void setUserCompanyName(String userCompanyName)
	{
		this.userCompanyName = userCompanyName;
	}

	public void setUserMailPECAddress(String userMailPECAddress)
	{
		this.userMailPECAddress = userMailPECAddress;
	}

	/** Requests a licence for data, on the calling thread. */
	public LicenseTaskEndStatus require(Context context, LicenseData data)
	{
		try
		{
			LicenseRequireAsyncTask task = new LicenseRequireAsyncTask(context, null);
			task.setRequireLicenseData(data);
			return task.doInBackground();
		}
		catch (RuntimeException e)
		{
			return LicenseTaskEndStatus.ERROR_SERVER;
		}
	}

	/** Requests a licence for data in the background; listener gets the end. */
	public void require(Context context, LicenseData data, OnLicenseTaskEndListener listener)
	{
		try
		{
			LicenseRequireAsyncTask task = new LicenseRequireAsyncTask(context, listener);
			task.setRequireLicenseData(data);
			task.execute();
		}
		catch (RuntimeException e)
		{
			listener.onEnd(LicenseTaskEndStatus.ERROR_SERVER);
		}
	}
}
