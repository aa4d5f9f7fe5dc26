/*
 * Shows a login prompt with domain, username and password fields and hands the typed values to a
 * Callback when OK is pressed. onCreateDialog fills the fields, taking saved state first and the
 * creation arguments second, then builds the AlertDialog and registers the fragment as its show
 * listener. onShow replaces the button click handlers so both buttons go through onClick. Because
 * of that, pressing a button does not close the dialog by itself; the callback decides when to
 * dismiss it. setShowDomain and setCallback must be called before the dialog is created, because
 * onCreateDialog reads the domain flag.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import gr.selvoro.citrongo.enterprise.client.basic.R;

public class LoginDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnShowListener {

    /**
     * These keys serve both as argument keys and as saved-state keys, so saved state and arguments
     * are read in the same way.
     */
    private static final String ARG_DOMAIN = "domain";
    private static final String ARG_USERNAME = "username";
    private static final String ARG_PASSWORD = "password";
    private EditText mInputDomain;
    private EditText mInputUsername;
    private EditText mInputPassword;
    private Callback mCallback;
    /**
     * False by default, so the domain field stays hidden unless setShowDomain(true) is called
     * before onCreateDialog runs.
     */
    private boolean mShowDomain;

    public static LoginDialogFragment newInstance(String domain, String username, String password) {
        LoginDialogFragment fragment = new LoginDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DOMAIN, domain);
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_PASSWORD, password);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no arguments, getArguments() returns null in onCreateDialog, so all fields start empty.
     */
    public static LoginDialogFragment newInstance() {
        return new LoginDialogFragment();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores what the user has typed so a recreated dialog shows those edits rather than the
        // original arguments; this needs the views that onCreateDialog assigned.
        outState.putString(ARG_DOMAIN, mInputDomain.getText().toString());
        outState.putString(ARG_USERNAME, mInputUsername.getText().toString());
        outState.putString(ARG_PASSWORD, mInputPassword.getText().toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.login_screen_secure_browser, null);

        mInputDomain = ((EditText) view.findViewById(R.id.input_domain));
        mInputUsername = ((EditText) view.findViewById(R.id.input_username));
        mInputPassword = ((EditText) view.findViewById(R.id.input_password));

        // Saved state takes priority, so typed text survives recreation even when arguments were
        // given.
        if (savedInstanceState != null) {
            mInputDomain.setText(savedInstanceState.getString(ARG_DOMAIN));
            mInputUsername.setText(savedInstanceState.getString(ARG_USERNAME));
            mInputPassword.setText(savedInstanceState.getString(ARG_PASSWORD));
        } else if (getArguments() != null) {
            mInputDomain.setText(getArguments().getString(ARG_DOMAIN));
            mInputUsername.setText(getArguments().getString(ARG_USERNAME));
            mInputPassword.setText(getArguments().getString(ARG_PASSWORD));
        }

        // GONE also removes the field's space, but a hidden domain is still read in onClick and
        // yields its prefilled text or "".
        mInputDomain.setVisibility(mShowDomain ? View.VISIBLE : View.GONE);

        // getDimension returns pixels as a float, and the cast truncates it; the top padding is
        // applied above the view and the other padding on both sides.
        int paddingTop = (int) getResources().getDimension(R.dimen.abc_dialog_padding_top_material);
        int paddingHorizontal = (int) getResources().getDimension(R.dimen.abc_dialog_padding_material);

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_Go_Dialog)
                .setTitle(R.string.AUTHENTICATION_REQUIRED)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .setView(view, paddingHorizontal, paddingTop, paddingHorizontal, 0)
                .create();

        // The buttons exist only once the dialog is shown, so their handlers are replaced in
        // onShow.
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling onClick directly skips AlertDialog's own button handling, which would
                // dismiss after the listener; the dialog therefore stays open until the callback
                // closes it.
                LoginDialogFragment.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginDialogFragment.this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Hides the soft keyboard through the password field's window token before the dialog goes
        // away.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInputPassword.getWindowToken(), 0);
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button value is ignored.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (mCallback != null) {
                String domain = mInputDomain.getText().toString();
                String username = mInputUsername.getText().toString();
                String password = mInputPassword.getText().toString();
                // The dialog remains open here, so the callback can reject the credentials and
                // keep the prompt visible.
                mCallback.onLogin(dialog, domain, username, password);
            } else {
                // Without a callback, OK closes the dialog as a cancel and the entered values are
                // dropped.
                dialog.cancel();
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (mCallback != null) {
                mCallback.onCancel(dialog);
            } else {
                dialog.cancel();
            }
        }
    }

    /**
     * Returns this for chaining, e.g. newInstance().setShowDomain(true).setCallback(cb).
     */
    public LoginDialogFragment setCallback(Callback callback) {
        mCallback = callback;
        return this;
    }

    public LoginDialogFragment setShowDomain(boolean show) {
        mShowDomain = show;
        return this;
    }

    public interface Callback {
        void onLogin(DialogInterface dialog, String domain, String username, String password);

        void onCancel(DialogInterface dialog);
    }

    /**
     * Closes the dialog on either button and ignores the entered credentials.
     */
    public static class SimpleCallback implements Callback {
        @Override
        public void onLogin(DialogInterface dialog, String domain, String username, String password) {
            dialog.dismiss();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    }
}
