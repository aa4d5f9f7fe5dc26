/*
 * Tracks the application lifecycle through static flags that other code sets by calling the
 * notification methods, and separately asks the ActivityManager whether a process named after the
 * package is running. Foreground and background answers reflect only the last call to
 * applicationWentInBackground or applicationCameToForeground, so before either call the app counts
 * as foreground. The alive flag stays false until applicationInstanceCreated is called.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

import timber.log.Timber;

public class ApplicationInstanceDetector {

	private static boolean _applicationIsAlive = false;
	private static boolean _applicationIsInBackground = false;

	/**
	 * Returns true as soon as a running process name equals the package name. Any exception is
	 * printed and the method then returns false.
	 */
	public static boolean isApplicationRunning(Context context) {

		boolean isRunning = false;

		try {

			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> runningProcInfo = activityManager.getRunningAppProcesses();

			Timber.d("c2dm - check if running:" + context.getApplicationContext().getPackageName());
			for (int i = 0; i < runningProcInfo.size(); i++) {
				if (runningProcInfo.get(i).processName.equals(context.getApplicationContext().getPackageName())) {
					return true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return isRunning;
	}

	/**
	 * The context argument is not consulted; the result is the negation of the background flag.
	 */
	public static boolean isApplicationRunningInForeground(Context context) {
		return !_applicationIsInBackground;
	}

	public static boolean isApplicationRunningInBackground(Context context) {
		return _applicationIsInBackground;
	}

	public static void applicationWentInBackground() {
		Timber.d("ApplicationInstanceDetector - application went to background...");
		_applicationIsInBackground = true;

	}

	public static void applicationCameToForeground() {
		Timber.d("ApplicationInstanceDetector - application came to foreground...");
		_applicationIsInBackground = false;
	}

	public static void applicationInstanceCreated() {
		_applicationIsAlive = true;
	}

	public static void applicationInstanceDestroyed() {
		_applicationIsAlive = false;
	}

	public static boolean isApplicationAlive() {
		return _applicationIsAlive;
	}

}
