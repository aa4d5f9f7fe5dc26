/*
 * Contract for deciding when to lock or disable the app, and for unlocking it with user input; the
 * result enum separates plain failure, lockout, wipe and delay outcomes.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.application;

public interface ApplicationPolicy {
	static public enum UnlockApplicationResult{Successful,Error,WrongPassword,LockedDueToWrongPassword,WipedDueToWrongPassword,AddDelayDueToWrongPassword};
	boolean shouldLockApplicationScreenOnFetchForeground();
	boolean shouldLockApplicationScreenOnStartUp();
	boolean shouldLockApplication();
	boolean shouldDisableApplication();
	UnlockApplicationResult unlockApplication(String strUserInput);
	boolean positionTrackingRequired();
}
