/*
 * Single-method contract for a library function. It takes the execution context, the dispatcher
 * (which passes itself in), the parameter list and the shadow parameters, and returns an Object.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;

public interface RunTimeMethod {
	Object withParams(VirtualMachineExecutionContext vmec, DynamicLibraryDispatcher libraryDispatcher, ArrayList<RunTimeMethodParameter> parameters, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException;
}
