/*
 * Base type for actions run by the HTTP server: it keeps a Context, and subclasses return a JSON
 * status string built by composeResponse.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.actions;

import android.content.Context;

import java.util.Properties;

import org.json.JSONObject;

public abstract class HttpServerAction
{
	protected Context mContext;
	
	public HttpServerAction(Context mainActivity)
	{
		mContext = mainActivity;
	}
		
	/**
	 * composeResponse(false, "bad") gives {"status":{"complete":"error","error":"bad"}}, while a
	 * null or empty message gives "error":"".
	 */
	protected String composeResponse(boolean success, String errorMsg)
	{
		try
		{
			JSONObject retJSON = new JSONObject();
			
			JSONObject statusJSON = new JSONObject();
			statusJSON.put("complete", success ? "success" : "error");
			if (errorMsg != null && !errorMsg.isEmpty())
			{
				statusJSON.put("error", errorMsg);
			}
			else
			{
				statusJSON.put("error", "");
			}
			
			retJSON.put("status", statusJSON);

			return retJSON.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// The fixed fallback keeps the same shape, so callers can always parse a status.
		return "{\"status\":{\"complete\":\"error\",\"error\":\"JSON exception when creating response\"}}";
	}
	
	public abstract String executeAction(Properties parms);	
}
