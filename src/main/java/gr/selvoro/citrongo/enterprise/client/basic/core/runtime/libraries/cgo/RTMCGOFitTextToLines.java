/*
 * Implements cgo:fitTextToLines. Like cgo:fitText, it returns the first parameter's value
 * unchanged, but it gives the target view a fixed number of lines, taken from the second
 * parameter, ellipsized at the end. Exactly three parameters are required. With no shadow
 * parameters or no target view, no view is touched.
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
 RTMSpecificScript - cgo:fitTextToLines

 Limits the target view to a number of lines, ellipsizing the text at the end,
 and returns the given value.
 Expects 3 arguments: the value, the number of lines and a third one.
*/

@SuppressWarnings({"unused"})
public class RTMCGOFitTextToLines implements RunTimeMethod {

    //-------------------------------------------------------------------------------------
    // RTMCGOFitTextToLines implementation

    public RTMCGOFitTextToLines() {
    }

    //-------------------------------------------------------------------------------------
    @Override
    public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException {
        // check parameters
        if ((params == null) || (params.size() != 3))
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:fitTextToLines() expects 3 arguments");

        if (shadowParameters == null)
            return params.get(0).getValue(vm);
        if (shadowParameters.TargetView == null)
            return params.get(0).getValue(vm);

        // Used when the second parameter cannot be read as a number.
        int numberOfLines = 1;
        try {
            // Parsing fails for a null, a non-string or a non-numeric value such as "two", and
            // each of these keeps one line. A value of "3" gives three lines.
            numberOfLines = Integer.parseInt((String) params.get(1).getValue(vm));
        } catch (Exception ex) {
            // keep the default of one line
        }
        if (shadowParameters.TargetView instanceof TextView) {
            TextView tv = (TextView) shadowParameters.TargetView;
            tv.setEllipsize(TextUtils.TruncateAt.END);
            // setLines makes the view exactly that many lines tall, so even short text takes the
            // full height.
            tv.setLines(numberOfLines);
        } else if (shadowParameters.TargetView instanceof EditText) {
            EditText tv = (EditText) shadowParameters.TargetView;
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setLines(numberOfLines);
        }

        // Returns the first parameter unchanged, evaluated again here.
        return params.get(0).getValue(vm);
    }
}
