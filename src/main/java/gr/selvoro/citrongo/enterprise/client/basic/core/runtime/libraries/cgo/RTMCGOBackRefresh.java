/*
 * Navigates back like the back function and then runs "cgo:refreshPage()" through the VM's action
 * executor, so the page reached is refreshed. A null or empty list goes back one page. A single
 * numeric parameter is passed on as a "cgo:back(n)" action. A single non-numeric parameter is
 * treated as the scope name of a visited page. With two or more parameters no navigation branch
 * runs, but the refresh at the end still does. Returns null.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;

public class RTMCGOBackRefresh implements RunTimeMethod
{
	@SuppressWarnings("unchecked")
	@Override
	public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher,ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException
	{
		if(params == null)
		{
			// With a null list it goes back one step and refreshes directly, skipping the shared
			// refresh below.
			vm.backPressed(false);
			vm.executeAction("", "cgo:refreshPage()", null);
		}
		else
		{
			if(params != null)
			{
				if(params.size() == 0)
				{
					vm.backPressed(false);
					vm.executeAction("", "cgo:refreshPage()", null);
					// The early return keeps the refresh from running a second time at the end of
					// the else branch.
					return null;
				}
				else if(params.size() == 1)
				{
					//back to N previous pages
					String numOfPages = (String)params.get(0).getValue(vm);
					
					try
					{
						int numberOfPagesToGoBack = Integer.parseInt(numOfPages);
						if(numberOfPagesToGoBack <= 0)
							throw new RunTimeMethodExecutionException("Application page contains an error - if RTM::cgo:backRefresh() is used with a numeric parameter, a positive non-zero integer value is expected.");
						
						//go back through a cgo:back(n) action; the page is refreshed afterwards
						String goBackAction = String.format("cgo:back(%d)", numberOfPagesToGoBack);
						// For example, "2" builds the text "cgo:back(2)" and runs it as an action;
						// the refresh below follows it. "0" throws before any action runs.
						vm.executeAction("", goBackAction, null);
					}
					catch(NumberFormatException e)
					{
						//Back to a specific page
						String targetScope = (String)params.get(0).getValue(vm);
						
						//check if targetScope is valid, ie not empty
						if(targetScope == null || targetScope.length() == 0)
							throw new RunTimeMethodExecutionException("Application page contains an error - if RTM::cgo:backRefresh() is used with a string parameter, the name of the page is expected.");
						
						//check if targetScope is valid -ie referencing a visited page
						if(vm.getPageFromScope(targetScope) == null)
							throw new RunTimeMethodExecutionException(String.format("Application page contains an error - RTM::cgo:backRefresh() cannot go back to page %s. The page does not exist.",targetScope));
						
						// Only reached once the name has passed both the empty check and the
						// getPageFromScope check.
						vm.goBackToPageWithScope(targetScope);
					}
				}
			
			}
			
			// Runs after either one-parameter path and for lists with more than one parameter.
			vm.executeAction("", "cgo:refreshPage()", null);
		}
			
		return null;
	}
}
