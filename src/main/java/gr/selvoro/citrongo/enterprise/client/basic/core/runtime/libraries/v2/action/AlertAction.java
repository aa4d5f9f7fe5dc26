/*
 * Shows an alert for the VM script and reports success at once, without waiting for the user. The
 * title, message and callback come from the action parameters, and the dialog is built on the UI
 * thread through RuntimeDialogs. When the user dismisses the alert, the callback receives value
 * "true"; when the dialog is cancelled, it receives "false". The other two listener hooks do
 * nothing. No callback runs when the callback parameter is blank.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import java.util.Properties;

/**
 * c:go.alert
 */
public class AlertAction extends Action {
    /**
     * Initializing.
     *
     * @param actionName action name
     */
    public AlertAction(final String actionName) {
        super(actionName);
    }

    /**
     * Executing action.
     * c:go.alert
     *
     * @param actionParams action parameters
     * @param callerId caller id
     * @param extras extra properties
     * @throws Exception in case of exception
     * @return response
     */
    @Override
    protected Response execute(Properties actionParams, final String callerId, final Properties extras) throws Exception {
        // Properties.getProperty returns null for a missing key, and these nulls are passed on to
        // the dialog unchanged.
        final String title = actionParams.getProperty("title");
        final String message = actionParams.getProperty("message");
        final String callback = actionParams.getProperty("callback");
        return displayAlert(title, message, callback, callerId);
    }

    private Response displayAlert(final String title, final String message, final String callback, final String callerId) {
        // The cast assumes the VM context is an Activity. If it is not, a ClassCastException
        // leaves execute.
        Activity runtimeActivity = (Activity) VirtualMachine.getVMExecutionContext().getContext();

        // runOnUiThread runs the task at once if the caller is already on the UI thread; otherwise
        // it queues the task there. This is needed because Android dialogs must be built on the UI
        // thread.
        runtimeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RuntimeDialogs.displayInfo(VirtualMachine.getVMExecutionContext().getContext(), title, message, false, 0, false, new RuntimeDialogs.OnDismissListener() {
                    @Override
                    public void onVersionDialogDismiss(boolean getVersionNow) {
                        // do nothing here
                    }
                    @Override
                    public void onDialogCancelled() {
                        sendAlertResponse(false);
                    }
                    @Override
                    public void onConfirmDialogDismiss(boolean confirmed) {
                        // we dont have confirmations for Alerts
                    }

                    @Override
                    public void onAlertDialogDismiss(int whichAlert, boolean exitApp) {
                        sendAlertResponse(true);
                    }

                    private void sendAlertResponse(boolean result) {
                        // Null, "" and whitespace-only callbacks such as "  " are all skipped, so
                        // no callback is triggered for them.
                        if (callback != null && !callback.trim().equalsIgnoreCase("")) {
                            // The value is sent as a quoted string, not as a JSON boolean. For
                            // example, true becomes {"value":"true"}.
                            String callbackData = String.format("{\"value\":\"%s\"}", String.valueOf(result));
                            ActionManager.triggerCallback(callerId, ActionManager.createCallback(callback, callbackData));
                        }
                    }
                });
            }
        });

        // This response only means the dialog was scheduled; the user's answer arrives later
        // through the callback.
        return composeResponse(true, null);
    }
}
