/*
 * Shows a dialog that cannot be cancelled and asks the user for a star rating, and drives
 * RatingHelper through its three buttons. Submit needs a non-zero rating, closes the dialog and
 * then passes the rating as a whole number to the listener, if one is set. The neutral button
 * resets the helper and the negative button disables it. onCancel also resets it, and
 * onClick(DialogInterface, int) makes the same reset-or-disable choice for dialog-button callers
 * such as DialogButtonClickListener.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.fragments;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.RatingHelper;

public class RatingDialogFragment extends DialogFragment {

    private TextView mMessage;
    private RatingBar mRatingBar;
    private Button mButtonPositive;
    private Button mButtonNeutral;
    private Button mButtonNegative;

    /**
     * May be null, in which case submitting only closes the dialog; it is held only in this field
     * and is not put in the arguments bundle.
     */
    private OnRatingSubmitListener mOnRatingSubmitListener;

    public static RatingDialogFragment newInstance(OnRatingSubmitListener onRatingSubmitListener) {
        RatingDialogFragment frag = new RatingDialogFragment();
        frag.setOnRatingSubmitListener(onRatingSubmitListener);
        return frag;
    }

    public void setOnRatingSubmitListener(OnRatingSubmitListener onRatingSubmitListener) {
        mOnRatingSubmitListener = onRatingSubmitListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the dialog not cancelable, back presses and outside touches do not close it, so one
        // of the buttons has to be used.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_rating, container, false);
        mMessage = (TextView) view.findViewById(R.id.message);
        // Both the message here and the title in onViewCreated put the app name into their
        // resource strings.
        mMessage.setText(getString(R.string.dialog_rating_prompt_message, getString(R.string.app_name)));
        mRatingBar = (RatingBar) view.findViewById(R.id.rating_bar);
        mButtonPositive = (Button) view.findViewById(R.id.btn_positive);
        mButtonNeutral = (Button) view.findViewById(R.id.btn_neutral);
        mButtonNegative = (Button) view.findViewById(R.id.btn_negative);
        mButtonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rating of 0 means no star was chosen: a toast is shown and the dialog stays
                // open.
                if (mRatingBar.getRating() == 0) {
                    Toast.makeText(getActivity(), R.string.dialog_rating_error_no_rating, Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is dismissed before the listener runs, and the rating is cut to
                    // an int, so 3.5 stars arrive as 3.
                    dismiss();
                    if (mOnRatingSubmitListener != null) {
                        mOnRatingSubmitListener.onRatingSubmit((int) mRatingBar.getRating());
                    }
                }
            }
        });
        mButtonNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingHelper.get(getActivity()).reset();
                dismiss();
            }
        });
        mButtonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingHelper.get(getActivity()).disable();
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is set on the Dialog that DialogFragment created, which exists by the time the
        // view has been created.
        getDialog().setTitle(getString(R.string.dialog_rating_prompt_title, getString(R.string.app_name)));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // A cancel is treated like the neutral button and resets the helper.
        RatingHelper.get(getActivity()).reset();
    }

    /**
     * Dialog-button form of the buttons above: negative disables the helper, any other button
     * resets it; the dialog closes either way.
     */
    public void onClick(DialogInterface dialog, int which) {
        // BUTTON_NEGATIVE is the only value that disables the helper; BUTTON_NEUTRAL,
        // BUTTON_POSITIVE or any other value resets it.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            RatingHelper.get(getActivity()).disable();
        } else {
            RatingHelper.get(getActivity()).reset();
        }
        dismiss();
    }

    public interface OnRatingSubmitListener {
        void onRatingSubmit(int rating);
    }
}
