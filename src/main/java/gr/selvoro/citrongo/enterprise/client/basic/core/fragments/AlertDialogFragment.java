/*
 * Builds an alert dialog fragment in two steps. The Builder collects the title and button text
 * resource ids and the message into a Bundle, and keeps the two click listeners. build() sets that
 * Bundle as the fragment's arguments and copies the listeners into its fields. onCreateDialog
 * reads the arguments back into an AlertDialog.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Plain alert dialog fragment made through its Builder: title, message and up to two buttons.
 * Title and message are kept in the arguments; the button listeners live as long as the instance.
 */
public class AlertDialogFragment extends DialogFragment {

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_POSITIVE = "positive";
	private static final String ARG_NEGATIVE = "negative";

	/**
	 * Fields only, not arguments: an instance the system recreates from its arguments shows its
	 * buttons with null listeners.
	 */
	private DialogInterface.OnClickListener mPositiveListener;
	private DialogInterface.OnClickListener mNegativeListener;

	public AlertDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A missing key reads as 0 from getInt, so 0 means not set: no title, and no button whose
		// text id is 0.
		if (args.getInt(ARG_TITLE) != 0) {
			builder.setTitle(args.getInt(ARG_TITLE));
		}
		// Set even when absent, in which case getCharSequence yields null.
		builder.setMessage(args.getCharSequence(ARG_MESSAGE));
		if (args.getInt(ARG_POSITIVE) != 0) {
			builder.setPositiveButton(args.getInt(ARG_POSITIVE), mPositiveListener);
		}
		if (args.getInt(ARG_NEGATIVE) != 0) {
			builder.setNegativeButton(args.getInt(ARG_NEGATIVE), mNegativeListener);
		}
		return builder.create();
	}

	public static class Builder {
		private final Bundle mArgs = new Bundle();
		private DialogInterface.OnClickListener mPositiveListener;
		private DialogInterface.OnClickListener mNegativeListener;

		public Builder(Context context) {
		}

		public Builder setTitle(int titleId) {
			mArgs.putInt(ARG_TITLE, titleId);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			mArgs.putCharSequence(ARG_MESSAGE, message);
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			mArgs.putInt(ARG_POSITIVE, textId);
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			mArgs.putInt(ARG_NEGATIVE, textId);
			mNegativeListener = listener;
			return this;
		}

		/**
		 * Use this rather than the empty constructor, since onCreateDialog reads getArguments()
		 * without a null check.
		 */
		public AlertDialogFragment build() {
			AlertDialogFragment fragment = new AlertDialogFragment();
			fragment.setArguments(mArgs);
			fragment.mPositiveListener = mPositiveListener;
			fragment.mNegativeListener = mNegativeListener;
			return fragment;
		}
	}
}
