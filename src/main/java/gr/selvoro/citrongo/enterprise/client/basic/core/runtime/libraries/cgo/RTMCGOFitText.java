/*
 * Implements cgo:fitText. It returns its first parameter's value unchanged and, as a side effect,
 * makes the shadow parameters' TargetView show a single line ellipsized at the end. With no shadow
 * parameters, no target view, or a view that is not a text view, only the value is returned. At
 * least one parameter is required, and extra ones are ignored.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;

/*
 RTMSpecificScript - cgo:fitText

 Makes the target view show its text on a single line, ellipsized at the end,
 and returns the given value.

 ${RTM::cgo:fitText("This is a very very long text that we want to fit in one line")}
*/

@SuppressWarnings({"unused"})
public class RTMCGOFitText implements RunTimeMethod {

    //-------------------------------------------------------------------------------------
    // RTMCGOFitText implementation

    public RTMCGOFitText() {
    }

    //-------------------------------------------------------------------------------------
    @Override
    public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException {
        // check parameters
        if ((params == null) || (params.size() == 0))
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:fitText() expects a value");

        // Without shadow parameters there is no view to change, so the call just yields its value.
        if (shadowParameters == null)
            return params.get(0).getValue(vm);
        if (shadowParameters.TargetView == null)
            return params.get(0).getValue(vm);

        if (shadowParameters.TargetView instanceof TextView) {
            TextView tv = (TextView) shadowParameters.TargetView;
            // Ellipsizing at END replaces the overflowing tail with an ellipsis rather than
            // cutting the text off.
            tv.setEllipsize(TextUtils.TruncateAt.END);
            // Restricting the view to one line is what makes the end ellipsis apply instead of the
            // text wrapping.
            tv.setSingleLine(true);
        } else if (shadowParameters.TargetView instanceof EditText) {
            EditText tv = (EditText) shadowParameters.TargetView;
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setSingleLine(true);
        }
        // Each return path evaluates the first parameter afresh, and the value itself is never
        // altered.
        return params.get(0).getValue(vm);
    }
}
