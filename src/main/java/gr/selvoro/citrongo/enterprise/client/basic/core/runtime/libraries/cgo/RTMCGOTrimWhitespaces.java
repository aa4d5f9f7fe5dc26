/*
 * A runtime method that collapses each run of whitespace in its first parameter to one space,
 * trims both ends and returns the result.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;

public class RTMCGOTrimWhitespaces implements RunTimeMethod {

    @Override
    public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException {
        // Parameters after the first are ignored. The value must be a non-null String; a null
        // value throws NullPointerException from replaceAll. For example, "  a \t\n b " becomes "a
        // b".
        if (params == null || params.size() == 0)
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:trimWhiteSpaces() expects a value");

        // collapses every run of whitespace into a single space and trims both ends
        return ((String) params.get(0).getValue(vm)).replaceAll("\\s+", " ").trim();
    }

}
