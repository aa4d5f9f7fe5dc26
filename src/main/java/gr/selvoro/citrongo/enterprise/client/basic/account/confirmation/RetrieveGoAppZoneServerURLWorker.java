/*
 * Looks up a server URL for a username and password pair on a background thread and hands the
 * outcome to a handler. doInBackground checks connectivity and the two credential parameters,
 * builds the lookup URL from the production or test template, and passes the GET request to
 * RetrieveGoAppZoneServerURL. Every path, thrown exceptions included, ends in a
 * RetrieveGoAppZoneServerURLStatus, which onPostExecute routes to the handler's completed or error
 * callback on the UI thread.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.confirmation;

import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class RetrieveGoAppZoneServerURLWorker extends AsyncTask<String, Void, RetrieveGoAppZoneServerURLStatus> {
	
	/**
	 * Both templates carry {$USERNAME} and {$PASSWORD} placeholders, which doInBackground replaces
	 * with the encoded credentials.
	 */
	private static final String _testURL = "http://dev.service.example/dashboard//srv_api/zone_api.aspx?reqtype=1&uname={$USERNAME}&upass={$PASSWORD}";
	private static final String _productionURL = "https://prod.service.example/dashboard//srv_api/zone_api.aspx?reqtype=1&uname={$USERNAME}&upass={$PASSWORD}";
	
	/**
	 * Receives the single callback chosen in onPostExecute.
	 */
	private RetrieveGoAppZoneServerURLEventHandler mHandler;
	
	public RetrieveGoAppZoneServerURLWorker(RetrieveGoAppZoneServerURLEventHandler handler)
	{
		mHandler = handler;
	}

	@Override
	protected RetrieveGoAppZoneServerURLStatus doInBackground(String... params) {
		RetrieveGoAppZoneServerURLStatus result;
		String url;
		
		try
		{
			// With no connectivity, no request is made and the status is NetworkError with no
			// message.
			if (!ConnectivityInfo.hasNetworkConnectivity())
			{
				result = new RetrieveGoAppZoneServerURLStatus();
				result.setStatus(RetrieveGoAppZoneServerURLStatus.RetrieveResult.NetworkError);
			}
			else
			{
				if (params != null && params.length >= 2)
				{
					// A value that is only whitespace counts as missing: "  " trims to "" and
					// fails here. Credentials that pass this check are still encoded untrimmed.
					if (params[0] == null || params[0].trim().equalsIgnoreCase("") || params[1] == null || params[1].trim().equalsIgnoreCase(""))
					{
						result = new RetrieveGoAppZoneServerURLStatus();
						result.setStatus(RetrieveGoAppZoneServerURLStatus.RetrieveResult.RetrieveFailed);
						result.setErrorMessage("Invalid username and/or password.");
					}
					else
					{
						// The build configuration picks the template. Production uses the https
						// template with a replaceable host, and otherwise the http test template
						// is used unchanged.
						if (CompilationConfiguration.useProductionGoAppZoneRetrieveServerURL())
						{
							// the system property "appzone.lookup.server" (host[:port]) points the lookup elsewhere
							url = StringUtils.replace(_productionURL, "prod.service.example",
									System.getProperty("appzone.lookup.server", "prod.service.example"));
						}
						else
						{
							url = _testURL;
						}
						// credentials are encoded so that reserved characters stay inside their query parameter
						url = StringUtils.replace(url, "{$USERNAME}", URLEncoder.encode(params[0], "UTF-8"));
						url = StringUtils.replace(url, "{$PASSWORD}", URLEncoder.encode(params[1], "UTF-8"));
						result = RetrieveGoAppZoneServerURL(url);							
					}
				}
				else
				{
					// Fewer than two parameters, or a null array, gets the same RetrieveFailed
					// status and message as blank credentials.
					result = new RetrieveGoAppZoneServerURLStatus();
					result.setStatus(RetrieveGoAppZoneServerURLStatus.RetrieveResult.RetrieveFailed);
					result.setErrorMessage("Invalid username and/or password.");
				}
			}
		}
		catch(Exception e)
		{
			// Any exception, for example from encoding or from the HTTP call, becomes
			// RetrieveFailed carrying the exception's message, which may be null.
			result				= new RetrieveGoAppZoneServerURLStatus();
			result.setStatus(RetrieveGoAppZoneServerURLStatus.RetrieveResult.RetrieveFailed);
			result.setErrorMessage(e.getMessage());
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(RetrieveGoAppZoneServerURLStatus result) {
		// Only RetrieveSuccesfull reaches the completed callback. NetworkError, RetrieveFailed,
		// AuthenticationError and ServerError all go to the error callback.
		if (result.getStatus() == RetrieveGoAppZoneServerURLStatus.RetrieveResult.RetrieveSuccesfull)
		{
			mHandler.onRetrieveGoAppZoneServerURLCompleted(result);
		}
		else
		{
			mHandler.onRetrieveGoAppZoneServerURLError(result);
		}
	}
	
	/**
	 * Performs one GET on the given URL and maps the response. A 200 with a non-blank body is
	 * success, with the body as the server URL. A 200 with a blank body is an authentication
	 * error. Any other status code is a server error carrying the reason phrase. Exceptions
	 * propagate to doInBackground.
	 */
	private RetrieveGoAppZoneServerURLStatus RetrieveGoAppZoneServerURL(String serverURL) throws Exception
	{
		RetrieveGoAppZoneServerURLStatus result;
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try
		{
		HttpGet httpRequest = new HttpGet(serverURL);
		HttpResponse httpResponse = httpClient.execute(httpRequest);
		
		if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
		{
			String downloadedUrl = EntityUtils.toString(httpResponse.getEntity());
			
			// An empty or whitespace-only body on HTTP 200 is treated as rejected credentials.
			if (downloadedUrl == null || downloadedUrl.trim().equalsIgnoreCase(""))
			{
				result = new RetrieveGoAppZoneServerURLStatus();
				result.setStatus(RetrieveGoAppZoneServerURLStatus.RetrieveResult.AuthenticationError);
				result.setErrorMessage("Invalid username and/or password. Please try again");
			}
			else
			{
				result = new RetrieveGoAppZoneServerURLStatus();
				result.setStatus(RetrieveGoAppZoneServerURLStatus.RetrieveResult.RetrieveSuccesfull);
				// The body is stored as received, without trimming, so a trailing newline would
				// stay in the URL.
				result.setServerURL(downloadedUrl);									
			}
		}
		else
		{
			result = new RetrieveGoAppZoneServerURLStatus();
			result.setStatus(RetrieveGoAppZoneServerURLStatus.RetrieveResult.ServerError);
			result.setErrorMessage(httpResponse.getStatusLine().getReasonPhrase());
		}			
		}
		finally
		{
			// Shutting down the connection manager in finally releases the client's connections
			// whether the request succeeded, returned an error status or threw.
			httpClient.getConnectionManager().shutdown();
		}
		
		return result;
	}	
}
