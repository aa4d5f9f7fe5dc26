/*
 * Formats a timestamp parameter with one of seven numbered formats using the shared
 * DateTimeFormatter instance. Double quotes and the "{dt}" marker are stripped from the timestamp
 * first. A null or empty timestamp, or a timestamp or format identifier that is not numeric, gives
 * an empty string rather than an error. A numeric identifier outside 1 to 7 throws.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;

public class RTMCGODateFormat implements RunTimeMethod
{
	/**
	 * Marker text removed from the timestamp before parsing. The replace strips every occurrence,
	 * not only a leading one.
	 */
	private static final String DATE_PREFIX = "{dt}";
	
	@SuppressWarnings("unchecked")
	@Override
	public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher,ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException
	{
		if(params == null || params.size() != 2)
			throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:dateFormat() expects 2 parameters. The timestamp and the format identifier");
		
		String timestamp = (String)(params.get(0).getValue(vm));
		String formatIdentifier = (String)(params.get(1).getValue(vm));
		String formattedDate = "";
		
		if(timestamp == null || timestamp.length() == 0)
			formattedDate = "";
		else
		{
			// For example, "\"{dt}1500\"" becomes "{dt}1500" here, then "1500" on the next line,
			// and parses to 1500.
			timestamp = StringUtils.remove(timestamp, "\"");
			timestamp = StringUtils.replace(timestamp, DATE_PREFIX , "");
			
			// A value made only of quotes and the marker ends up empty here and yields an empty
			// string.
			if(timestamp.length() == 0)
			{
				formattedDate = "";
			}
			else
			{
				try
				{
					long dt = Long.parseLong(timestamp);
					// The identifier is parsed after the timestamp. "x" lands in the catch and
					// yields "", while "8" parses and then throws below.
					int formatId = Integer.parseInt(formatIdentifier);
					
					// Only identifiers 1 to 7 are accepted and passed on to formatDateTime.
					if(formatId < 1 || formatId > 7)
						throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:dateFormat() received an unknown/unsupported format identifier");
					
					DateTimeFormatter dtf = DateTimeFormatter.getInstance();
					formattedDate = dtf.formatDateTime(dt, formatId);
				}
				catch(NumberFormatException e)
				{
					//non-numeric input yields an empty string
				}
			}
		}
		
		return formattedDate;
	}
}
