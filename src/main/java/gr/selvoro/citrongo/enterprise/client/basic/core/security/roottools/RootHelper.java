/*
 * Stores root-check results in a private preferences file and decides when the RootDetector
 * service should be started again. One shared instance, built from the first context passed to
 * get, reads and writes three keys: the time of the last check, whether the device was rooted, and
 * whether root is allowed. checkRootInBackground first tests the static switch, then either forces
 * a check or asks shouldCheck whether more than a day has passed since the stored time. It then
 * either starts the service or logs the stored result.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.roottools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import gr.selvoro.citrongo.enterprise.client.basic.core.security.RootDetector;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

import java.text.SimpleDateFormat;
import java.util.Date;

import timber.log.Timber;

public class RootHelper {

	/**
	 * Mutable global switch; when false, checkRootInBackground only logs and never starts the
	 * service.
	 */
	public static boolean ENABLE_ROOT_CHECK = true;

	// delay in milliseconds between root checks
	private static final int ROOT_CHECK_DELAY_MILLIS = 24 * (60 * 60 * 1000);

	public static final String PREF_NAME = "root_prefs";

	public static final String PREF_KEY_TIME_OF_LAST_CHECK = "time_of_last_check";

	public static final String PREF_KEY_IS_ROOTED = "is_rooted";

	public static final String PREF_KEY_IS_ROOT_ALLOWED = "is_root_allowed";

	/**
	 * Created lazily by get; any context passed to later calls is ignored.
	 */
	private static RootHelper sInstance = null;

	private SharedPreferences mPreferences;

	// private constructor for singleton
	private RootHelper(Context context) {
		mPreferences = DataToolProvider.getSharedPreferences(context,
				PREF_NAME, Context.MODE_PRIVATE);
	}

	public static RootHelper get(Context context) {
		if (sInstance == null) {
			sInstance = new RootHelper(context);
		}
		return sInstance;
	}

	public void setLastCheckTime(long time) {
		mPreferences.edit().putLong(PREF_KEY_TIME_OF_LAST_CHECK, time).commit();
	}

	/**
	 * Returns 0 when no time was ever stored, so shouldCheck is then true at once.
	 */
	public long getLastCheckTime() {
		return mPreferences.getLong(PREF_KEY_TIME_OF_LAST_CHECK, 0);
	}

	public String getLastCheckTimestamp() {
		long millis = getLastCheckTime();
		return SimpleDateFormat.getDateTimeInstance().format(
				new Date(millis));
	}

	public boolean isRooted() {
		return mPreferences.getBoolean(PREF_KEY_IS_ROOTED, false);
	}

	public void setIsRooted(boolean isRooted) {
		mPreferences.edit().putBoolean(PREF_KEY_IS_ROOTED, isRooted).commit();
	}

	public boolean isRootAllowed() {
		// Defaults to true when the key has never been written.
		return mPreferences.getBoolean(PREF_KEY_IS_ROOT_ALLOWED, true);
	}

	public void setIsRootAllowed(boolean isRootAllowed) {
		mPreferences.edit()
				.putBoolean(PREF_KEY_IS_ROOT_ALLOWED, isRootAllowed).commit();
	}

	/**
	 * Strict comparison against 86,400,000 ms: a last check at 1,000 ms needs the clock to pass
	 * 86,401,000 ms before this returns true.
	 */
	public boolean shouldCheck() {
		return System.currentTimeMillis() - getLastCheckTime() > ROOT_CHECK_DELAY_MILLIS;
	}

	public void checkRootInBackground(Context context) {
		checkRootInBackground(context, false);
	}

	/**
	 * alwaysCheck skips the elapsed-time test but not the global ENABLE_ROOT_CHECK switch.
	 */
	public void checkRootInBackground(Context context, boolean alwaysCheck) {
		if (ENABLE_ROOT_CHECK) {
			if (alwaysCheck || shouldCheck()) {
				Timber.d("Will check for root in background"
						+ (alwaysCheck ? " (forced)." : "."));
				Intent startServiceIntent = new Intent(context,
						RootDetector.class);
				context.startService(startServiceIntent);
			} else {
				Timber.d("Too soon to check again for root. Last check was on "
						+ getLastCheckTimestamp() + " and device was "
						+ (isRooted() ? "" : "NOT ") + "ROOTED.");
			}
		} else {
			Timber.d("Root check is disabled.");
		}
	}

}
