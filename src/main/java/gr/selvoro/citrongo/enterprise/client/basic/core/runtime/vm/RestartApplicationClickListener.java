package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm;

import android.content.DialogInterface;

/**
 * Dialog button handler that hands the restart to the virtual machine reached through
 * dialogHandler.
 */
class RestartApplicationClickListener implements DialogInterface.OnClickListener {
    final RestartDialogHandler dialogHandler;

    RestartApplicationClickListener(RestartDialogHandler handler) {
        dialogHandler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialogHandler.virtualMachine.restartApplication();
    }
}
