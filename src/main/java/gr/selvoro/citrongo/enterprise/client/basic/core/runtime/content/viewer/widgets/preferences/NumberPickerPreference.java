/*
 * Lets the user pick an integer in a dialog and persists it as an int. The constructor reads the
 * bounds from the android namespace attributes (min defaults to 0, max to 1000) and re-applies the
 * key through the hashing override. Both the initial value and a confirmed dialog pass through
 * setValue, which stores the value, shows it as the summary and refreshes the row.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import gr.selvoro.citrongo.enterprise.client.basic.core.security.HashingUtilities;

/**
 * Dialog preference that picks a whole number between android:min and android:max and keeps it
 * as an int under the hashed key, like the other preferences of this package.
 */
public class NumberPickerPreference extends DialogPreference {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final int mMin;
	private final int mMax;
	private int mValue;
	private NumberPicker mPicker;

	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMin = attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
		mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 1000);
		// Passes the key the superclass read from XML through the overridden setKey, so the value
		// is stored under the key returned by HashingUtilities.hashString rather than under the
		// plain XML key.
		setKey(getKey());
	}

	@Override
	public void setKey(String key) {
		super.setKey(HashingUtilities.hashString(key));
	}

	@Override
	protected View onCreateDialogView() {
		mPicker = new NumberPicker(getContext());
		mPicker.setMinValue(mMin);
		// The upper bound is widened to the current value, so a stored value above android:max
		// still appears as itself. For example, a persisted 1500 with max 1000 gives a range up to
		// 1500 instead of being clamped to 1000.
		mPicker.setMaxValue(Math.max(mMax, mValue));
		mPicker.setValue(mValue);
		mPicker.setWrapSelectorWheel(false);
		return mPicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && mPicker != null) {
			// Clearing focus lets the picker take in a number typed into its edit field before
			// getValue reads it.
			mPicker.clearFocus();
			int value = mPicker.getValue();
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, mMin);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Without a persisted int, or with a null default, the value falls back to mMin.
		setValue(restorePersistedValue ? getPersistedInt(mMin) : (defaultValue == null ? mMin : (Integer) defaultValue));
	}

	public void setValue(int value) {
		mValue = value;
		persistInt(value);
		setSummary(String.valueOf(value));
		notifyChanged();
	}
}
