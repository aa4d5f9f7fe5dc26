package gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The Class MyWebView.
 */
public class MyWebView extends WebView {

    /**
     * The listener interface notified when the page is scrolled down past the threshold. It is registered with
     * setOnBottomReachedListener.
     */
    public interface OnBottomReachedListener {

        /**
         * On close navigation bar.
         */
        void onCloseNavigationBar();
    }

    /**
     * The listener interface notified when the page is scrolled up past the threshold. It is registered with
     * setOnTopReachedListener.
     */
    public interface OnTopReachedListener {

        /**
         * On open navigation bar.
         */
        void onOpenNavigationBar();
    }

    /** The _on close navigation bar listener. */
    private OnBottomReachedListener _onCloseNavigationBarListener = null;

    /** The _on open navigation bar listener. */
    private OnTopReachedListener _onOpenNavigationBarListener = null;

    /** The _ignore next scroll event. */
    private boolean _ignoreNextScrollEvent = false;

    /**
     * Instantiates a new my web view.
     * 
     * @param context
     *            the context
     */
    public MyWebView(Context context) {
        super(context);
    }

    /**
     * Instantiates a new my web view.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new my web view.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     * @param defStyle
     *            the def style
     */
    public MyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the on bottom reached listener.
     * 
     * @param bottomReachedListener
     *            the new on bottom reached listener
     */
    public void setOnBottomReachedListener(OnBottomReachedListener bottomReachedListener) {
        _onCloseNavigationBarListener = bottomReachedListener;
    }

    /**
     * Sets the on top reached listener.
     * 
     * @param topReachedListener
     *            the new on top reached listener
     */
    public void setOnTopReachedListener(OnTopReachedListener topReachedListener) {
        _onOpenNavigationBarListener = topReachedListener;
    }

    /**
     * t and oldt are vertical scroll offsets, and wentUp is true when the offset grew, meaning the
     * page moved further down. A change of more than 20 px in that direction calls the close
     * listener; in the other direction it calls the open listener. For example, oldt 100 and t 130
     * give a diff of 30 and a close call, while a diff of exactly 20 does nothing.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        int yDiff = Math.abs(oldt - t);
        boolean wentUp = (oldt < t) ? true : false;

        int threshold = 20;

        // After any listener call, the very next scroll event is dropped whatever its size, so two
        // consecutive events never both fire.
        if (_ignoreNextScrollEvent) {
            _ignoreNextScrollEvent = false;
        } else if (wentUp && yDiff > threshold) {
            // Listeners are optional. With none set, the event still counts and the next one is
            // still ignored.
            if (_onCloseNavigationBarListener != null) {
                _onCloseNavigationBarListener.onCloseNavigationBar();
            }
            _ignoreNextScrollEvent = true;

        } else if (!wentUp && yDiff > threshold) {
            if (_onOpenNavigationBarListener != null) {
                _onOpenNavigationBarListener.onOpenNavigationBar();
            }
            _ignoreNextScrollEvent = true;

        }
    }
}
