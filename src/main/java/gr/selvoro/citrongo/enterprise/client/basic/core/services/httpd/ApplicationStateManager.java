/*
 * Keeps one callback string for each of five application events: pause, resume, start, exit and
 * orientation change. Each register method overwrites its slot and each getter returns it as is;
 * unregister empties all five at once. getApplicationStateCallback picks the slot from the suffix
 * of an event name, so callers can pass prefixed names. A public static volatile flag is shared by
 * all instances.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

public class ApplicationStateManager {

	public volatile static boolean _isValidPauseResumeEvent = false;

	private String mPauseCallback = null;
	private String mResumeCallback = null;
	private String mStartCallback = null;
	private String mExitCallback = null;
	private String mOrientationCallBack = null;

	public ApplicationStateManager() {

	}

	/**
	 * Overwrites any earlier pause callback; passing null clears just this slot.
	 */
	public void registerApplicationPauseCallback(String pCallback) {
		mPauseCallback = pCallback;
	}

	public void registerApplicationResumeCallback(String pCallback) {
		mResumeCallback = pCallback;
	}

	public void registerApplicationStartCallback(String pCallback) {
		mStartCallback = pCallback;
	}

	public void registerApplicationExitCallback(String pCallback) {
		mExitCallback = pCallback;
	}

	public void registerApplicationOrientationChange(String pCallback) {
		mOrientationCallBack = pCallback;
	}

	public String getApplicationPauseCallback() {
		return mPauseCallback;
	}

	public String getApplicationResumeCallback() {
		return mResumeCallback;
	}

	public String getApplicationStartCallback() {
		return mStartCallback;
	}

	public String getApplicationExitCallback() {
		return mExitCallback;
	}

	public String getApplicationOrientationChangeCallback() {
		return mOrientationCallBack;
	}

	/**
	 * After this, every getter and getApplicationStateCallback return null until a register method
	 * runs again.
	 */
	public void unregister() {
		mPauseCallback = null;
		mResumeCallback = null;
		mStartCallback = null;
		mExitCallback = null;
		mOrientationCallBack = null;
	}

	/**
	 * Returns the callback for the event name that customEvent ends with. It returns null when
	 * customEvent is null or empty, matches no suffix, or its slot is unset. For example,
	 * "page.applicationresumed" ends with "ApplicationResumed" ignoring case, so it yields the
	 * resume callback.
	 */
	public String getApplicationStateCallback(String customEvent) {

		String callback = null;

		if (customEvent != null && !StringUtils.isEmpty(customEvent)) {
			// Checks run in this order and the first match wins. Each check asks whether
			// customEvent ends with the fixed event name, ignoring case.
			if (StringUtils.endsWithIgnoreCase(customEvent, "ApplicationPaused"))
				callback = this.getApplicationPauseCallback();
			else if (StringUtils.endsWithIgnoreCase(customEvent, "ApplicationResumed"))
				callback = this.getApplicationResumeCallback();
			else if (StringUtils.endsWithIgnoreCase(customEvent, "ApplicationStart"))
				callback = this.getApplicationStartCallback();
			else if (StringUtils.endsWithIgnoreCase(customEvent, "ApplicationExit"))
				callback = this.getApplicationExitCallback();
			else if (StringUtils.endsWithIgnoreCase(customEvent, "OrientationChanged"))
				callback = this.getApplicationOrientationChangeCallback();
		}

		return callback;
	}

}
