/*
 * Implements cgo:dialPhone. Given exactly one parameter, it builds a tel: URI from the number and
 * asks Android to show the dialer with that number filled in. Any other parameter count raises a
 * script error before an intent is created.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import android.content.Intent;
import android.net.Uri;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;

/*
 RTMSpecificScript - cgo:dialPhone

 {call RTM::cgo:dialPhone("phone-number")} - opens the dialer with the given phone number

Inputs
  [String] - the phone number to dial
*/

@SuppressWarnings({"unused"})
public class RTMCGODialPhone implements RunTimeMethod {

    //-------------------------------------------------------------------------------------
    // RTMCGODialPhone implementation

    public RTMCGODialPhone() {
    }

    //-------------------------------------------------------------------------------------
    @Override
    public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException {

        // check parameters
        if ((params == null) || (params.size() != 1))
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:call() expects 1 parameter (a telephone number)");

        // dial
        String phoneNumber = (String) params.get(0).getValue(vm);
        // ACTION_DIAL only prefills the dialer and leaves placing the call to the user. The value
        // is appended to tel: as it is.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        // The VM's context launches the dialer activity.
        vm.getContext().startActivity(intent);

        // There is nothing to return to the script.
        return null;
    }
}
