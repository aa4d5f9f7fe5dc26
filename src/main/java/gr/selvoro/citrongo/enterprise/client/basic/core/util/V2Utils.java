/*
 * Builds JavaScript call snippets and JSON status strings that carry results back to a script
 * layer.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import org.json.JSONObject;

public class V2Utils {

	/**
	 * If the callback holds a #result# placeholder, the data replaces it raw inside
	 * parseJSON(...), so the data must already be a valid JavaScript expression. Otherwise the
	 * callback is called with the data as an escaped single-quoted string: callback onDone with
	 * data {"a":1} gives onDone(parseJSON('{\"a\":1}'));.
	 */
	public static String composePostActionJSRunnable( String callback, String data )
	{
		StringBuilder postActionJSRunnable;
		if( StringUtils.contains( callback, "#result#" ) )
		{
			callback = StringUtils.replace( callback, "#result#", "parseJSON(" + data + ")" );
			postActionJSRunnable = new StringBuilder( callback );
		}
		else
		{
			postActionJSRunnable = new StringBuilder( callback );
			postActionJSRunnable.append( "(parseJSON('" );
			// Null data stays null, and the builder then appends the text null, giving
			// parseJSON('null').
			data = escapeJSStringLiteral( data );
			postActionJSRunnable.append(  data  );
			postActionJSRunnable.append( "'));" );
		}

		return postActionJSRunnable.toString();
	}

	private static String escapeJSStringLiteral( String value )
	{
		if( value == null )
			return null;
		// Backslashes are doubled first so that the backslashes added by the later replacements
		// are not doubled again; U+2028 and U+2029 are escaped because they end a line inside a
		// JavaScript string literal.
		return value.replace( "\\", "\\\\" )
				.replace( "'", "\\'" )
				.replace( "\"", "\\\"" )
				.replace( "\n", "\\n" )
				.replace( "\r", "\\r" )
				.replace( "\u2028", "\\u2028" )
				.replace( "\u2029", "\\u2029" );
	}
	
	/**
	 * Produces {"status":{"complete":"success" or
	 * "error","error":...},"results":{"redirectdata":{"url":...}}}; with a null url, results is an
	 * empty object, and with a null error, the error key is left out.
	 */
	public static String composeRedirectJSONObject( String url, boolean isSuccess, String error ) throws Exception
	{
		JSONObject	objFinalResult = new JSONObject();
		JSONObject	objStatus = new JSONObject();
		JSONObject	objResultData = new JSONObject();


		objStatus.put( "complete", ( isSuccess ? "success" : "error" ) );

		if( url != null )
		{
			JSONObject objRedirectData = new JSONObject();
			objRedirectData.put( "url", url );
			
			objResultData.put( "redirectdata" , objRedirectData );
		}

		if( error != null )
			objStatus.put( "error", error );

		objFinalResult.put( "status", objStatus );
		objFinalResult.put( "results", objResultData );
		return objFinalResult.toString();
	}
}
