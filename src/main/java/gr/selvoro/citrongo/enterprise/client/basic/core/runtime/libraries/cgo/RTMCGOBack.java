/*
 * Steps back through the page history, and the form of the argument chooses how. With no argument,
 * or a null list, it goes back one page. A string that parses as a positive integer goes back that
 * many pages. Any other string is taken as the scope name of a page visited earlier. Returns an
 * empty string.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;

public class RTMCGOBack implements RunTimeMethod
{

	@SuppressWarnings("unchecked")
	@Override
	public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher,ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException
	{
		// A null list and an empty list both lead to the same single backPressed(false) step.
		if(params != null)
		{
			if(params.size() == 0)
				vm.backPressed(false);
			else
			{
				//back to N previous pages
				String numOfPages = (String)params.get(0).getValue(vm);
				
				try
				{
					// For example, "3" calls goBackNPages(3) and "0" or "-2" throw. "orders" fails
					// to parse and drops into the catch. A null value also throws
					// NumberFormatException and then fails the empty-name check.
					int numberOfPagesToGoBack = Integer.parseInt(numOfPages);
					// This exception is not a NumberFormatException, so it is not caught below and
					// reaches the caller.
					if(numberOfPagesToGoBack <= 0)
						throw new RunTimeMethodExecutionException("Application page contains an error - if RTM::cgo:back() is used with a numeric parameter, a positive non-zero integer value is expected.");
					
					vm.goBackNPages(numberOfPagesToGoBack);
				}
				catch(NumberFormatException e)
				{
					//Back to a specific page
					String targetScope = (String)params.get(0).getValue(vm);
					
					//check if targetScope is valid, ie not empty
					if(targetScope == null || targetScope.length() == 0)
						throw new RunTimeMethodExecutionException("Application page contains an error - if RTM::cgo:back() is used with a string parameter, the name of the page is expected.");
					
					//check if targetScope is valid -ie referencing a visited page
					if(vm.getPageFromScope(targetScope) == null)
						throw new RunTimeMethodExecutionException(String.format("Application page contains an error - RTM::cgo:back() cannot go back to page %s. The page does not exist.",targetScope));
					
					// Reached only after the name has resolved to a page through getPageFromScope.
					vm.goBackToPageWithScope(targetScope);
				}
			}
		}
		else
		{
			vm.backPressed(false);
		}
		
		return "";
	}

}
