package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import gr.selvoro.citrongo.enterprise.client.basic.R;

/**
 * Preference row with an icon and a badge that marks it as having items waiting.
 */
public class IconPreference extends Preference {

	private boolean mShowBadge;

	public IconPreference(Context context) {
		super(context);
	}

	public IconPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShowBadge(boolean showBadge) {
		if (mShowBadge != showBadge) {
			mShowBadge = showBadge;
			setWidgetLayoutResource(showBadge ? R.layout.preference_widget_badge : 0);
			notifyChanged();
		}
	}
}
