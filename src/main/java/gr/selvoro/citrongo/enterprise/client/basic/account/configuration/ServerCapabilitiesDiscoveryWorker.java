/*
 * Runs one server capabilities discovery off the main thread and reports the outcome to a handler.
 * doInBackground checks connectivity and then asks the services provider for a discovery status,
 * turning any exception into DiscoveryFailed. onPostExecute sends the capabilities JSON from a
 * successful result to the handler's completed callback and sends every other status to its error
 * callback. A static counter shared by all instances lets isRunning tell whether a discovery is in
 * progress.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.configuration;

import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.account.configuration.ServerCapabilitiesDiscoveryStatus.DiscoveryResult;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;

public class ServerCapabilitiesDiscoveryWorker extends AsyncTask<Void, Void, ServerCapabilitiesDiscoveryStatus>
{
	private ServerCapabilitiesDiscoveryEventHandler mHandler;
	/**
	 * Counts workers between onPreExecute and onPostExecute; AsyncTask runs both of these on the
	 * main thread.
	 */
	private static volatile int sRunning;
		
	public ServerCapabilitiesDiscoveryWorker(ServerCapabilitiesDiscoveryEventHandler handler)
	{
		mHandler = handler;
	}

	/**
	 * Discovery whose result only updates the stored ServerCapabilities.
	 */
	public ServerCapabilitiesDiscoveryWorker()
	{
		this(new DefaultServerCapabilitiesDiscoveryEventHandler());
	}

	/**
	 * True while a discovery started by any worker has not finished.
	 */
	public static boolean isRunning()
	{
		return sRunning > 0;
	}

	@Override
	protected void onPreExecute()
	{
		sRunning++;
	}

	protected ServerCapabilitiesDiscoveryStatus doInBackground(Void... params)
	{
		ServerCapabilitiesDiscoveryStatus discoveryStatus;
								
		try
		{
			// Check for network connectivity before contacting the server.
			
			if (!ConnectivityInfo.hasNetworkConnectivity())
			{
				discoveryStatus = new ServerCapabilitiesDiscoveryStatus();
				// With no connectivity no request is made; the status carries NetworkError and no
				// error message.
				discoveryStatus.setStatus(DiscoveryResult.NetworkError);
				 
			}
			else
			{
				discoveryStatus = CitronGoServicesProvider.getInstance().discoverServerCapabilites();
			}
		} 			
		catch (Exception e)
		{
			// An exception from the check or the service call becomes DiscoveryFailed, so
			// onPostExecute still gets a status.
			discoveryStatus = new ServerCapabilitiesDiscoveryStatus();
			discoveryStatus.setStatus(DiscoveryResult.DiscoveryFailed);
		}
		
		return discoveryStatus;		
	}
	
	@Override
	protected void onPostExecute(ServerCapabilitiesDiscoveryStatus result)
	{
		// The counter is decremented before the handler is called, so with one worker running
		// isRunning() already returns false inside the callback.
		sRunning--;
		// Only DiscoverySuccesfull goes to the completed callback. NetworkError, DiscoveryFailed,
		// server errors and a null status all go to the error callback with the whole status
		// object.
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
