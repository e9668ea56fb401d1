/*
 * Part of com.dalnedor.android.namirialfea.license.wsclient.license of the first commit, written
 * from its callers (a stand-in for the vendor SDK's row type of the licence web service). The
 * user certificate that goes with a licence.
 */
package com.dalnedor.android.namirialfea.license.wsclient.license;

public class mrjLicSeUserCertificatesRowData extends RowData
{
	public String getCertificate()
	{
		return str("Certificate");
	}

	public void setCertificate(String value)
	{
		put("Certificate", value);
	}

	public void setInfo(String value)
	{
		put("Info", value);
	}

	public void setKey(String value)
	{
		put("Key", value);
	}
}
