/*
 * Callbacks through which a capabilities discovery reports either the capabilities JSON text or a
 * failed status object.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.configuration;

public interface ServerCapabilitiesDiscoveryEventHandler
{
	public enum ServerCapabilitiesDiscoveryError
	{
		CommunicationError,
		ApplicationError, 
	};
		
	public void onServerCapabilitiesDiscoveryCompleted(String JSONCapabilities);
	public void onServerCapabilitiesDiscoveryError(ServerCapabilitiesDiscoveryStatus discoveryStatus);

}
