package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout that can be switched to take every touch event itself instead of passing it to its
 * children. Interception starts disabled in every constructor.
 */
public class InterceptingFrameLayout extends FrameLayout
{
	private boolean mShouldInterceptTouchEvents = false;
	
	public InterceptingFrameLayout(Context context)
	{
		super(context);
		mShouldInterceptTouchEvents = false;
	}

	public InterceptingFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mShouldInterceptTouchEvents = false;
	}

	public InterceptingFrameLayout(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		mShouldInterceptTouchEvents = false;
	}
	
	/**
	 * Initializes a new instance of the InterceptingFrameLayout class.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public InterceptingFrameLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		mShouldInterceptTouchEvents = false;
	}
	
	/**
	 * While interception is enabled, every touch event is intercepted by this layout
	 * instead of being routed to its children; otherwise the default behaviour applies.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// The flag short-circuits, so while it is set FrameLayout's own interception logic is not
		// consulted and the whole gesture goes to this layout's onTouchEvent.
		return this.mShouldInterceptTouchEvents || super.onInterceptTouchEvent(ev);
	}
	
	/**
	 * Enables or disables touch event interception
	 * @param shouldInterceptTouchEvents Can be true or false
	 */
	public synchronized void setShouldInterceptTouchEvents(boolean shouldInterceptTouchEvents)
	{
		this.mShouldInterceptTouchEvents = shouldInterceptTouchEvents;
	}
}
