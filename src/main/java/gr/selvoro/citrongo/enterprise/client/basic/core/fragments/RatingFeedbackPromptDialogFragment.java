/*
 * Shows a feedback dialog for a rating given at creation time, and it cannot be cancelled by the
 * user. The send button is enabled only while the comment field has text. Sending passes the
 * rating and comment to `RatingHelper`, calls its `disable()` and shows a thank-you toast.
 * Declining or cancelling calls `reset()` on the helper instead.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.fragments;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.RatingHelper;

/**
 * DialogFragment used to display application rating window
 */
@SuppressWarnings("UnusedDeclaration")
public class RatingFeedbackPromptDialogFragment extends DialogFragment {

	/**
	 * Bundle key that `newInstance` writes the rating under and the positive button's click
	 * handler reads it back from.
	 */
	private static String KEY_RATING = "rating";

	private EditText mFeedback;
	private Button mButtonPositive;
	private Button mButtonNegative;
	/**
	 * The rating travels in the arguments bundle rather than a field, so it is still there when
	 * the framework recreates the fragment through the empty constructor.
	 */
	public static RatingFeedbackPromptDialogFragment newInstance(int rating) {
		RatingFeedbackPromptDialogFragment frag = new RatingFeedbackPromptDialogFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_RATING, rating);
		frag.setArguments(args);
		return frag;
	}

	public RatingFeedbackPromptDialogFragment() {
		// empty constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the fragment non-cancelable so the back key does not dismiss it; `onViewCreated`
		// repeats this on the dialog itself.
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dialog_feedback, container, false);

		this.mFeedback = (EditText) view.findViewById(R.id.feedback);
		this.mButtonPositive = (Button) view.findViewById(R.id.btn_positive);
		this.mButtonNegative = (Button) view.findViewById(R.id.btn_negative);

		// Enables the send button only while there is text; typing "a" gives length 1 and enables
		// it, and deleting back to "" disables it again.
		this.mFeedback.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				RatingFeedbackPromptDialogFragment.this.mButtonPositive.setEnabled(s.length() > 0);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		this.mButtonPositive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses 0 when the fragment has no arguments, for example when it was built with
				// the plain constructor instead of `newInstance`.
				int rating = (getArguments() != null) ? getArguments().getInt(KEY_RATING) : 0;
				String comment = RatingFeedbackPromptDialogFragment.this.mFeedback.getText().toString();

				// Submits first and then calls `disable()`, each on a helper obtained for the
				// current activity, before the dialog is dismissed.
				RatingHelper.get(getActivity()).submitRating(getActivity(), rating, comment);
				RatingHelper.get(getActivity()).disable();

				RatingFeedbackPromptDialogFragment.this.dismiss();
				Toast.makeText(getActivity(), R.string.dialog_rating_feedback_thanks, Toast.LENGTH_SHORT).show();
			}

		});

		this.mButtonNegative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Declining calls `reset()` rather than `disable()`, so this path is handled
				// differently from sending feedback.
				RatingHelper.get(getActivity()).reset();
				RatingFeedbackPromptDialogFragment.this.dismiss();
			}

		});

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The title is set here rather than in `onCreateView` because the dialog object is
		// available once the view exists.
		this.getDialog().setTitle(R.string.dialog_rating_feedback_title);
		this.getDialog().setCancelable(false);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A cancel is handled like the negative button, resetting the helper.
		RatingHelper.get(getActivity()).reset();
	}

}
