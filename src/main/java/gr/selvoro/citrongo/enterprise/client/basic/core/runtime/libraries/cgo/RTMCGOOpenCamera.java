/*
 * Opens a fixed page by running a cgo:openPage action through the VM, ignoring any parameters and
 * returning null.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;

public class RTMCGOOpenCamera implements RunTimeMethod {

	/**
	 * @see gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod#withParams(gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext,
	 *      gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher,
	 *      java.util.ArrayList,
	 *      gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters)
	 */
	@Override
	public Object withParams(VirtualMachineExecutionContext vm,
			DynamicLibraryDispatcher dynamicLibraryDispatcher,
			ArrayList<RunTimeMethodParameter> params,
			ShadowParameters shadowParameters)
			throws RunTimeMethodExecutionException {
		// The page is opened by handing the VM the text of a cgo:openPage call, so the page name
		// is resolved the same way as in a scripted action. No replaceable items are passed, so
		// the action text is used exactly as written.
		vm.executeAction("", "cgo:openPage(CameraNativeApplication_Fb89)", null);
		return null;
	}

}
