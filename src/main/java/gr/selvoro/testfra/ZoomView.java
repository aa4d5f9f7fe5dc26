/*
 * Every touch event goes to one ScaleGestureDetector, both while intercepting and while handling
 * touches itself. Each scale step multiplies the running scale by the gesture's factor, clamps the
 * product to the range 1 to 3, and applies it to every child around the pinch's focus point.
 * Intercepting as soon as a second pointer is down hands the gesture from the children to this
 * view.
 */
package gr.selvoro.testfra;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * Container that scales its content with a two-finger pinch, between 1x and 3x.
 */
public class ZoomView extends FrameLayout {

    private float scale = 1f;
    private final ScaleGestureDetector detector;

    public ZoomView(Context context) {
        super(context);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The clamp is applied after multiplying. For example, scale 2.5 with factor 1.4
                // gives 3.5, which is clamped to 3; scale 2 with factor 0.3 gives 0.6, which is
                // clamped to 1.
                scale = Math.max(1f, Math.min(3f, scale * d.getScaleFactor()));
                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).setPivotX(d.getFocusX());
                    getChildAt(i).setPivotY(d.getFocusY());
                    getChildAt(i).setScaleX(scale);
                    getChildAt(i).setScaleY(scale);
                }
                // Returning true tells the detector the factor was used, so the next factor is
                // measured from this event rather than accumulated.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        detector.onTouchEvent(ev);
        // a pinch belongs to this view; single-finger gestures stay with the children
        return ev.getPointerCount() > 1 || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        detector.onTouchEvent(ev);
        // Always consumes the event, so once a pinch has been intercepted the rest of the gesture
        // keeps arriving here.
        return true;
    }
}
