/*
 * Basic ApplicationPolicy backed by an ApplicationPolicyDetails. Only shouldDisableApplication
 * does real work: it compares whole days since the last recorded run with the configured day
 * limit. Every lock check returns false, unlock always returns Error, and position tracking is
 * never required.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.application;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;

import timber.log.Timber;

public class SimpleApplicationPolicy implements ApplicationPolicy {
	/**
	 * May be null; shouldDisableApplication then returns false.
	 */
	private ApplicationPolicyDetails _applicationPolicyDetails;
	
	public SimpleApplicationPolicy(ApplicationPolicyDetails applicationPolicyDetails){
		_applicationPolicyDetails = applicationPolicyDetails;
	}
		
	@Override
	public boolean shouldLockApplicationScreenOnStartUp() {
		return(false);
	}

	@Override
	public UnlockApplicationResult unlockApplication(String strUserInput) {
		// Input is ignored, so unlocking through this policy always reports Error.
		return(UnlockApplicationResult.Error);
	}

	@Override
	public boolean positionTrackingRequired() {
		return false;
	}
	
	@Override
	public boolean shouldDisableApplication() {
		boolean shouldDisableApp = false;
		Timber.d( "checking whether I should disable application after application inactivity... ");
		if(_applicationPolicyDetails!=null){			
			Timber.d( "current application policy contains the following things");
			Timber.d("-- LockAttempts "+_applicationPolicyDetails.getPassphraseLockAttempts());
			Timber.d("-- LockMessage "+_applicationPolicyDetails.getPassphraseLockMessage());			
			Timber.d("-- WipeAttempts "+_applicationPolicyDetails.getPassphraseWipeAttempts());
			Timber.d("-- WipeMessage "+_applicationPolicyDetails.getPassphraseWipeMessage());			
			Timber.d("-- IdleMinutes "+_applicationPolicyDetails.getMaximumApplicationInactivity());
			Timber.d("-- InactiveDays "+_applicationPolicyDetails.getMaximumApplicationIdleDays());			
			// A day limit of -1 means unset, so no disable check is made.
			if(_applicationPolicyDetails.getMaximumApplicationIdleDays()!=-1){
				long lastRunTs = GlobalApplicationContext.getApplicationLastRunTimestamp();
				Timber.d("shouldDisableApplication() -> last run "+String.valueOf(lastRunTs));
				// A last-run timestamp of 0 or below is treated as "never ran", and the app is not
				// disabled.
				if(lastRunTs > 0){
					// Milliseconds are converted to seconds and then to days with integer
					// division, which truncates. For example, 10.9 days elapsed gives 10.
					long daysPassedSinceLastAppRun = (System.currentTimeMillis()-lastRunTs)/1000/86400;
					Timber.d("lastrun:"+String.valueOf(lastRunTs)+", current ts:"+String.valueOf(System.currentTimeMillis())+"==> "+String.valueOf(daysPassedSinceLastAppRun)+" days elapsed since last run, policy dictaces erase after "+_applicationPolicyDetails.getMaximumApplicationIdleDays()+" days");
					// The comparison is strict, so with a limit of 10 the app is disabled only
					// once 11 full days have passed.
					if(daysPassedSinceLastAppRun > _applicationPolicyDetails.getMaximumApplicationIdleDays()){
						shouldDisableApp=true;
					}
				}
			}
		}
		return(shouldDisableApp);
	}
	
	@Override
	public boolean shouldLockApplication() {
		return(false);
	}

	@Override
	public boolean shouldLockApplicationScreenOnFetchForeground() {
		return(false);
	}
}
