/*
 * Implements the backToMenu script function by asking the VM to return to the home screen.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;

public class RTMCGOBacktoMenu implements RunTimeMethod
{

	@SuppressWarnings("unchecked")
	@Override
	public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher,ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException
	{
		// Any parameters are ignored. The result is null, whereas the back and closePage functions
		// return an empty string.
		vm.returnToHomeScreen();
		return null;
	}

}
