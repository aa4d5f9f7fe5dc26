/*
 * Dispatches actions from web page JavaScript, arriving through JSBridge, to native services and
 * returns a string result, usually JSON. executeJSAction matches the action name ignoring case.
 * The db actions query a local database through the VM execution context or post a request to the
 * configured server, and wrap the rows as {"data":...}. The go.* actions read page parameters,
 * set, read or clear globals in the "_WEB_TEMPORARY_" scope, open a page, or return fixed
 * coordinate strings. Anything else triggers a WebView callback on the calling page. Bridge calls
 * arrive off the UI thread, so view work is posted to the host activity with runOnUiThread.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application;

import android.app.Activity;
import android.content.ContentValues;
import android.webkit.WebView;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.DataPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.ApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.HTMLHostPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class JSToNativeInterface
{
	 /**
	  * Created once at class load; the private constructor stops any other instance being made.
	  */
	 private static JSToNativeInterface _instance = new JSToNativeInterface();
	 private static boolean _enableLogs = true;

	 //something to allow us to type in
	 //any value in our hard coded testing
	 private static boolean _useDbHardLogic = false;
	 /**
	  * When true, dbExecute and executeOnServer replace the caller's query or request with
	  * built-in ones; with both false the JavaScript parameters are used.
	  */
	 private static boolean _useOnlineHardLogic = false;

	 private JSToNativeInterface()
	 {
		 //force singleton
	 }
	 
	 public static JSToNativeInterface getInstance()
	 {
		 return _instance;
	 }
	 
	 public String executeJSAction(String action, String pageScope, HashMap<String,String> nativeParameters )
	 {
		 String serverResult;
		 
		 if (StringUtils.equalsIgnoreCase(action,"db.execute"))
		 {
			 //db query
			 if( _enableLogs)
			 {
				 Timber.d("received a db.execute from Javascript");
			 }
				
			 // Returns "" if building the JSON fails.
			 serverResult =  dbExecute(nativeParameters.get("dbname"),nativeParameters.get("sql"));
			 
			 if( _enableLogs)
			 {
				 Timber.d("performed a db.execute from Javascript, returning data [" +serverResult +"]");
			 }
		 }
		 else if (StringUtils.equalsIgnoreCase(action,"db.execServer"))
		 {
			 //server request
			 if( _enableLogs)
			 {
				 Timber.d("received a db.execServer from Javascript");
			 }
			 
			 serverResult =  executeOnServer(nativeParameters.get("method"),nativeParameters.get("params"),nativeParameters.get("table"));
			 
			 if( _enableLogs)
			 {
				 Timber.d("performed a db.execServer from Javascript, returning data [" +serverResult +"]");
			 }
		 }
		 else if (StringUtils.equalsIgnoreCase(action,"go.getParameter"))
		 {
			 String paramName = nativeParameters.get("name");
			 
			 // Example: parameter id=42 gives {"value":"42"}. If getAsString yields null,
			 // String.valueOf turns it into the text "null", so the script gets {"value":"null"},
			 // not JSON null. quote() escapes quotes and control characters.
			 serverResult = String.format("{\"value\":%s}", 
					 JSONObject.quote(String.valueOf(VirtualMachine.getVMExecutionContext().getPageFromScope(pageScope).getPageParameters().getAsString(paramName))));
		 }
		 else if ( StringUtils.equalsIgnoreCase(action, "go.openPage"))
		 {
			 if( _enableLogs)
			 {
				 Timber.d("received a go.openPage from Javascript");
			 }
			 
			 openPage( nativeParameters);
			 
			 //result not required
			 serverResult = "";
		 }
		 else if ( StringUtils.equalsIgnoreCase(action, "go.setGlobal"))
		 {
			 String variableName =  nativeParameters.get("name");
			 String variableValue =  nativeParameters.get("value");
			 
			 // The value is echoed back so the script can confirm what was stored. go.getGlobal
			 // and go.deleteGlobal use the same scope name.
			 VariablesPool.getInstance().addGlobalVariable("_WEB_TEMPORARY_", variableName, variableValue);
			 
			 serverResult = String.format("{\"value\":%s}", JSONObject.quote(String.valueOf(variableValue)));
		 }
		 else if ( StringUtils.equalsIgnoreCase(action, "go.getGlobal"))
		 {
			 String variableName =  nativeParameters.get("name");
			 
			 // An unset name falls back to the "" default, so the script receives {"value":""}.
			 DataPool.VariableLookUpSet variableValue = VariablesPool.getInstance().getGlobalVariable("_WEB_TEMPORARY_", variableName, "");
			 
			 serverResult = String.format("{\"value\":%s}", JSONObject.quote(variableValue.getValueNoNull()) );
		 }
		 else if ( StringUtils.equalsIgnoreCase(action, "go.deleteGlobal"))
		 {
			 String variableName =  nativeParameters.get("name");
			 
			 // Deleting overwrites the value with "", so a later go.getGlobal returns the same
			 // result as for a name that was never set.
			 VariablesPool.getInstance().addGlobalVariable("_WEB_TEMPORARY_", variableName, "");
			 
			 serverResult = "";
		 }
		 else
		 if ( StringUtils.equalsIgnoreCase(action, "go.location.getLocation"))
		 {

			 String latitude="36.1753";
			 String longitude="23.4526";

			 
			 // Both values are fixed strings placed as quoted JSON fields; nothing here reads the
			 // device location.
			 serverResult = String.format("{\"latitude\":\"%s\" ,\"longitude\":\"%s\" }", latitude, longitude);			 
			 						 
		 }
		 else
		 {
			 // Any action not matched above, including a null one, ends here and returns "OK"
			 // whatever the callback does.
			 callBackFunctionOnWebView( pageScope, "the function name");
			 
			 //result not required
			 serverResult = "OK";
		 }
		
		 return serverResult;
	 }
	 

	private void callBackFunctionOnWebView(final String pageScope, final String jsMethodName)
	{
		
		// Only a page that is an HTMLHostPage and has a live WebView gets the call; for any other
		// page nothing happens.
		ApplicationPage callerPage = VirtualMachine.getVMExecutionContext().getPageFromScope(pageScope);
		if( callerPage instanceof HTMLHostPage)
		{
			HTMLHostPage htmlPage = (HTMLHostPage) callerPage;
			final WebView pageWebView = htmlPage.getWebViewInstance();
			if( pageWebView != null)
			{
				// The VM context must be an Activity, or this cast throws ClassCastException.
				Activity hostActivity = (Activity)VirtualMachine.getVMExecutionContext().getContext();
				
				// WebView methods must run on the UI thread, and this method is reached from the
				// JavaScript bridge thread.
				hostActivity.runOnUiThread(new Runnable() {
										
			        @Override
			        public void run() {
			        		pageWebView.loadUrl("javascript:window.");
			        }
			    });
			}
		}
			
	}


	 
	/**
	 * Turns each result row into a JSON object of column to value. Example: rows (a=1),(a=2) give
	 * {"data":[{"a":"1"},{"a":"2"}]}.
	 */
	private String dbExecute( String dbName, String sql)
	{
		String result = "";
		
		try
		{
			 JSONArray itemsArray = new JSONArray();
			 
			 ArrayList<ContentValues> inboxEmails;
			 
			 if( _useDbHardLogic)
			 {			 
				 inboxEmails = VirtualMachine.getVMExecutionContext().databaseExecuteQuery("DBCgo", "select Subject,_BodyTextSnippet  from D0_11499_DB1 LIMIT 5");
			 }
			 else
			 {
				 inboxEmails = VirtualMachine.getVMExecutionContext().databaseExecuteQuery(dbName, sql);
			 }
			 
			 
			 
			 for ( ContentValues email : inboxEmails )
			 {
				 JSONObject item = new JSONObject();
				 
				 Set<Map.Entry<String, Object>> emailValues =  email.valueSet(); 
				 
				 for (Map.Entry<String, Object> entry : emailValues)
				 {
				     String key = entry.getKey();
				     
				     
				     // Column renaming applies only in the hard-coded query mode.
				     if (_useDbHardLogic)
				     {
				    	 if( key.equalsIgnoreCase("Subject"))
						 {
				    		 key = "Phone";
						 }
				    	 
				    	 if( key.equalsIgnoreCase("_BodyTextSnippet"))
						 {
				    		 key = "PostCode";
						 }
				     }
				     
				     
				     // Every column value must be a String; any other type throws
				     // ClassCastException, which the JSONException catch does not handle.
				     String value = (String) entry.getValue();
				     item.put(key, value);
				 }
				 
				 itemsArray.put(item);
			 }
			 
			 JSONObject data = new JSONObject();
			 data.put("data", itemsArray);
			 Timber.d(data.toString());
			 // If a JSONException occurs, result stays "".
			 result=data.toString();
		}
		catch (JSONException e ) {
		}
		
		return result;
	}
	
	private String executeOnServer( String method, String parameters, String table)
	{
		String result = "";
		
		try
		{
			// Configuration variables are resolved into the base URL. method and parameters are
			// appended as given, so parameters must already be in query form. Example: method "M1"
			// and params "&a=1" give ".../ws/?cgo.m=M1&a=1".
			String serverExecuteMethod = VariableResolver.getInstance().resolveVariables("${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=" + method + parameters, VariablesPool.getInstance());		
		

			String extraData = null;
		
			String serverResponse;
		
			if( _useOnlineHardLogic )
			{
				String hardCodedRequest="http://server.example/ws/?cgo.m=D0_2547_DB4_7&computername=WORKSTATION.corp.example&parentpath=";
			
				serverResponse = CitronGoServicesProvider.getInstance().postDataToServiceAndReturnThePureData( hardCodedRequest, extraData);
			}
			else
			{
				serverResponse = CitronGoServicesProvider.getInstance().postDataToServiceAndReturnThePureData( serverExecuteMethod, extraData);
			}
			
			Timber.d(serverResponse);
			
			// The response must be a JSON object. A parse failure, or any other exception in this
			// block, is caught below and "" is returned.
			JSONObject dataElement = new JSONObject( serverResponse);
			if( dataElement.has("insert") && !dataElement.isNull("insert"))
			{
				JSONObject itemsToInsert = dataElement.getJSONObject("insert");
				if( itemsToInsert.has(table) && !itemsToInsert.isNull(table))
				{				
					
					// An array is checked before an object: an array gives {"data":[...]} and an
					// object gives {"data":{...}}. Any other value, or a missing table, falls
					// through to "".
					if( itemsToInsert.optJSONArray(table) != null)
					{
						JSONObject data = new JSONObject();
						data.put("data", itemsToInsert.getJSONArray(table));
						return data.toString();
					}
					
					if(itemsToInsert.optJSONObject(table) != null)
					{
						JSONObject data = new JSONObject();
						data.put("data", itemsToInsert.getJSONObject(table));
						return data.toString();
					}
				}
			}
		
			result="";
		}
		catch (Exception e )
		{}
		
		return result;
	}
	
	
	private void openPage( final HashMap<String,String> nativeParameters )
	{
		// The page name is removed from the map so that every remaining entry is an ordered
		// parameter.
		String pageName = nativeParameters.get("name");
		nativeParameters.remove("name");
		
		String openPageAction;
		
		Set<Map.Entry<String,String>> openPageParams = nativeParameters.entrySet();
		
		if (  openPageParams.size() > 0)
		{
			String []	openPageParameters = new String[openPageParams.size()];
						
			
			//each key is "<order>^^$$^^<name>"; the 1-based order places the value
			//in its slot so the parameters are passed in the intended sequence
			for ( Map.Entry<String,String> parameter : openPageParams )
			{
				String key = parameter.getKey();
				String value = parameter.getValue();
				
				// Example: entries "2^^$$^^city"=Athens and "1^^$$^^id"=7 fill slots ["id^^$$^^7",
				// "city^^$$^^Athens"]. The orders must be exactly 1..N for N entries; a key
				// without a number before the separator, or an order out of range, throws here.
				String paramOrder[] = StringUtils.split(key, "^^$$^^");
				int order = Integer.parseInt(paramOrder[0]);
				openPageParameters[order-1] = String.format("%s^^$$^^%s", paramOrder[1],value);				
			}
			
			//cgo:openPage( pageName, 'p1' , 'p2' , ..., 'pN' )
			final StringBuilder openPageActionBuilder = new StringBuilder("cgo:openPage(");
			// The page name goes in unquoted, while each value is wrapped in single quotes.
			// Continuing the example with page Home gives cgo:openPage(Home,'7','Athens').
			openPageActionBuilder.append(pageName);
			
			for( String parameterValue : openPageParameters )
			{
				openPageActionBuilder.append(",'");
				// Only the value part after the separator is used; the parameter name stored with
				// it is dropped.
				openPageActionBuilder.append(StringUtils.split(parameterValue, "^^$$^^")[1]);
				openPageActionBuilder.append("'");
			}
			openPageActionBuilder.append(")");
			
			openPageAction = openPageActionBuilder.toString();
		}
		else
		{
			// Without parameters the action is simply, for example, cgo:openPage(Home).
			openPageAction = String.format("cgo:openPage(%s)", pageName);	
		}
		
		if( _enableLogs)
		{
			Timber.d("executing open page :[" + openPageAction +"]");
		}
		
		 
		// The Runnable below captures this final copy of the action string.
		final String openPageActionForUiThread = openPageAction;
		Activity hostActivity = (Activity)VirtualMachine.getVMExecutionContext().getContext();
		
		// The action runs later on the UI thread, so this method, and the JavaScript call, return
		// before the page opens.
		hostActivity.runOnUiThread(new Runnable() {
			
		        @Override
		        public void run() {
		        	
		        	//execute the open page action
		        	VirtualMachine.getVMExecutionContext().executeAction("", openPageActionForUiThread, null);
		        }
		    });
	}
	
}
