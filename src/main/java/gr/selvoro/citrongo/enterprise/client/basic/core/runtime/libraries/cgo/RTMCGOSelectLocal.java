/*
 * Runs a local-only refresh of a named page object, filtered by a custom database where clause.
 * The object is looked up by id first on the current page and then on the page before it. If
 * neither page has it, the call does nothing and still returns an empty string.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.RefreshableItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;

public class RTMCGOSelectLocal implements RunTimeMethod {

	@Override
	public Object withParams(VirtualMachineExecutionContext vm,
			DynamicLibraryDispatcher dynamicLibraryDispatcher,
			ArrayList<RunTimeMethodParameter> params,
			ShadowParameters shadowParameters)
			throws RunTimeMethodExecutionException {
		
		// Exactly two arguments are accepted; any other count, or a null list, raises
		// RunTimeMethodExecutionException.
		if (params != null && params.size() == 2)
		{
			String targetObjectName = (String)params.get(0).getValue(vm);
			// Both arguments are evaluated against the VM and cast to String, so each must yield a
			// string value.
			String dbWhere = (String)params.get(1).getValue(vm);
			
			
			// Obtain the instance for the page object from one of the last
			// pages in the history stack
			RefreshableItem objectInstance =  vm.getCurrentPage().getPageObjectById(targetObjectName);
			// Look further to the previous page
			if (objectInstance == null)
			{
				objectInstance =  vm.getPreviousPage(1).getPageObjectById(targetObjectName);
			}
			// A missing object is not an error; the where clause is simply dropped and the call
			// still succeeds.
			if (objectInstance != null)
			{
				objectInstance.refreshLocalOnlyWithCustomQuery(dbWhere);
			}
			
			return "";
		}
		else
		{
			throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:selectLocal() expects two parameters (the object ID and the DB where)");
		}
	}
}
