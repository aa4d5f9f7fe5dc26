/*
 * Returns the first N characters of a string, where N comes as a second, string-typed parameter. A
 * null or empty string and a count of zero or less both give "", and a count that does not parse
 * leaves the string unchanged.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;

public class RTMCGOSubString implements RunTimeMethod {

    @Override
    public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException {
        String originalString;
        String numOfCahrsToGetString;
        int numberOfCharacters;

        // Exactly two parameters are required; one or three both fail here.
        if (params == null || params.size() != 2)
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:subString() expects 2 arguments, a string and a length");

        originalString = (String) params.get(0).getValue(vm);
        // The count is read as a String, so a parameter that evaluates to a non-String throws
        // ClassCastException.
        numOfCahrsToGetString = (String) params.get(1).getValue(vm);
        if (originalString == null) {
            originalString = "";
        } else if (originalString.length() == 0) {
            originalString = "";
        } else {
            try {
                // A null count also throws NumberFormatException here, so it leaves the string
                // unchanged as well.
                numberOfCharacters = Integer.parseInt(numOfCahrsToGetString);
                if (numberOfCharacters <= 0) {
                    originalString = "";
                } else {
                    // For example, "abcdef" with count "3" gives "abc".
                    originalString = StringUtils.substring(originalString, 0, numberOfCharacters);
                }
            } catch (NumberFormatException e) {
                // an invalid length leaves the string unchanged
            }
        }

        return originalString;

    }
}
