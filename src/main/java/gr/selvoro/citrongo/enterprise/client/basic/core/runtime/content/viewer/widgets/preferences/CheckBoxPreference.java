/*
 * Checkbox preference that stores its value under the hash of its declared key rather than under
 * the key itself.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.preferences;

import android.content.Context;
import android.util.AttributeSet;

import gr.selvoro.citrongo.enterprise.client.basic.core.security.HashingUtilities;

/**
 * CheckBoxPreference wrapper that stores the preference under a hashed key.
 */
public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context) {
        super(context);
        // Passes the inflated key back through the override below, so the key in use is its hash.
        setKey(getKey());
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setKey(getKey());
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setKey(getKey());
    }

    @Override
    public void setKey(String key) {
        // Every key passed in is hashed once more, including one that is already hashed, so
        // callers must pass the plain key.
        super.setKey(HashingUtilities.hashString(key));
    }

}
