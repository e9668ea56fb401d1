/*
 * Carries a SOAP fault's code, fault string, HTTP response text and reason as one checked
 * exception; the fault code is also passed up as the exception message, so getMessage returns it.
 */
package com.dalnedor.android.connection;

public class SoapFaultException extends Exception {
	
    /**
     * Each field holds whatever the constructor was given, null included.
     */
    private String faultCode = null;
    private String faultString = null;
    private String httpResponse = null;
    private String reason = null;
    
    public SoapFaultException(String faultCode, String faultString, String httpResponse, String reason) {

        super(faultCode);

        this.faultCode = faultCode;
        this.faultString = faultString;
        this.httpResponse = httpResponse;
        this.reason = reason;
    }
    
    public String getFaultCode () 
    {
    	return faultCode;
    }
    
    public String getFaultString ()
    {
    	return faultString;
    }
    
    public String getHttpResponse ()
    {
    	return httpResponse;
    }
    
    public String getReason ()
    {
    	return reason;
    }
}
