package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm;

import android.content.DialogInterface;

/**
 * Dialog button handler that hands the restart to the virtual machine reached through outer.
 */
class RestartApplicationClickListener implements DialogInterface.OnClickListener {
    final RestartDialogHandler outer;

    RestartApplicationClickListener(RestartDialogHandler o) {
        outer = o;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        outer.virtualMachine.restartApplication();
    }
}
