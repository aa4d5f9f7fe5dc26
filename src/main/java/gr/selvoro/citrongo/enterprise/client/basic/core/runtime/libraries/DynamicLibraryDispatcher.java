package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ActionInterpreter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.Set;

import timber.log.Timber;

/**
 * Parses action text and runs it, and any trailing actions, against the registered libraries.
 */
public class DynamicLibraryDispatcher {

	/**
	 * The runtime environment registered libraries
	 */
	private DynamicLibraryTable _callTable;
	
	/**
	 * Action interpreter used by the dispatcher to parse expressions
	 */
	private ActionInterpreter _actionInterpreter;
	
	/**
	 * Default library dispatcher constructor
	 */
	public DynamicLibraryDispatcher() {
		_callTable = new DynamicLibraryTable();
		_actionInterpreter = new ActionInterpreter();
	}
	
	/**
	 * Executes an action in the library dispatcher 
	 * @param vmec The runtime environment on which the parameters will be evaluated/processed
	 * @param variableId The execution scope of the action
	 * @param action The action to be executed
	 * @param textReplaceableItems The replaceable items for the variable
	 * @return The action value
	 * @throws RunTimeMethodNotFoundException Throw when the action is not found in the specific library
	 */
	public Object execute(VirtualMachineExecutionContext vmec, String variableId, String action, 
						  ReplaceableItemsCollection textReplaceableItems) throws RunTimeMethodNotFoundException, 
																				  RunTimeMethodExecutionException,
																				  LibraryNotFoundException {
		// The scope is set after parsing, so it is set on the compiled action and not on the text.
		CompiledAction compiledAction = _actionInterpreter.parse(action, textReplaceableItems);
		// Set executionScope information on the shadow parameters, so that the action that references this information 
		// can access it
		compiledAction.getShadowParameters().ExecutionScope = variableId;
		return execute(vmec, compiledAction);
	}

	/**
	 * Executes an action in the library dispatcher
	 * @param vmec The runtime environment on which the compiledAction will be evaluated/processed
	 * @param compiledAction The compiledAction to be executed
	 * @return The compiledAction value
	 * @throws RunTimeMethodNotFoundException 
	 * @throws RunTimeMethodExecutionException 
	 * @throws LibraryNotFoundException 
	 */
	public Object execute(VirtualMachineExecutionContext vmec, CompiledAction compiledAction) throws RunTimeMethodNotFoundException, RunTimeMethodExecutionException, LibraryNotFoundException {
		Object actionResultValue = null;
		// Runs the action chain in order. Only the last action's result is returned.
		do {
			// Perform lazy evaluation of parameters that are dependent on runtime values 
			vmec.performLazyEvaluation(compiledAction);
			
			// If the compiledAction has external dependencies then mark them on the shadow parameters
			if(compiledAction.hasExternalDependencies()) {
				// The action is still called below. The flag and list are set so the library
				// function can read them from the shadow parameters.
				Timber.d("DynamicLibraryDispatcher - compiledAction " + compiledAction.getFunctionName() + " has external dependencies...will execute it later...");
				compiledAction.getShadowParameters().HasExternalDependencies = true;
				compiledAction.getShadowParameters().ExternalDependencies = compiledAction.getExternalDependencies();
			}
	
			// If the compiledAction has a post execution js runnable, transfer its info to the execution shadow parameters
			if(compiledAction.hasPostExecutionJSRunnable()) {
				Timber.d("DynamicLibraryDispatcher - compiledAction " + compiledAction.getFunctionName() + " has post execution JS runnable...");
				compiledAction.getShadowParameters().PostExecutionJSRunnable = compiledAction.getPostExecutionJSRunnable();
			}
			
			// Execute function
			actionResultValue = _callTable
						.executeInLibrary(compiledAction.getFunctionNameSpace())
						.function(compiledAction.getFunctionName())
						.withParams(vmec, this, compiledAction.getParameters(), compiledAction.getShadowParameters());
			
			// Should we continue with another compiledAction?
			if(compiledAction.hasTrailingActions()) {
				// Temporarily store the execution scope
				String executionScope = compiledAction.getShadowParameters().ExecutionScope;
				
				// Next compiledAction in the previous compiledAction parameters
				compiledAction =  compiledAction.getTrailingAction();
				
				// Set the execution scope on the next compiledAction
				if(compiledAction.getShadowParameters().ExecutionScope == null) {
					// A trailing action inherits the previous scope only when it has none of its
					// own.
					compiledAction.getShadowParameters().ExecutionScope = executionScope;
				}
			} else {				
				// No more actions in this list
				compiledAction = null;
			}
		} while(compiledAction != null);
		
		return actionResultValue;
	}
	
	/**
	 * Returns the names of the registered libraries
	 * @return The set of library names
	 */
	public Set<String> getRegisteredLibrariesNames() {
		return _callTable.getRegisteredLibrariesNames();
	}
	
	/**
	 * Returns the function names of a registered library
	 * @param libraryName The name of the library
	 * @return The set of function names, empty if the library is not registered
	 */
	public Set<String> getRegisteredLibraryFunctionsNames(String libraryName) {
		return _callTable.getRegisteredLibraryFunctionsNames(libraryName);
	}
		
}
