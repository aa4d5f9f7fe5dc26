/*
 * Opens a page by name like openPage, but its arguments arrive as one Base64-encoded JSON object
 * in the second parameter instead of as separate parameters. Each JSON key becomes a ConstantValue
 * with that name and the value's string form. The descriptor builds the page; a null page ends the
 * call with null, otherwise the page is displayed, the options menu is refreshed and an empty
 * string is returned.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import android.annotation.SuppressLint;
import android.app.Activity;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.ApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.ConstantValue;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.NamedVariable;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import timber.log.Timber;

public class RTMCGOOpenV2Page implements RunTimeMethod {

    @Override
    @SuppressLint("NewApi")
    public Object withParams(final VirtualMachineExecutionContext vm,
                             DynamicLibraryDispatcher dynamicLibraryDispatcher,
                             ArrayList<RunTimeMethodParameter> params,
                             ShadowParameters shadowParameters)
            throws RunTimeMethodExecutionException {
        if (params == null || params.size() == 0)
            throw new RunTimeMethodExecutionException(
                    "Application page contains an error - RTM::cgo:openV2Page() expects the page name as the first parameter");
        String pageName = (String) params.get(0).getValue(vm);
        Timber.d("GOOPenPage - page name: " + pageName);

        ArrayList<NamedVariable> pageArguments = new ArrayList<NamedVariable>();
        // Arguments are read only when there are exactly two parameters; any other count opens the
        // page with no arguments.
        if (params.size() == 2) {
            try {
                String base64String = (String) params.get(1).getValue(vm);
                // new String(byte[]) decodes with the platform default charset.
                String serialisedData = new String(Base64.decode(base64String, 3));

                JSONObject pageParameters = new JSONObject(serialisedData);
                Iterator<String> parametersKeysIter = pageParameters.keys();
                while (parametersKeysIter.hasNext()) {
                    String key = parametersKeysIter.next();
                    // getString coerces non-string values, so {"id":5,"name":"A"} yields constants
                    // id="5" and name="A".
                    String value = pageParameters.getString(key);
                    ConstantValue constantVariable = new ConstantValue(key, null);
                    constantVariable.setStringValue(value);
                    pageArguments.add(constantVariable);
                }

            } catch (Exception e) {
                // Covers bad Base64, invalid JSON and a non-string first value alike.
                throw new RunTimeMethodExecutionException(
                        "Application page contains an error - RTM::cgo:openV2Page() arguments error:" + e.getMessage());
            }
        }

        ApplicationPage page;
        try {
            page = vm.getApplicationDescriptor().getApplicationPage(
                    pageName, pageArguments);
        } catch (Exception e) {
            throw new RunTimeMethodExecutionException(
                    String.format(
                            "Application page contains an error - RTM::cgo:openV2Page()- error \"%s\" ",
                            e.getMessage()));
        }
        // Unlike openPage, a null page is not treated as an error here.
        if (page == null)
            return null; // an activity of its own was started (calendar, pending items, settings)

        vm.displayPage(page);

        // vm.getContext() must be an Activity for this cast.
        Activity activity = (Activity) vm.getContext();
        activity.invalidateOptionsMenu();
        return "";
    }

}
