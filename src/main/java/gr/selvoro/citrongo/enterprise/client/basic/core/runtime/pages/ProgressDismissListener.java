/*
 * Dismisses the dialog it is attached to when that dialog reports a dismissal; ProgressDialogTimer
 * sets it on the progress dialog it shows.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages;

import android.content.DialogInterface;

class ProgressDismissListener implements DialogInterface.OnDismissListener {

    ProgressDismissListener() {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dialog.dismiss();
    }
}
