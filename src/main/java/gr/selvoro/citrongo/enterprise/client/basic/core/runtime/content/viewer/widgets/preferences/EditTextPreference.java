/*
 * Text-entry preference that stores its value encrypted, under a hashed key, and can check typed
 * text live against one of four named rules. Every write goes through
 * FileProtector.encryptStringValue before reaching the base class, which persists it. getText
 * decrypts on the way out, so callers see plain text. The rule name comes from a custom validator
 * XML attribute, and a text watcher applies it once the dialog's field is built.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.HashingUtilities;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.SimpleTextChangedListener;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.Validator;

import timber.log.Timber;

/**
 * This EditTextPreference class is enhanced in order to store the values of the
 * preferences encrypted and also we can set validators depending on the type of
 * EditTextPreference we want.
 */
public class EditTextPreference extends android.preference.EditTextPreference {

    /**
     * Holds the rule name from the validator attribute: domain, server, password or username. It
     * is null when the attribute is missing or the one-argument constructor is used, and then live
     * checking is off.
     */
    private String mValidator = null;

    public EditTextPreference(Context context) {
        super(context);
        setKey(getKey());
    }

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditTextPreference);
        try {
            mValidator = a.getString(R.styleable.EditTextPreference_validator);
        } finally {
            a.recycle();
        }
        setKey(getKey());
    }

    public EditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditTextPreference, defStyle, 0);
        try {
            mValidator = a.getString(R.styleable.EditTextPreference_validator);
        } finally {
            a.recycle();
        }
        setKey(getKey());
    }

    @Override
    public String getText() {
        String value = super.getText();
        Timber.d(value);
        return FileProtector.decryptStringValue(value);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A restored value is already ciphertext, so it goes straight to the base setter and skips
        // the encrypting override. Only the XML default is encrypted here, so both paths store
        // ciphertext.
        super.setText(restoreValue ? getPersistedString(null) : FileProtector.encryptStringValue((String) defaultValue));
    }

    @Override
    public void setText(String text) {
        // Null or empty input is stored as null instead of being encrypted, so an emptied field
        // clears the stored value.
        if (TextUtils.isEmpty(text)) {
            super.setText(null);
        } else {
            super.setText(FileProtector.encryptStringValue(text));
        }
    }

    @Override
    public void setKey(String key) {
        super.setKey(HashingUtilities.hashString(key));
    }


    @Override
    protected void onAddEditTextToDialogView(View dialogView, final EditText editText) {

        // Without a rule no watcher is added. With one, every keystroke reruns validate, and an
        // unknown rule name shows up only as a printed stack trace.
        if (mValidator != null) {
            editText.addTextChangedListener(new SimpleTextChangedListener() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Timber.d("watching text");

                    try {
                        validate(editText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        super.onAddEditTextToDialogView(dialogView, editText);
    }

    /**
     * Sets the field's error marker when the text fails the chosen rule and clears it otherwise.
     * Any name other than the four listed throws.
     */
    private void validate(EditText e) throws Exception {
        String text = e.getText().toString();
        if (mValidator.equals("domain")) {
            if (!Validator.isValidDomain(text)) {
                e.setError(getContext().getString(R.string.wizard_error_domain));
            } else {
                e.setError(null);
            }
        } else if (mValidator.equals("server")) {
            // Only this rule trims surrounding whitespace before checking, so " host " is judged
            // as "host".
            if (!Validator.isValidServer(text.trim())) {
                e.setError("Cannot be empty");
            } else {
                e.setError(null);
            }
        } else if (mValidator.equals("password")) {
            if (!Validator.isValidPassword(text)) {
                e.setError(getContext().getText(R.string.wizard_error_password));
            } else {
                e.setError(null);
            }
        } else if (mValidator.equals("username")) {
            if (!Validator.isValidUsername(text)) {
                e.setError(getContext().getString(R.string.wizard_error_username));
            } else {
                e.setError(null);
            }
        } else {
            throw new Exception("Wrong validator provided");
        }

    }
}
