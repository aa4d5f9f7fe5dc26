/*
 * Returns the value stored under "registration_id" in the private "AppData" shared preferences,
 * read through the VM execution context, as the value of a success response. None of the inputs
 * are used.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.content.Context;
import android.content.SharedPreferences;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

import java.util.Properties;

public class GetNotificationTokenAction extends Action {

    public GetNotificationTokenAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties input, String callerID, Properties extras) throws Exception {
        return getNotificationToken();
    }

    private Response getNotificationToken() {
        SharedPreferences mPrefs = DataToolProvider.getSharedPreferences(VirtualMachine.getVMExecutionContext().getContext(),"AppData",Context.MODE_PRIVATE);
        // A missing entry yields an empty string, so the action still reports success when no
        // token has been stored.
        String item = mPrefs.getString("registration_id","");
        return composeResponse(null, item, true, null);
    }
}
