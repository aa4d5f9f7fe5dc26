package gr.selvoro.citrongo.enterprise.client.basic.account.configuration;

import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.account.configuration.ServerCapabilitiesDiscoveryStatus.DiscoveryResult;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;

/**
 * One-shot task; an AsyncTask instance cannot be executed twice. The handler must be non-null,
 * because onPostExecute calls it without checking.
 */
public class ServerCapabilitiesDiscoveryWorker extends AsyncTask<Void, Void, ServerCapabilitiesDiscoveryStatus>
{
	private ServerCapabilitiesDiscoveryEventHandler mHandler;
		
	public ServerCapabilitiesDiscoveryWorker(ServerCapabilitiesDiscoveryEventHandler handler)
	{
		mHandler = handler;
	}

	protected ServerCapabilitiesDiscoveryStatus doInBackground(Void... arg0)
	{
		ServerCapabilitiesDiscoveryStatus discoveryStatus;
								
		try
		{
			// Check for network connectivity before contacting the server.
			
			if (!ConnectivityInfo.hasNetworkConnectivity())
			{
				discoveryStatus = new ServerCapabilitiesDiscoveryStatus();
				discoveryStatus.setStatus(DiscoveryResult.NetworkError);
				 
			}
			else
			{
				discoveryStatus = CitronGoServicesProvider.getInstance().discoverServerCapabilites();
			}
		} 			
		catch (Exception e)
		{
			discoveryStatus = new ServerCapabilitiesDiscoveryStatus();
			discoveryStatus.setStatus(DiscoveryResult.DiscoveryFailed);
		}
		
		return discoveryStatus;		
	}
	
	@Override
	protected void onPostExecute(ServerCapabilitiesDiscoveryStatus result)
	{
		// Only DiscoverySuccesfull counts as success. Every other result, including
		// DiscoveryNotPerformed, goes to the error callback.
		if (result.getStatus() == DiscoveryResult.DiscoverySuccesfull)
		{
			mHandler.onServerCapabilitiesDiscoveryCompleted (result.getCapabilities());		
		}
		else
		{
			mHandler.onServerCapabilitiesDiscoveryError(result);
		}
					
	}
}
