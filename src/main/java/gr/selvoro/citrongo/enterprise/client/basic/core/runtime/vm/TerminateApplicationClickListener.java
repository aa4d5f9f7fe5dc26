/*
 * Dialog button handler that asks the virtual machine context to terminate the application with
 * false, then kills its own process, so nothing after onClick runs.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm;

import android.content.DialogInterface;
import android.os.Process;

class TerminateApplicationClickListener implements DialogInterface.OnClickListener {
    final TerminateApplicationHandler dialogHandler;

    TerminateApplicationClickListener(TerminateApplicationHandler handler) {
        dialogHandler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        VirtualMachine.getVMExecutionContext().terminateApplication(false);
        Process.killProcess(Process.myPid());
    }
}
