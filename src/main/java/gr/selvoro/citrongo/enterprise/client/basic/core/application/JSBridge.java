/*
 * Exposes two methods to JavaScript running in a WebView; they behave the same and both run
 * synchronously. The script's argument is parsed like a URL query string into a map. "action" and
 * "PAGE_SCOPE" are taken out of the map, and the rest is passed to the JSToNativeInterface
 * singleton, whose string result goes back to the script.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.net.URLDecoder;
import java.util.HashMap;

import timber.log.Timber;

/**
 * Class bridges the JS execute method.
 */
public class JSBridge
{
	private static boolean _enableLogs = true;
	
	/**
	 * Only methods with this annotation can be called from JavaScript on API 17 and later.
	 */
	@android.webkit.JavascriptInterface
	public String executeNativeCall(String javascriptParameters)
	{
		return executeNativeCallMethod( javascriptParameters);
	}

	@android.webkit.JavascriptInterface
	public String executeNativeCallAsync(String javascriptParameters)
	{
		return executeNativeCallMethod( javascriptParameters);
	}
	
	private String executeNativeCallMethod(String javascriptParameters)
	{
		if( _enableLogs)
		{
			Timber.d("received a call from Javascript:" + javascriptParameters);
		}
			
		HashMap<String,String> nativeParameters = new HashMap<String,String>();
		splitParameters(javascriptParameters, nativeParameters);
		
		// A missing key gives null here, and that null is passed on to executeJSAction.
		String action = nativeParameters.get("action");
		String pageScope = nativeParameters.get("PAGE_SCOPE");
		
		// Removing these leaves only action arguments in the map. This matters for openPage, which
		// treats every remaining entry as a page parameter.
		nativeParameters.remove("action");
		nativeParameters.remove("PAGE_SCOPE");
		
		return JSToNativeInterface.getInstance().executeJSAction(action, pageScope, nativeParameters);
	}
	
	private void splitParameters( String javascriptParameters, HashMap<String,String> nativeParameters )
	{
		if( javascriptParameters == null || javascriptParameters.length() <= 0)
			return;
		
		// Example: "action=db.execute&dbname=main&sql=select%201" gives {action=db.execute,
		// dbname=main, sql=select 1}. A repeated name keeps its last value.
		String[] params = StringUtils.split(javascriptParameters, '&');
		
		for( String param : params )
		{
			try
			{
				int startOfURLParameters = StringUtils.indexOf( param, '=');
				
				if( startOfURLParameters != -1)
				{
					String parameterName = StringUtils.substring(param, 0, startOfURLParameters );
					// Only the value is URL-decoded, so "+" becomes a space; the name is kept raw.
					// A malformed percent escape throws, and the catch below drops just this
					// parameter.
					String parameterValue = URLDecoder.decode( StringUtils.substring( param, startOfURLParameters + 1), "UTF-8");
					nativeParameters.put( parameterName, parameterValue);
				}
				else
				{
					// A bare name with no "=", such as "flag", is stored with an empty value.
					nativeParameters.put( param, "");					
				}
			}
			catch( Exception e)
			{
				//ignore this JS parameter
			}			
		}
	}
}
