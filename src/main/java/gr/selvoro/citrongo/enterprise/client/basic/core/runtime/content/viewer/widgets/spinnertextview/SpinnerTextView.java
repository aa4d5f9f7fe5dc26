/*
 * TextView in which every constructor ends by applying the StyleManager default font size and
 * single-line display. Because these run after XML attributes are applied, they override any text
 * size declared in layout XML.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.spinnertextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

public class SpinnerTextView extends TextView {

    public SpinnerTextView(Context context) {
        super(context);
        initInternals();
    }

    public SpinnerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInternals();
    }

    public SpinnerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initInternals();
    }

    private void initInternals() {
        // The one-argument setTextSize treats the value as scaled pixels.
        setTextSize(StyleManager.getDefaultFontSize());
        setSingleLine(true);
    }
}
