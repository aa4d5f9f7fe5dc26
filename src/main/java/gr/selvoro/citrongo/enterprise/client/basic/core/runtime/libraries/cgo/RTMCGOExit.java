/*
 * Implements cgo:exit. It ignores its parameters, asks the VM to terminate the application and
 * then kills its own process using the current pid. The VM termination runs first, while the
 * process is still alive to carry it out.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;

/*
 RTMSpecificScript - cgo:exit

 {call RTM::cgo:exit()}

Terminates the application and kills its process.
*/

@SuppressWarnings({"unused"})
public class RTMCGOExit implements RunTimeMethod {

    //-------------------------------------------------------------------------------------
    // RTMCGOExit implementation

    public RTMCGOExit() {
    }

    //-------------------------------------------------------------------------------------
    @Override
    public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException {
        // terminate the application
        vm.terminateApplication(false);

        // halt it
        android.os.Process.killProcess(android.os.Process.myPid());
        // Only here to satisfy the method signature. killProcess on the current pid ends the
        // process, so no caller should expect to receive this value.
        return null;
    }
}
