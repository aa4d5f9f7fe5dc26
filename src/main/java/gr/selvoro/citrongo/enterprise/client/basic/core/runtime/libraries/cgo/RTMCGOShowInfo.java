/*
 * A runtime method that shows its first parameter as the message of an info dialog, using an inner
 * handler that holds the message and the VM context and also acts as the dialog's dismiss
 * listener. The method returns null as soon as the dialog has been requested, and it does not wait
 * for the user. All four dismiss callbacks in the handler are empty, so closing or cancelling the
 * dialog starts nothing further.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import java.util.ArrayList;

public class RTMCGOShowInfo implements RunTimeMethod {
    /**
     * Displays an info dialog with the message given as the first parameter.
     *
     * @return null
     * @throws RunTimeMethodExecutionException
     */
    @Override
    public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException {
        // A null or empty parameter list is rejected; any parameters after the first are ignored.
        if (params == null || params.size() == 0)
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:showInfo() expects 1 parameter (the info message)");

        // The cast assumes the evaluated first parameter is a String or null; any other type
        // throws ClassCastException.
        String infoMessage = (String) params.get(0).getValue(vm);

        ShowInfoDisplayHandler infoHandler = new ShowInfoDisplayHandler(infoMessage, vm);
        infoHandler.execute();

        return null;
    }

    /**
     * Keeps the message and VM context so execute() can hand this same object to the dialog as its
     * dismiss listener.
     */
    private class ShowInfoDisplayHandler implements RuntimeDialogs.OnDismissListener {
        private String _infoMessage;
        private VirtualMachineExecutionContext _vm;

        public ShowInfoDisplayHandler(String infoMessage, VirtualMachineExecutionContext vm) {
            _infoMessage = infoMessage;
            _vm = vm;
        }

        public void execute() {
            // The dialog is built on the VM's context, and passing this makes dismissal reach the
            // empty callbacks below.
            RuntimeDialogs.displayInfo(_vm.getContext(), null, _infoMessage, false,
                    0, true, this);
        }

        @Override
        public void onVersionDialogDismiss(boolean getVersionNow) {
        }

        @Override
        public void onAlertDialogDismiss(int callerId, boolean abortApplication) {

        }

        @Override
        public void onConfirmDialogDismiss(boolean confirmed) {
        }

        @Override
        public void onDialogCancelled() {
        }
    }
}
