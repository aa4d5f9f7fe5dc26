/*
 * Turns a view click into RatingDialogFragment.onClick with the stored dialog and BUTTON_NEUTRAL,
 * so the click resets the rating helper and closes that fragment.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.fragments;

import android.content.DialogInterface;
import android.view.View;

class DialogButtonClickListener implements View.OnClickListener {
    final RatingDialogFragment fragment;
    final DialogInterface dialog;

    DialogButtonClickListener(final RatingDialogFragment fragment, final DialogInterface dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        fragment.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
    }

}
