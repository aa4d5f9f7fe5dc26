/*
 * Default discovery callback: on success the capabilities JSON text goes to
 * ServerCapabilities.parse, and on failure only a warning is logged.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.configuration;

import gr.selvoro.citrongo.enterprise.client.basic.networking.ServerCapabilities;

import timber.log.Timber;

public class DefaultServerCapabilitiesDiscoveryEventHandler implements ServerCapabilitiesDiscoveryEventHandler
{	
	public DefaultServerCapabilitiesDiscoveryEventHandler ()
	{
	
	}
	
	@Override
	public void onServerCapabilitiesDiscoveryCompleted(String JSONCapabilities)
	{
		ServerCapabilities.parse(JSONCapabilities);
	}
	
	@Override
	public void onServerCapabilitiesDiscoveryError(ServerCapabilitiesDiscoveryStatus discoveryStatus)
	{		
		// When a status has no error message, as in the worker's NetworkError case, the brackets
		// show null.
		Timber.w("Could not discover server capabilities [%s]", discoveryStatus.getErrorMessage());
	}
}
