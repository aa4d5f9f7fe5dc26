/*
 * Implements the script alert function: it evaluates the first parameter as the message, shows it
 * in a warning dialog and returns null. Every dismiss callback on the dialog's listener is empty,
 * so nothing in this class reacts when the user closes it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import java.util.ArrayList;

public class RTMCGOAlert implements RunTimeMethod
{

	@SuppressWarnings("unchecked")
	@Override
	public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException
	{
		// A null or empty list throws. Any parameters after the first are ignored.
		if(params==null || params.size() == 0)
			throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:alert() expects 1 parameter (the alert message)");
		// The cast assumes the evaluated value is a String; any other type throws
		// ClassCastException here.
		String alertMessage = (String)params.get(0).getValue(vm);
		
		AlertDisplayHandler alerthandler = new AlertDisplayHandler(alertMessage, vm);
		alerthandler.execute();
		return null;
	}

	/**
	 * Holds the message and VM until the dialog is shown and acts as the dialog's dismiss
	 * listener. Each of its four callbacks does nothing.
	 */
	private class AlertDisplayHandler implements RuntimeDialogs.OnDismissListener
	{
		private String _alertMessage;
		private VirtualMachineExecutionContext _vm;
		
		public AlertDisplayHandler(String alertMessage,VirtualMachineExecutionContext vm)
		{
			_alertMessage = alertMessage;
			_vm = vm;
		}
		
		public void execute()
		{
			// Passes this handler as the dismiss listener and a null title, so only the message
			// text is set by this call.
			RuntimeDialogs.displayWarning(_vm.getContext(), null, _alertMessage, false, 0, this);
		}
		
		@Override
		public void onAlertDialogDismiss(int callerId, boolean abortApplication){}

		@Override
		public void onConfirmDialogDismiss(boolean confirmed){}
		
		@Override
		public void onVersionDialogDismiss(boolean getVersionNow){}
		
		@Override
		public void onDialogCancelled() {}
	}

}
