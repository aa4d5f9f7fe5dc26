/*
 * Asks the user to confirm a message and, if they do, runs the compiled actions supplied as the
 * remaining parameters in their given order. The first parameter is evaluated to get the message
 * text. The later ones are cast directly to CompiledAction, so they must be actions and are not
 * evaluated as values. A private handler carries the message, VM and actions until the dialog
 * reports the user's choice. Declining or cancelling runs nothing. The function itself returns
 * null as soon as the dialog has been requested.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import java.util.ArrayList;

public class RTMCGOConfirm implements RunTimeMethod 
{

	@SuppressWarnings("unchecked")
	@Override
	public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException 
	{
		// At least the message and one action are required. Fewer, or a null list, throw.
		if(params == null || params.size() < 2)
			throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:confirm() expects 2 parameters (the confirmation text and an action)");
		
		String confirmationMessage = (String)params.get(0).getValue(vm);
		// Placeholders are turned back into characters before display. For example, "Delete
		// _iris_apos;A_iris_apos; &amp; B?" is shown as "Delete 'A' & B?".
		confirmationMessage = StringUtils.replace(confirmationMessage, "_iris_apos;", "'");
		confirmationMessage = StringUtils.replace(confirmationMessage, "_iris_quote;", "\"");
		// Each replacement is a single pass, so "&amp;amp;" becomes "&amp;" and not "&".
		confirmationMessage = StringUtils.replace(confirmationMessage, "&amp;", "&");
		
		
		// Exactly one action uses the single-action constructor. Three or more parameters collect
		// every action into a list, and in both cases the actions run in parameter order.
		if(params.size() == 2)
		{
			CompiledAction callBackAction = (CompiledAction)params.get(1); 
			ConfirmationDisplayAndActionHandler handler = new ConfirmationDisplayAndActionHandler(confirmationMessage, vm, callBackAction);
			handler.execute();
		}
		else
		{
			ArrayList<CompiledAction> listOfCallbackActions = new ArrayList<CompiledAction>();
			// Starts at index 1 because index 0 holds the message.
			for (int i = 1; i < params.size(); i++) 
			{
				listOfCallbackActions.add((CompiledAction)params.get(i));
			}
			
			ConfirmationDisplayAndActionHandler handler = new ConfirmationDisplayAndActionHandler(confirmationMessage, vm, listOfCallbackActions);
			handler.execute();
		}
		
		return null;
	}

	/**
	 * _hasListOfActions is set by whichever constructor was used and tells onConfirmDialogDismiss
	 * which field to read. The other field stays null.
	 */
	private class ConfirmationDisplayAndActionHandler implements RuntimeDialogs.OnDismissListener
	{
		private String _confirmationMessage;
		private VirtualMachineExecutionContext _vm;
		private CompiledAction _compiledAction;
		private boolean _hasListOfActions;
		private ArrayList<CompiledAction> _compiledActionList;
		
		public ConfirmationDisplayAndActionHandler(String confirmationMessage, VirtualMachineExecutionContext vm, CompiledAction compiledAction)
		{
			_confirmationMessage = confirmationMessage;
			_vm = vm;
			_compiledAction = compiledAction;
			_hasListOfActions = false;
			_compiledActionList = null; 
		}
		
		public ConfirmationDisplayAndActionHandler(String confirmationMessage, VirtualMachineExecutionContext vm, ArrayList<CompiledAction> compiledActionList)
		{
			_confirmationMessage = confirmationMessage;
			_vm = vm;
			_compiledAction = null;
			_hasListOfActions = true;
			_compiledActionList = compiledActionList; 
		}
		
		public void execute()
		{
			// The title comes from the PLEASE_CONFIRM string resource. This handler is passed as
			// the listener that receives the user's choice.
			RuntimeDialogs.displayConfirmation(_vm.getContext(), _vm.getContext().getResources().getString(R.string.PLEASE_CONFIRM), _confirmationMessage, this, false);
		}
		
		@Override
		public void onAlertDialogDismiss(int callerId, boolean abortApplication) {}

		@Override
		public void onConfirmDialogDismiss(boolean confirmed)
		{
			// Only an explicit confirmation runs actions. A false result here does nothing, and so
			// does onDialogCancelled.
			if(confirmed)
			{
				
				// Actions in the list are run one after another in list order, with nothing
				// between them.
				if(_hasListOfActions)
					for (CompiledAction action : _compiledActionList) {
						_vm.executeAction(action);
					}
				else
					_vm.executeAction(_compiledAction);	
			}
		}

		@Override
		public void onVersionDialogDismiss(boolean getVersionNow) {}
		
		@Override
		public void onDialogCancelled() {}
	}
}
