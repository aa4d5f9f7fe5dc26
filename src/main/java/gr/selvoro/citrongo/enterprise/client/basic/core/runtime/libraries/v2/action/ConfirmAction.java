/*
 * Shows a confirmation dialog on the UI thread and reports the user's answer to a script callback.
 * execute reads title, message and callback. displayConfirmation posts the dialog and returns
 * success immediately; the answer arrives later through the dismiss listener.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import java.util.Properties;

public class ConfirmAction extends Action {
    public ConfirmAction(String apiName) {
        super(apiName);
    }

    @Override
    protected Response execute(Properties actionDefinition, final String callerScope, Properties pageDefinition) throws Exception {

        String title = actionDefinition.getProperty("title");
        String message = actionDefinition.getProperty("message");
        final String callback = actionDefinition.getProperty("callback");

        return displayConfirmation(title, message, callback, callerScope);
    }

    private Response displayConfirmation(final String title, final String message, final String callback, final String callerScope) {

        Activity hostActivity = (Activity) VirtualMachine.getVMExecutionContext().getContext();
        hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Only confirm-dismiss and cancel events produce a result, and a cancelled dialog
                // is reported the same way as a declined one, as false.
                RuntimeDialogs.OnDismissListener onDismissListener = new RuntimeDialogs.OnDismissListener() {
                    @Override
                    public void onVersionDialogDismiss(boolean getVersionNow) {}

                    @Override
                    public void onConfirmDialogDismiss(boolean confirmClicked) {
                        this.sendAlertResponse(confirmClicked);
                    }

                    @Override
                    public void onDialogCancelled() {
                        this.sendAlertResponse(false);
                    }

                    @Override
                    public void onAlertDialogDismiss(int callerId, boolean terminateApp) {}

                    private void sendAlertResponse(boolean getResponse) {
                        // A null, empty or all-space callback name sends nothing, so the answer is
                        // dropped.
                        if (callback != null && !callback.trim().equalsIgnoreCase("")) {

                            // The boolean is sent as a string: a confirm click yields
                            // {"value":"true"}, and a decline or cancel yields {"value":"false"}.
                            String jsonResultData = String.format("{\"value\":\"%s\"}", String.valueOf(getResponse));
                            ActionManager.triggerCallback(callerScope, ActionManager.createCallback(callback, jsonResultData));
                        }
                    }
                };
                RuntimeDialogs.displayConfirmation(VirtualMachine.getVMExecutionContext().getContext(), title, message, onDismissListener, false);
            }
        });

        // Success here only means the dialog was scheduled, not that the user confirmed.
        return composeResponse(true, null);
    }
}
