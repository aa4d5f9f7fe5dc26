/*
 * Implements cgo:eval. It takes exactly one parameter, reads it as an expression string and
 * returns whatever a fresh ExpressionEvaluator's parse yields for it, which the script uses as its
 * true or false result.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ExpressionEvaluator;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;

/*
    RTMSpecificScript - cgo:eval

    ${RTM::cgo:eval("expression to evaluate")}

    Inputs:
        expression
    Result:
        true or false according to the evaluation result

 */

@SuppressWarnings({"unused"})
public class RTMCGOEvaluate implements RunTimeMethod {

    //-------------------------------------------------------------------------------------
    // RTMCGOEvaluate implementation

    public RTMCGOEvaluate() {
    }

    //-------------------------------------------------------------------------------------
    @Override
    public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException {
        // check parameters
        if ((params == null) || (params.size() != 1))
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:eval() expects an expression");
        // The value is cast to String, so a non-string parameter fails here with a
        // ClassCastException rather than a script error.
        String expression = (String) params.get(0).getValue(vm);
        // A null expression evaluates to false without calling the parser.
        if (expression == null)
            return false;

        // A new evaluator is built for each call, so no evaluator instance is shared between
        // calls.
        ExpressionEvaluator expressionEvaluator = new ExpressionEvaluator();
        // The second argument to parse is passed as null, and the parse result is returned
        // unchanged.
        return expressionEvaluator.parse(expression, null);
    }
}
