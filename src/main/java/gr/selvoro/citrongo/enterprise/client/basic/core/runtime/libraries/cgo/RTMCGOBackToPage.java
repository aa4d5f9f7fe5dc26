/*
 * Returns to a visited page named by exactly one parameter, checking that the name resolves to a
 * page before navigating. It returns an empty string. Unlike the back function there is no numeric
 * form, and an empty name is not rejected up front; it goes straight to the page lookup.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;

public class RTMCGOBackToPage implements RunTimeMethod
{

	@SuppressWarnings("unchecked")
	@Override
	public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher,ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException
	{
		// Zero parameters, or more than one, throw.
		if(params == null || params.size()!=1) 
			throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:backToPage() expects 1 parameters (the name of the target page)");
		
		//Back to a specific page
		String targetScope = (String)params.get(0).getValue(vm);
		
		//check if targetScope is valid -ie referencing a visited page
		if(vm.getPageFromScope(targetScope) == null)
			throw new RunTimeMethodExecutionException(String.format("Application page contains an error - RTM::cgo:backToPage() cannot go back to page %s. The page does not exist.",targetScope));		
		
		// Reached only when getPageFromScope has found a page for this name.
		vm.goBackToPageWithScope(targetScope);
		return "";
	}

}
