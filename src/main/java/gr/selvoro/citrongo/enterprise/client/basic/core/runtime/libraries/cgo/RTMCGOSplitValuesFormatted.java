/*
 * A runtime method that splits a text by a delimiter and builds one string by putting each piece,
 * in single quotes, into a format template wherever "${_}" appears. The first parameter names a
 * string variable, which is looked up on the current page and then on previous page 1. If neither
 * page holds that variable, the parameter's own text is split instead. After the pieces are
 * joined, placeholder tokens are turned back into apostrophes, double quotes and ampersands. The
 * result is returned as the method's value.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.NamedVariablePool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.StringVariable;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;

public class RTMCGOSplitValuesFormatted implements RunTimeMethod {
    @Override
    public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException {
        // Exactly the first three parameters are read; any extras are ignored.
        if (params == null || params.size() < 3)
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:splitValuesFormatted() expects at 3 parameters (the source variable, the delimiter and the format string)");

        String sourceVariableName = (String) params.get(0).getValue(vm);
        if (sourceVariableName == null || sourceVariableName.length() == 0)
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:splitValuesFormatted() expects source data (parameter 1 is empty or null)");

        String sourceContent;
        // Lookup order matters: a variable on the current page hides one with the same name on the
        // previous page.
        StringVariable sourceVariableInstance = (StringVariable) vm.getCurrentPage().getNamedVariableReference(sourceVariableName, NamedVariablePool.NamedVariableType.StringType);
        if (sourceVariableInstance == null) {
            sourceVariableInstance = (StringVariable) vm.getPreviousPage(1).getNamedVariableReference(sourceVariableName, NamedVariablePool.NamedVariableType.StringType);
        }
        if (sourceVariableInstance != null) {
            sourceContent = sourceVariableInstance.getStringValue();
        } else {
            // Fallback: the parameter text itself becomes the data, so a literal list can be
            // passed instead of a variable name.
            sourceContent = (String) params.get(0).getValue(vm);
        }

        String delimiter = (String) params.get(1).getValue(vm);
        if (delimiter == null || delimiter.length() == 0)
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:splitValuesFormatted() expects a delimiter (parameter 2 is empty or null)");

        String formatString = (String) params.get(2).getValue(vm);
        if (formatString == null || formatString.length() == 0)
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:splitValuesFormatted() expects a format string (parameter 3 is empty or null)");

        String[] components = StringUtils.split(sourceContent, delimiter);

        // If the split gives no components, sourceContent is returned as it is, with no token
        // decoding.
        if (components.length != 0) {
            StringBuilder sb = new StringBuilder();

            // each component is quoted and substituted for "${_}" in the format string
            for (int i = 0; i < components.length; i++) {
                // For a component abc and the format "id=${_} or ", the marker is replaced by
                // 'abc', giving "id='abc' or ".
                String replacementValue = String.format("'%s'", components[i]);
                String formattedItem = StringUtils.replace(formatString, "${_}", replacementValue);
                // Items are joined with nothing between them, so any separator has to be part of
                // the format string.
                sb.append(formattedItem);
            }

            // When this flag is set, a token that sits next to an apostrophe is collapsed first,
            // so "_iris_apos;'" becomes a single apostrophe and not two; the other branch turns
            // that same text into two apostrophes. In both branches double quotes come next and
            // "&amp;" becomes "&" last.
            boolean shouldEscapeQueriesMySelf = CompilationConfiguration.shouldPerformSQLEscapingMyself();
            sourceContent = shouldEscapeQueriesMySelf ?
                    StringUtils.replace(StringUtils.replace(StringUtils.replace(StringUtils.replace(StringUtils.replace(sb.toString(), "_iris_apos;'", "'"), "'_iris_apos;", "'"), "_iris_apos;", "'"), "_iris_quote;", "\""), "&amp;", "&") :
                    StringUtils.replace(StringUtils.replace(StringUtils.replace(sb.toString(), "_iris_apos;", "'"), "_iris_quote;", "\""), "&amp;", "&");
        }

        return sourceContent;
    }
}
