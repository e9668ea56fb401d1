/*
 * Part of com.dalnedor.android.namirialfea.license.wsclient.license of the first commit, written
 * from its callers (a stand-in for the vendor SDK's row type of the licence web service). One
 * licence: the data sent to write it and the data read back.
 */
package com.dalnedor.android.namirialfea.license.wsclient.license;

/**
 * Keeps one licence's fields as named strings in RowData's ordered map. Getters read them back
 * from an answer, and setters fill them for a write request. Each accessor names the element it
 * maps to, and readFrom keys values by element local name. A key spelled differently from the
 * service's element is therefore never found and reads as null or 0. Setters add elements to toXml
 * in the order they are first called.
 */
public class mrjLicSeLicenseRowData extends RowData
{
	public String getCode()
	{
		// Null when the answer had no Code element; an empty element gives an empty string.
		return str("Code");
	}

	public Integer getFrozen()
	{
		// Returned as an Integer, so a missing or non-numeric Frozen reads as null and can be told
		// apart from a value of 0.
		return integer("Frozen");
	}

	public int getwfnzSubscriptioState()
	{
		// number gives 0 when the element is missing or cannot be parsed, so that case looks the
		// same as a real state of 0; the long is cast to int, which drops its high bits.
		return (int) number("wfnzSubscriptioState");
	}

	public String getwfnzBrandPrefix()
	{
		return str("wfnzBrandPrefix");
	}

	public long getwfnzSubscriptioDateEndUTCEpoch()
	{
		// Unlike getFrozen, a missing or unparseable value reads as 0 here, not null.
		return number("wfnzSubscriptioDateEndUTCEpoch");
	}

	public void setOrderPurchaseUTCEpoch(long value)
	{
		// The long is stored as its decimal text, so 5 is sent as
		// <OrderPurchaseUTCEpoch>5</OrderPurchaseUTCEpoch>.
		put("OrderPurchaseUTCEpoch", value);
	}

	public void setRefVerMajor(int value)
	{
		// Ints are stored as text too: setRefVerMajor(2) puts "2".
		put("RefVerMajor", value);
	}

	public void setRefVerMinor(int value)
	{
		put("RefVerMinor", value);
	}

	public void setRefVerBuild(int value)
	{
		put("RefVerBuild", value);
	}

	public void setPlatform(int value)
	{
		// Platform is an int here, while LicenseWriterUpdateLastVersion takes platform as a
		// String.
		put("Platform", value);
	}

	public void setOrderID(String value)
	{
		put("OrderID", value);
	}

	public void setFeatures(String value)
	{
		put("Features", value);
	}

	public void setTimeStampUserName(String value)
	{
		put("TimeStampUserName", value);
	}

	public void setTimeStampUserPassword(String value)
	{
		// Values are stored as given; toXml escapes them through LicenseService.xmlText when the
		// request is built.
		put("TimeStampUserPassword", value);
	}

	public String getMachineID()
	{
		return str("MachineID");
	}

	public void setMachineID(String value)
	{
		// Setting null keeps the key's place in the map, but toXml leaves the element out of the
		// request.
		put("MachineID", value);
	}

	public String getDealerCode()
	{
		return str("DealerCode");
	}

	public void setDealerCode(String value)
	{
		put("DealerCode", value);
	}

	public String getPromoCode()
	{
		return str("PromoCode");
	}

	public void setPromoCode(String value)
	{
		// Calling a setter again replaces the value without moving the element, because putting an
		// existing key again keeps its insertion order in the map.
		put("PromoCode", value);
	}

	public String getNote()
	{
		return str("Note");
	}

	public void setNote(String value)
	{
		put("Note", value);
	}

	public String getUserName()
	{
		// On a row read from an answer, this holds the service's value until a setter overwrites
		// it. A row reused for LicenseWriter sends back every value it read, including ones with
		// no getter here.
		return str("UserName");
	}

	public void setUserName(String value)
	{
		put("UserName", value);
	}

	public String getUserSocialNumber()
	{
		return str("UserSocialNumber");
	}

