/*
 * A FrameLayout that takes every touch gesture away from its children while a flag is set, and
 * otherwise leaves the decision to FrameLayout. The flag can be switched at any time through the
 * synchronized setter, and onInterceptTouchEvent reads it on each event.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.interceptingframelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class InterceptingFrameLayout extends FrameLayout {

    private boolean _shouldIntercept = false;

    public InterceptingFrameLayout(Context context) {
        super(context);
    }

    public InterceptingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return _shouldIntercept ? true : super.onInterceptTouchEvent(event);
    }

    public synchronized boolean shouldInterceptTouchEvents() {
        return _shouldIntercept;
    }

    public synchronized void setShouldInterceptTouchEvents( boolean shouldIntercept ) {
        _shouldIntercept = shouldIntercept;
    }
}
