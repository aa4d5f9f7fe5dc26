/*
 * CheckedTextView in which every constructor ends by applying the StyleManager default font size
 * and single-line display. These run after the base constructor has read XML attributes, so a text
 * size set in layout XML is replaced.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.spinnertextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

public class SpinnerItemTextView extends CheckedTextView {

    public SpinnerItemTextView(Context context) {
        super(context);
        initInternals();
    }

    public SpinnerItemTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInternals();
    }

    public SpinnerItemTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initInternals();
    }

    private void initInternals() {
        // The one-argument setTextSize treats the value as scaled pixels.
        setTextSize(StyleManager.getDefaultFontSize());
        setSingleLine(true);
    }
}
