/*
 * Runs a request on a new thread and reports it to a ResultHandler; subclasses override
 * executeRequest and set __result, which run hands to onSuccess.
 */
package com.dalnedor.android.connection;

import java.util.concurrent.Executors;

public class ServiceRequest implements Runnable 
{	
	protected Object __result = null;
	private ResultHandler resultHandler = null; 
	
	public ServiceRequest (ResultHandler resultHandler) 
	{
		this.resultHandler = resultHandler;
	}
	
	@Override
	public final void run() 
	{
		try
		{
			resultHandler.onStart ();
			executeRequest ();
			resultHandler.onSuccess (__result);
		}
		catch (Exception e)
		{
			// Exceptions thrown by onStart or onSuccess also land here, not only those from
			// executeRequest.
			resultHandler.onError (e);
		}
	}
	
	protected void executeRequest () throws Exception
	{
		
	}
	
    public void executeAsync () 
    {
    	Executors.defaultThreadFactory ().newThread (this).start ();
	}
}
