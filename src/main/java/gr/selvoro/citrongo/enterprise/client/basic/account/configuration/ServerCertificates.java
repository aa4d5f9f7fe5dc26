/*
 * Fetches a client certificate from the registration server and installs it. doInBackground posts
 * the PIN, passed as the first execute argument, to the rc.aspx page. onPostExecute runs on the
 * main thread and reads the JSON reply: it stores the password in SessionData, decodes the Base64
 * pfx field into clientCertificate.pfx in the certificate directory, turns on client
 * authentication and then notifies the handler, if one is set.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.configuration;

import android.os.AsyncTask;
import android.util.Base64;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ServerCertificates extends AsyncTask<String, String, String>
{
	

	
	/**
	 * These are the keys read from the reply: pwd holds the certificate password and pfx holds the
	 * certificate in Base64.
	 */
	private static String WS_PWD = "pwd";
	private static String WS_PFX = "pfx";
	private ServerCertificatesEventHandler _handler;
	
	
	protected String password;
	private String serverData;
	
	public interface ServerCertificatesEventHandler
	{
		
		public void onServerCertificateSuccess ();		
		public void onServerCertificateError ();
		
	}
	
	public ServerCertificates(ServerCertificatesEventHandler handler)
	{
		this._handler =  handler;		
	}
	
	@Override
	protected String doInBackground(String... params)
	{
		
		String response = null;

		try
		{
			// The URL is the session scheme, then :// and the registration server name, then
			// /rc.aspx.
			String url =String.format (SessionData.getInstance().getURLScheme()+"://%s/rc.aspx",SessionData.getInstance().getRegistrationServerName());

			// params[0] becomes the cgo.pin form value, so execute needs at least one argument;
			// the text is appended as given, without URL encoding.
			serverData = "cgo.pin=" + params[0];
			Timber.d("Requesting client certificates from server:");
			response = CitronGoServicesProvider.getInstance().postDataToService(url, serverData);
		}
		catch (Exception e)
		{
			Timber.e(e, "Request client certificates error.");
			// On failure the exception message is returned in place of a reply. onPostExecute then
			// tries to parse it as JSON, and a null message goes straight to the error callback.
			response = e.getMessage();
		}

		return response;
	}
	
	
	@Override
	protected void onPostExecute(String response)
	{
		if(response != null)
		{
			//if we have a response lets parse into json
			try
			{
			
				JSONObject serviceResponse = new JSONObject (response);
				// pwd and pfx are each optional, so a reply with neither, such as {}, still
				// reaches the success path.
				if (serviceResponse.has (WS_PWD))
				{
					String password = serviceResponse.getString (WS_PWD);
					SessionData.getInstance().setClientCertificatePassword(password);
				}
				if (serviceResponse.has (WS_PFX))
				{
					byte [] readData = null;
					
					readData = Base64.decode(serviceResponse.getString (WS_PFX), Base64.DEFAULT);
					
					// mkdir creates only the last directory level, so the parent of the
					// certificate directory must already exist.
					File appFilesDir = new File (FileSystemLocations.getCertificateDirectory());
		           
		            if(!appFilesDir.exists())
		            {
		                appFilesDir.mkdir();
		            }
		            
		            try
		            {
		            	File clientCertificateTargetFile = new File (appFilesDir, "clientCertificate.pfx");
		            	// createNewFile does nothing when the file already exists, and
		            	// FileOutputStream then truncates it, so each run replaces the previous
		            	// certificate.
		            	clientCertificateTargetFile.createNewFile ();	            		           
		            	FileOutputStream fos = new FileOutputStream(clientCertificateTargetFile);		            	
		                try
		                {
		                	fos.write(readData);
		                }
		                finally
		                {
		                	fos.close();
		                }
		                
		            }
		            catch (Exception e)
		            {
		            	// A write failure is logged and reported as an error; the success path below is skipped.
		            	Timber.e (e, "Cannot save client certificate.");
		            	if (_handler != null)
		            	{
		            		_handler.onServerCertificateError ();
		            	}
		            	return;
					}	            
				}
								
				// Client authentication is turned on only after the file is written, or when the
				// reply has no pfx.
				SessionData.getInstance().useClientAuthentication(true);

				if (_handler != null)
				{
					_handler.onServerCertificateSuccess ();
				}
			}
			catch (JSONException e)
			{
				// A reply that is not a JSON object, including a returned exception message, ends
				// here as an error.
				Timber.e (e, "Server certificate error");

				if (_handler != null)
				{
					_handler.onServerCertificateError ();
				}
			}


		}
		else
		{
			if (_handler != null)
			{
				_handler.onServerCertificateError ();
			}

		}
	}


}
