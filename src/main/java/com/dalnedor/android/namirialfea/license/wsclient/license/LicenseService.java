/*
 * Part of com.dalnedor.android.namirialfea.license.wsclient.license of the first commit, written
 * from its callers (a stand-in for the vendor SDK's licence web service client). Each call is a
 * SOAP 1.2 request sent over HTTP to the address set by the caller (setBaseUrl, setUrl,
 * addHost). Any failure (no connection, HTTP error, SOAP fault, an answer that cannot be read)
 * gives the "not licensed" answer: false, or null. The callers do not show the service's XML
 * namespace; NAMESPACE is this stand-in's.
 */
package com.dalnedor.android.namirialfea.license.wsclient.license;

import com.dalnedor.android.connection.Soap12WebService;

import org.w3c.dom.Element;

/**
 * Builds the SOAP body for each licence web service operation from its arguments and reads a typed
 * result out of the answer. Each public method joins its arguments into child elements with param,
 * or with a row's toXml, and hands them to invoke. invoke wraps them in an element named after the
 * operation and returns the first element of the response. intResult, licenseRow and
 * certificatesRow then turn that element into an Integer or a filled row, and IsOnLine and
 * CertificateReader read its text directly.
 */
public class LicenseService extends Soap12WebService
{
	/**
	 * Used both as the body element's xmlns and as the prefix of the first argument to call, so
	 * changing it moves every operation at once.
	 */
	private static final String NAMESPACE = "http://tempuri.org/";

	public boolean IsOnLine()
	{
		try
		{
			Element result = invoke("IsOnLine", "");
			// Only the text "true" counts, in any case and with surrounding whitespace; " TRUE "
			// gives true, while "1" or an empty result gives false.
			return result != null && "true".equalsIgnoreCase(text(result).trim());
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public Integer LicenseCheckPromoCode(String authCode, String promoCode, String brand, String product)
	{
		return intResult("LicenseCheckPromoCode", param("authCode", authCode) + param("promoCode", promoCode)
				+ param("brand", brand) + param("product", product));
	}

	public mrjLicSeLicenseRowData LicenseCtorPrefix(String authCode, String brand, String product)
	{
		return licenseRow("LicenseCtorPrefix", param("authCode", authCode) + param("brand", brand)
				+ param("product", product));
	}

	public mrjLicSeLicenseRowData LicenseReaderFromHardwarePrefix(String authCode, String brand, String product,
																  String machineID)
	{
		return licenseRow("LicenseReaderFromHardwarePrefix", param("authCode", authCode) + param("brand", brand)
				+ param("product", product) + param("machineID", machineID));
	}

	public Integer LicenseWriter(String authCode, mrjLicSeLicenseRowData row)
	{
		// row.toXml("row") adds, after authCode, one row element that holds only the row's
		// non-null values.
		return intResult("LicenseWriter", param("authCode", authCode) + row.toXml("row"));
	}

	public Integer LicenseWriterUpdateLastVersion(String authCode, String licenseCode, int verMajor, int verMinor,
												  int verBuild, String platform)
	{
		// The int version numbers go through String.valueOf inside param, so verMajor 2 becomes
		// <verMajor>2</verMajor>.
		return intResult("LicenseWriterUpdateLastVersion", param("authCode", authCode)
				+ param("licenseCode", licenseCode) + param("verMajor", verMajor) + param("verMinor", verMinor)
				+ param("verBuild", verBuild) + param("platform", platform));
	}

	public String CertificateReader(String authCode, String licenseCode)
	{
		try
		{
			Element result = invoke("CertificateReader", param("authCode", authCode)
					+ param("licenseCode", licenseCode));
			// The text is returned untrimmed, unlike the integer and boolean results.
			return text(result);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public mrjLicSeUserCertificatesRowData UserCertificatesCtorPrefix(String authCode, String brand, String product)
	{
		return certificatesRow("UserCertificatesCtorPrefix", param("authCode", authCode) + param("brand", brand)
				+ param("product", product));
	}

	public mrjLicSeUserCertificatesRowData UserCertificatesReader(String authCode, String licenseCode, String brand,
																  String product)
	{
		return certificatesRow("UserCertificatesReader", param("authCode", authCode)
				+ param("licenseCode", licenseCode) + param("brand", brand) + param("product", product));
	}

	public Integer UserCertificatesWriter(String authCode, mrjLicSeUserCertificatesRowData row)
	{
		return intResult("UserCertificatesWriter", param("authCode", authCode) + row.toXml("row"));
	}

	/** The result element of the answer (the first element inside the response element). */
	private Element invoke(String method, String params) throws Exception
	{
		// The body is <method xmlns=NAMESPACE>params</method>; for IsOnLine, which has no
		// parameters, that is an empty IsOnLine element.
		Element response = call(NAMESPACE + method,
				"<" + method + " xmlns=\"" + NAMESPACE + "\">" + params + "</" + method + ">");
		return response != null ? firstElement(response) : null;
	}

	private Integer intResult(String method, String params)
	{
		try
		{
			// Whitespace is trimmed first, so " 42 " gives 42; text that is not a whole number,
			// such as "4.2", throws and ends in null.
			return Integer.valueOf(text(invoke(method, params)).trim());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private mrjLicSeLicenseRowData licenseRow(String method, String params)
	{
		try
		{
			Element result = invoke(method, params);
			// A null result gives null rather than an empty row, so a caller can tell no answer
			// from an answer with no fields.
			if (result == null)
				return null;
			mrjLicSeLicenseRowData row = new mrjLicSeLicenseRowData();
			// Every child element of the result becomes a value keyed by its local name, including
			// fields the row type has no getter for.
			row.readFrom(result);
			return row;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private mrjLicSeUserCertificatesRowData certificatesRow(String method, String params)
	{
		try
		{
			Element result = invoke(method, params);
			if (result == null)
				return null;
			mrjLicSeUserCertificatesRowData row = new mrjLicSeUserCertificatesRowData();
			row.readFrom(result);
			return row;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static String param(String name, Object value)
	{
		// A null value gives an empty element rather than a missing one, so every parameter is
		// still sent; other values go through String.valueOf before escaping.
		return "<" + name + ">" + (value != null ? escape(String.valueOf(value)) : "") + "</" + name + ">";
	}

	/**
	 * Package-visible so that RowData.toXml escapes row values the same way param escapes
	 * parameters.
	 */
	static String xmlText(String value)
	{
		return escape(value);
	}
}
