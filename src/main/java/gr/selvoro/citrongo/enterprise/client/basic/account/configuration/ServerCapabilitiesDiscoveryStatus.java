/*
 * Holds the outcome of one discovery: a result code, the capabilities JSON text on success and an
 * error message on failure.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.configuration;

public class ServerCapabilitiesDiscoveryStatus 
{
	private String capabilites;
	private String error;
	/**
	 * This is null, not DiscoveryNotPerformed, until setStatus is called; the worker handles a
	 * null status like any other non-success result.
	 */
	private DiscoveryResult result;
	
	  public enum DiscoveryResult { 
	        
		DiscoveryNotPerformed,
	    DiscoverySuccesfull,
	    DiscoveryFailed,
	    ServerError,
	    InternalServerError,
	    NetworkError,
	    UnknownHostError,	   
		    
	  };
	
	// Getters/setters //////////////////////////////////////////////////////////
	
	public void setStatus(DiscoveryResult status)
	{
		result = status;
	}
	
	public DiscoveryResult getStatus()
	{
		return this.result;
	}
	
	public void setCapabilities(String capabilities)
	{
		capabilites = capabilities;
	}
	
	public String getCapabilities()
	{
		return this.capabilites;
	}
	
	public void setErrorMessage(String error)
	{
		this.error = error;
	}
	
	public String getErrorMessage()
	{
		return this.error;
	}
	
}
