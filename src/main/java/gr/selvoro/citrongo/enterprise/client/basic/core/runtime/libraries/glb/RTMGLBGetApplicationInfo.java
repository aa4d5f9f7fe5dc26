/*
 * Returns one piece of client information, chosen by a numeric id that arrives from the script as
 * a string. The values are read from the AppData private shared preferences. Ids 1 to 4 pick the
 * client version, the stored irisversion value, the build date, or version and build date
 * together. Any other id returns an empty string.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.glb;

import android.content.Context;
import android.content.SharedPreferences;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

import java.util.ArrayList;

/**
 * Get the requested Application Info.
 */
public class RTMGLBGetApplicationInfo implements RunTimeMethod {

    @Override
    public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException {

        // A null or empty argument list is rejected. Arguments after the first are ignored.
        if (params == null || params.size() == 0) {
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::glb:getApplicationInfo() expects 1 parameters (the information id)");
        }

        String detailInfoId = (String) params.get(0).getValue(vm);

        // parseInt throws NumberFormatException for a non-numeric id such as "abc", and it is not
        // caught here.
        int detailId = Integer.parseInt(detailInfoId);

        String detailString = "";

        if(detailId == 1){ // Client version
            detailString = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE).getString("clientversion","");
        }
        else if(detailId == 2){ // Iris version
            detailString = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE).getString("irisversion","");
        }
        else if(detailId == 3){ // Client build date
            // A missing build date reads as "n/a", while the version keys fall back to an empty
            // string.
            detailString = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE).getString("clientversionbuilddate", "n/a");
        }
        else if(detailId == 4){ // Client version + build date
            SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(
                    GlobalApplicationContext.getGlobalApplicationContext(),
                    "AppData",
                    Context.MODE_PRIVATE
            );
            // The same preferences object serves both reads. For example, clientversion "2.1" with
            // no stored build date gives "2.1 (Build: n/a)".
            detailString = String.format("%s (Build: %s)", appPreferences.getString("clientversion",""), appPreferences.getString("clientversionbuilddate", "n/a"));
        }

        return detailString;
    }
}
