/*
 * List preference that stores its chosen value encrypted, under a hashed key. setValue encrypts,
 * getValue decrypts, and the initial value is always set as ciphertext.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.preferences;

import android.content.Context;
import android.util.AttributeSet;

import gr.selvoro.citrongo.enterprise.client.basic.core.security.HashingUtilities;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector;

/**
 * This ListPreference class is enhanced in order to store the values of the
 * preferences encrypted.
 */
public class ListPreference extends android.preference.ListPreference {

    public ListPreference(Context context) {
        super(context);
        setKey(getKey());
    }

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setKey(getKey());
    }

    @Override
    public String getValue() {
        return FileProtector.decryptStringValue(super.getValue());
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A persisted value is already encrypted and goes to the base setter as is. Only the
        // default is encrypted here.
        super.setValue(restoreValue ? getPersistedString(null) : FileProtector.encryptStringValue((String) defaultValue));
    }

    @Override
    public void setValue(String value) {
        super.setValue(FileProtector.encryptStringValue(value));
    }

    @Override
    public int findIndexOfValue(String value) {
        // The argument is expected to be a stored, encrypted value as the base class holds it. It
        // is decrypted so it can match the plain entry values.
        return super.findIndexOfValue(FileProtector.decryptStringValue(value));
    }

    @Override
    public void setKey(String key) {
        super.setKey(HashingUtilities.hashString(key));
    }

}