	public void setUserSocialNumber(String value)
	{
		put("UserSocialNumber", value);
	}

	public String getUserCompanyName()
	{
		return str("UserCompanyName");
	}

	public void setUserCompanyName(String value)
	{
		put("UserCompanyName", value);
	}

	public String getUserCompanyVAT()
	{
		return str("UserCompanyVAT");
	}

	public void setUserCompanyVAT(String value)
	{
		put("UserCompanyVAT", value);
	}

	public String getUserMailAddress()
	{
		return str("UserMailAddress");
	}

	public void setUserMailAddress(String value)
	{
		put("UserMailAddress", value);
	}

	public String getUserMailPECAddress()
	{
		return str("UserMailPECAddress");
	}

	public void setUserMailPECAddress(String value)
	{
		put("UserMailPECAddress", value);
	}

	public String getUserResidenceAddress()
	{
		return str("UserResidenceAddress");
	}

	public void setUserResidenceAddress(String value)
	{
		put("UserResidenceAddress", value);
	}

	public String getUserResidenceZipCode()
	{
		return str("UserResidenceZipCode");
	}

	public void setUserResidenceZipCode(String value)
	{
		put("UserResidenceZipCode", value);
	}

	public String getUserResidenceCity()
	{
		return str("UserResidenceCity");
	}

	public void setUserResidenceCity(String value)
	{
		put("UserResidenceCity", value);
	}

	public String getUserResidenceProvince()
	{
		return str("UserResidenceProvince");
	}

	public void setUserResidenceProvince(String value)
	{
		put("UserResidenceProvince", value);
	}

	public String getUserResidenceCountry()
	{
		return str("UserResidenceCountry");
	}

	public void setUserResidenceCountry(String value)
	{
		put("UserResidenceCountry", value);
	}

	public String getUserTels()
	{
		return str("UserTels");
	}

	public void setUserTels(String value)
	{
		put("UserTels", value);
	}

	public String getUserNote()
	{
		return str("UserNote");
	}

	public void setUserNote(String value)
	{
		put("UserNote", value);
	}

	public String getInvoiceName()
	{
		return str("InvoiceName");
	}

	public void setInvoiceName(String value)
	{
		put("InvoiceName", value);
	}

	public String getInvoiceVAT()
	{
		return str("InvoiceVAT");
	}

	public void setInvoiceVAT(String value)
	{
		put("InvoiceVAT", value);
	}

	public String getInvoiceMailPEC()
	{
		return str("InvoiceMailPEC");
	}

	public void setInvoiceMailPEC(String value)
	{
		put("InvoiceMailPEC", value);
	}

	public String getInvoiceAddress()
	{
		return str("InvoiceAddress");
	}

	public void setInvoiceAddress(String value)
	{
		put("InvoiceAddress", value);
	}

	public String getInvoiceZipCode()
	{
		return str("InvoiceZipCode");
	}

	public void setInvoiceZipCode(String value)
	{
		put("InvoiceZipCode", value);
	}

	public String getInvoiceCity()
	{
		return str("InvoiceCity");
	}

	public void setInvoiceCity(String value)
	{
		put("InvoiceCity", value);
	}

	public String getInvoiceProvince()
	{
		return str("InvoiceProvince");
	}

	public void setInvoiceProvince(String value)
	{
		put("InvoiceProvince", value);
	}

	public String getInvoiceCountry()
	{
		return str("InvoiceCountry");
	}

	public void setInvoiceCountry(String value)
	{
		put("InvoiceCountry", value);
	}

	public String getInvoiceTels()
	{
		return str("InvoiceTels");
	}

	public void setInvoiceTels(String value)
	{
		put("InvoiceTels", value);
	}

	public String getInvoiceNote()
	{
		return str("InvoiceNote");
	}

	public void setInvoiceNote(String value)
	{
		// Like every setter here, this only records the value; nothing is sent until the row goes
		// through toXml in LicenseWriter.
		put("InvoiceNote", value);
	}
}
