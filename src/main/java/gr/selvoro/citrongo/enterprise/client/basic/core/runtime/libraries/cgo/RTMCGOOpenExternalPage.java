/*
 * Hands the single URL argument to Android as an ACTION_VIEW intent, so whichever installed app
 * handles that URI opens it, and returns null.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import android.content.Intent;
import android.net.Uri;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;

public class RTMCGOOpenExternalPage implements RunTimeMethod {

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
		// Exactly one parameter is accepted; none or more than one is rejected.
		if (params == null || params.size() != 1)
			throw new RunTimeMethodExecutionException(
					"Application page contains an error - RTM::cgo:openExternalPage() expects 1 parameter (a URL)");
		String url = (String) params.get(0).getValue(vm);
		// Unlike openWebPage, no scheme check is made, so mailto:, tel: and similar URIs also
		// reach the system. If no app can handle the URI, startActivity throws
		// ActivityNotFoundException, and it is not caught here.
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(url));
		vm.getContext().startActivity(intent);
		return null;
	}

}
