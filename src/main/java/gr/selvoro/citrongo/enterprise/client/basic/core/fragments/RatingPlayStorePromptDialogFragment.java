/*
 * Offers to open the application's Play Store page through a market intent built from the package
 * name. Both buttons call RatingHelper.disable, and because the dialog is non-cancelable, a button
 * press is the only user action that closes it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.RatingHelper;

/**
 * DialogFragment shown after a good rating: offers to rate the application on the Play Store.
 * Either answer ends the rating prompts, since the rating has been submitted already.
 */
public class RatingPlayStorePromptDialogFragment extends DialogFragment {

    private static String KEY_RATING = "rating";

    public static RatingPlayStorePromptDialogFragment newInstance(int rating) {
        RatingPlayStorePromptDialogFragment frag = new RatingPlayStorePromptDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_RATING, rating);
        frag.setArguments(args);
        return frag;
    }

    public RatingPlayStorePromptDialogFragment() {
        // empty constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps cannot close the dialog, so it never closes without one of
        // the two disable calls.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_rating_play_store_title)
                .setMessage(R.string.dialog_rating_play_store_message)
                .setPositiveButton(R.string.dialog_rating_play_store_button_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Disabling comes before the launch, so the prompts end even when no store
                        // can be opened.
                        RatingHelper.get(getActivity()).disable();
                        // The market scheme is handled by the Play Store app; with nothing to
                        // handle it, startActivity throws ActivityNotFoundException and a short
                        // toast reports the error instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getActivity().getPackageName()));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getActivity(), R.string.dialog_rating_error_play_store, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_rating_play_store_button_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RatingHelper.get(getActivity()).disable();
                    }
                })
                .create();
    }
}
