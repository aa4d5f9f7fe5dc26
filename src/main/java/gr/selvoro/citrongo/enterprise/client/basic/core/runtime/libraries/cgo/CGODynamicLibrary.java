/*
 * Maps the function names that page scripts call in the CGO library to the handler objects that
 * carry them out. The constructor fills a fixed table once, and each entry holds one handler
 * instance, so every lookup of a given name returns that same object. Callers look up a handler
 * with function(name) and then invoke it. An unknown name raises RunTimeMethodNotFoundException
 * with the name in its message, so lookups never hand back null. getFunctionsNames reports which
 * names are registered.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibrary;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodNotFoundException;

import java.util.HashMap;
import java.util.Set;

public class CGODynamicLibrary implements DynamicLibrary 
{
	/**
	 * Keys are the exact, case-sensitive names a script writes after the library prefix, as in
	 * "cgo:refreshPage()". A key can differ from its class name: "call" maps to the dial handler
	 * and "sms" to the SMS handler.
	 */
	HashMap<String,RunTimeMethod> _methods = new HashMap<String,RunTimeMethod>();
	
	public CGODynamicLibrary()
	{
		// The table must be filled before any lookup, so it is built here rather than on first
		// use.
		initRunTimeMethodTable();
	}
	
	private void initRunTimeMethodTable()
	{
		// Adding a script function means adding one put here. A repeated key would silently
		// replace the handler registered before it.
		_methods.put("openPage", new RTMCGOOpenPage());
		_methods.put("openWebPage", new RTMCGOOpenWebPage());
		_methods.put("openWebPageSecure", new RTMCGOOpenWebPageSecure());
		_methods.put("openExternalPage", new RTMCGOOpenExternalPage());
		_methods.put("closePage", new RTMCGOClosePage());
		_methods.put("refreshPage", new RTMCGORefreshPage());
		_methods.put("back", new RTMCGOBack());
		_methods.put("backToPage", new RTMCGOBackToPage());
		_methods.put("backRefresh", new RTMCGOBackRefresh());
		_methods.put("backToMenu", new RTMCGOBacktoMenu());
		_methods.put("exit", new RTMCGOExit());
		_methods.put("postData", new RTMCGOPostData());
		_methods.put("sendData", new RTMCGOSendData());
		_methods.put("alert", new RTMCGOAlert());
		_methods.put("showInfo", new RTMCGOShowInfo());
		_methods.put("confirm", new RTMCGOConfirm());
		_methods.put("update", new RTMCGOUpdate());
		_methods.put("insert", new RTMCGOInsert());
		_methods.put("delete", new RTMCGODelete());
		_methods.put("selectLocal", new RTMCGOSelectLocal());
		_methods.put("refreshData", new RTMCGORefreshData());
		_methods.put("email", new RTMCGOSendEmail());
		_methods.put("call", new RTMCGODialPhone());
		_methods.put("sms", new RTMCGOSendSMS());
		_methods.put("setPageVar", new RTMCGOSetPageVariable());
		_methods.put("openFile", new RTMCGOOpenFile());
		_methods.put("trimWhiteSpaces", new RTMCGOTrimWhitespaces());
		_methods.put("refreshPageObject", new RTMCGORefreshPageObject());
		_methods.put("getValuesFormatted", new RTMCGOGetValuesFormatted());
		_methods.put("splitValuesFormatted", new RTMCGOSplitValuesFormatted());
		_methods.put("eval", new RTMCGOEvaluate());
		_methods.put("fitText", new RTMCGOFitText());
		_methods.put("fitTextToLines", new RTMCGOFitTextToLines());
		_methods.put("subString", new RTMCGOSubString());
		_methods.put("dateNow", new RTMCGODateNow());
		_methods.put("dateFormat", new RTMCGODateFormat());
		_methods.put("previewFile", new RTMCGOPreviewFile());
		_methods.put("openCamera", new RTMCGOOpenCamera());
		_methods.put("openV2Page",new RTMCGOOpenV2Page());
		_methods.put("postDataV2",new RTMCGOPostDataV2());
	}

	@Override
	public RunTimeMethod function(String functionName) throws RunTimeMethodNotFoundException
	{
		// The name is checked before the get so that an unknown name fails with a message naming
		// it, instead of returning null to the caller.
		if(!_methods.containsKey(functionName))
			throw new RunTimeMethodNotFoundException("Method \"" + functionName + "\" was not found in library CGO");
		return _methods.get(functionName);
	}

	@Override
	public Set<String> getFunctionsNames()
	{
		// This is the map's live key view and not a copy, so removing a name through it would also
		// remove that handler from the table.
		return _methods.keySet();
	}

}
