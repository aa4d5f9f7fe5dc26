/*
 * Runs a named plugin action through GoPluginLinker and reports its outcome. execute reads the
 * plugin name and action from the options JSON and passes the whole options text on as the
 * plugin's arguments. executePlugin rejects empty names, builds an Accessor from the VM's current
 * context and the caller scope, and hands over the callback so the plugin can answer later.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;
import android.text.TextUtils;

import com.selvoro.plugin.library.util.ExecResult;
import com.selvoro.plugin.library.util.GoPluginLinker;

import gr.selvoro.citrongo.enterprise.client.basic.core.plugins.utils.Accessor;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import java.util.Properties;

import org.json.JSONObject;

import timber.log.Timber;

public class ExecutePluginAction extends Action {

    public ExecutePluginAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties input, String scope, Properties inputOptions) throws Exception {
        // getString throws when "plugin" or "action" is missing, so both keys must be present.
        JSONObject options = new JSONObject(input.getProperty("options"));

        String plugin = options.getString("plugin");
        String action = options.getString("action");
        String callback = input.getProperty("callback");

        return executePlugin(plugin, action, options.toString(), callback, scope);
    }

    private Response executePlugin(String name, String action, String args, String callback, String callerScope) {
        Response response;
        // Both null and empty strings are rejected.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(action)) {
            Timber.d("--exeutePlugin name or action is null");
            response = composeResponse(false, "'name' and 'action' parameters cannot be null.");
        } else {
            // The VM context is cast to Activity, so this fails with a ClassCastException when the
            // context is not an Activity.
            ExecResult execResult = GoPluginLinker.getInstance().executePlugin(name, action, args, new Accessor((Activity) VirtualMachine.getVMExecutionContext().getContext(), callerScope), callback, callerScope);
            // The response takes the plugin's success flag and error message as returned.
            response = composeResponse(execResult.success, execResult.errorMessage);
        }

        return response;
    }
}
