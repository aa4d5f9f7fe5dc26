package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import android.content.Intent;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;

/**
 * Opens a chooser for apps that handle ACTION_SEND and pre-fills the recipients with every
 * argument, each evaluated and cast to String. At least one argument is required, otherwise
 * RunTimeMethodExecutionException is raised; on success the method returns null.
 */
public class RTMCGOSendEmail implements RunTimeMethod {

	@Override
	public Object withParams(VirtualMachineExecutionContext vm,
			DynamicLibraryDispatcher dynamicLibraryDispatcher,
			ArrayList<RunTimeMethodParameter> params,
			ShadowParameters shadowParameters)
			throws RunTimeMethodExecutionException {
		if (params == null || params.size() == 0)
        {
             throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:email() expects  at least one parameter (an email address)");
        }
		
		// The array keeps argument order, so three arguments give three recipients in the same
		// order.
		String[] recipientsList = new String[params.size()];
		
		for (int i = 0; i < params.size(); i++)
        {
			recipientsList[i] = (String)params.get(i).getValue(vm);	
        }
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, recipientsList);
		// The chooser lists apps by the MIME type string set here, plain/text.
		intent.setType("plain/text");
		vm.getContext().startActivity(Intent.createChooser(intent, "Send your email in:"));
		
		return null;
	}

}
