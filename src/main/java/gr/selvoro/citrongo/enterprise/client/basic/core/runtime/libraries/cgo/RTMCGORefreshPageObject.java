package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.ApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.RefreshableItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;

/**
 * Runtime method for refreshPageObject. It takes one parameter, the id of a page object, and
 * refreshes that object. It returns an empty string whether or not an object was found.
 */
public class RTMCGORefreshPageObject implements RunTimeMethod {

	@Override
	public Object withParams(VirtualMachineExecutionContext vm,
			DynamicLibraryDispatcher dynamicLibraryDispatcher,
			ArrayList<RunTimeMethodParameter> params,
			ShadowParameters shadowParameters)
			throws RunTimeMethodExecutionException {
		
		if (params != null && params.size() == 1)
		{
			String targetObjectName = (String)params.get(0).getValue(vm);
			
			/// When the application flow opens a new page,  it holds a reference to that page in the 
			// 'shadowParameters' which retains across several invocations 
			// of instructions
			if (shadowParameters != null && 
					shadowParameters.ExecutionScope != null && shadowParameters.ExecutionScope.length() > 0)
			{
				// Obtain the page that corresponds to the scope indicated by flow execution
				ApplicationPage targetPage = vm.getPageFromScope(shadowParameters.ExecutionScope);
				// A scope that names no page falls through to the history lookup below.
				if (targetPage != null)
				{
					RefreshableItem objectInstance =  targetPage.getPageObjectById(targetObjectName);
					
					if (objectInstance != null)
					{
						objectInstance.refresh();
						// Returning here stops the lookups below from refreshing a second object
						// with the same id.
						return "";
					}
				}
			}
			
			// Obtain the instance for the page object from one of the last
			// pages in the history stack
			RefreshableItem objectInstance =  vm.getCurrentPage().getPageObjectById(targetObjectName);
			// Look further to the previous page
			if (objectInstance == null)
			{
				// Only the page one step back is searched. An id found on neither page is ignored.
				objectInstance =  vm.getPreviousPage(1).getPageObjectById(targetObjectName);
			}
			if (objectInstance != null)
			{
				objectInstance.refresh();
			}
			
			return "";
		}
		else
		{
			// A null list or any count other than one is rejected.
			throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:refreshPageObject() expects 1 parameters (the name of the target object in the page)");
		}
	}
}
