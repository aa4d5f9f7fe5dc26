package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.ContentValueVariable;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.NamedVariable;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.NamedVariablePool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/*
 RTMSpecificScript - cgo:getValuesFormatted

 ${RTM::cgo:getValuesFormatted("source-named-variable", "string-to-format")}

 Receives a named variable, containing a data table, and a string that contains $xxx components and formats them.
 All column names will be looked up and as $names in the string they will be replaced with the corresponding value

 === Parameters
   [String] named variable of a data set with the values to use
   [String]  the string to be formatted
 */

@SuppressWarnings({"unused"})
public class RTMCGOGetValuesFormatted implements RunTimeMethod {

    //-------------------------------------------------------------------------------------
    // RTMCGOGetValuesFormatted implementation

    public RTMCGOGetValuesFormatted() {
    }

    //-------------------------------------------------------------------------------------
    @Override
    public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException {
    // check parameters
    if ((params == null) || (params.size() != 2))
        throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:getValuesFormatted() expects 2 parameters (the source variable and the format string)");

    // get the named variable instance
    String variableName = (String) params.get(0).getValue(vm);
    if (variableName == null)
        throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:getValuesFormatted() expects an named variable to save the values. names is null");
    if (StringUtils.startsWith(variableName, "${") && StringUtils.endsWith(variableName,"}"))
        variableName = StringUtils.substringBetween(variableName, "${", "}");

    // find the variable by looking at this page and then the previous
    NamedVariable sourceVariableInstance = vm.getCurrentPage().getNamedVariableReference(variableName, NamedVariablePool.NamedVariableType.UnknownType);
    if (sourceVariableInstance == null)
        sourceVariableInstance = vm.getPreviousPage(1).getNamedVariableReference(variableName, NamedVariablePool.NamedVariableType.UnknownType);
    if (sourceVariableInstance == null) {
        throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:getValuesFormatted() expects an existing variable to save the values in parameter 1");
    }

    // get the format string
    Object fmtString = params.get(1).getValue(vm);
    if (!(fmtString instanceof String))
        throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:getValuesFormatted() 2nd parameter type is unknown");
    String formatString = (String) fmtString;

    // the source variable must hold content values
    if (!(sourceVariableInstance instanceof ContentValueVariable))
        throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:getValuesFormatted() source variable type is unknown");
    ContentValueVariable sourceData = (ContentValueVariable) sourceVariableInstance;

    // replace longer column names first so a shorter name never matches inside a longer placeholder
    ArrayList<Map.Entry<String, Object>> dataElements = new ArrayList<Map.Entry<String, Object>>();
    for(Map.Entry<String, Object> dataElement : sourceData.getContent().valueSet())
        dataElements.add(dataElement);
    Collections.sort(dataElements, new Comparator<Map.Entry<String, Object>>() {
        @Override
        public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
            return b.getKey().length() - a.getKey().length();
        }
    });
    for(Map.Entry<String, Object> dataElement : dataElements) {
        formatString = StringUtils.replace(formatString, String.format("$%s", dataElement.getKey()), (String)dataElement.getValue());
    }

    return formatString;
    }
}
