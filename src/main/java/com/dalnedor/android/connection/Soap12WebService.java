/*
 * Supplies the SOAP 1.2 envelope namespace and content type to SoapWebService, carrying the action
 * inside the content type.
 */
package com.dalnedor.android.connection;

public class Soap12WebService extends SoapWebService
{
	@Override
	protected String getSoapEnvelopeNS () 
	{
		return "http://www.w3.org/2003/05/soap-envelope";
	}
	
	@Override
	protected boolean IsSoapActionRequired () 
	{
		return false;
	}
	
	@Override
	protected String getContentType (String soapAction) 
	{
		// With no action, the content type omits the action parameter.
		if (soapAction != null)
			return "application/soap+xml; charset=utf-8; action=\"" + soapAction + "\"";
		else
			return "application/soap+xml; charset=utf-8";
	}
}
