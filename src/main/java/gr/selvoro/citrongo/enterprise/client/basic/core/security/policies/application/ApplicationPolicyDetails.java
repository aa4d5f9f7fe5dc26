/*
 * Mutable holder of application security limits: password and passphrase lock and wipe attempt
 * counts, their messages, an idle timeout in minutes, a maximum inactivity in days, and
 * relogin-delay flags. Each value has a matching getter and setter with no validation. Numeric
 * limits start at -1 and messages at the empty string until set.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.application;

public class ApplicationPolicyDetails {
	

	/**
	 * -1 is the unset default for every count and timeout here; SimpleApplicationPolicy treats -1
	 * days as "no inactivity limit".
	 */
	private int _passwordWipeAttempts = -1;
	private int _passwordLockAttempts = -1;
	private int _passphraseLockAttempts = -1;
	private int _passphraseWipeAttempts = -1;	
	/**
	 * Read and written through the MaximumApplicationInactivity accessors and measured in minutes.
	 */
	private int _maximumAppIdleTimeoutInMinutes = -1;
	/**
	 * Read and written through the MaximumApplicationIdleDays accessors and measured in days; this
	 * is the value SimpleApplicationPolicy compares against.
	 */
	private int _maximumAppInactivityTimeoutInDays = -1;
	/**
	 * Both delay flags default to false, so no relogin delay applies until a setter enables it.
	 */
	private boolean _applyDelayOnPasswordRelogin = false;
	private boolean _applyDelayOnPassphraseRelogin = false;
	private String _passphraseLockMessage = "";
	private String _passphraseWipeMessage = "";
	private String _passwordLockMessage = "";
	private String _passwordWipeMessage = "";
	
	public void setPasswordLockAttempts(int passwordLockAttempts){
		_passwordLockAttempts = passwordLockAttempts;
	}
	public int getPasswordLockAttempts(){
		return(_passwordLockAttempts);
	}		
	public void setPasswordLockMessage(String lockMessage){
		_passwordLockMessage = lockMessage;
	}	
	public String getPasswordLockMessage(){
		return(_passwordLockMessage);
	}
	public int getPasswordWipeAttempts(){
		return(_passwordWipeAttempts);
	}		
	public void setPasswordWipeAttempts(int passwordWipeAttempts){
		_passwordWipeAttempts = passwordWipeAttempts;
	}	
	public void setPasswordWipeMessage(String wipeMessage){
		_passwordWipeMessage = wipeMessage;
	}	
	public String getPasswordWipeMessage(){
		return(_passwordWipeMessage);
	}
	public void setPasswordReloginDelay(boolean delay){
		_applyDelayOnPasswordRelogin = delay;
	}
	public boolean getPasswordReloginDelay(){
		return(_applyDelayOnPasswordRelogin);
	}
	/**
	 * Returns the minute-based idle timeout, not the day count.
	 */
	public int getMaximumApplicationInactivity(){
		return(_maximumAppIdleTimeoutInMinutes);		
	}
	public void setMaximumApplicationInactivity(int maximumAppIdleTimeoutInMinutes){
		_maximumAppIdleTimeoutInMinutes = maximumAppIdleTimeoutInMinutes;		
	}
	/**
	 * Returns the day-based inactivity limit used by shouldDisableApplication.
	 */
	public int getMaximumApplicationIdleDays(){
		return(_maximumAppInactivityTimeoutInDays);
	}
	public void setMaximumApplicationIdleDays(int maximumAppInactivityTimeoutInDays){
		_maximumAppInactivityTimeoutInDays = maximumAppInactivityTimeoutInDays;
	}
	public int getPassphraseLockAttempts(){
		return(_passphraseLockAttempts);
	}	
	public void setPassphraseLockAttempts(int passcodeLockAttempts){
		_passphraseLockAttempts = passcodeLockAttempts;
	}
	public void setPassphraseLockMessage(String lockMessage){
		_passphraseLockMessage = lockMessage;
	}
	public String getPassphraseLockMessage(){
		return(_passphraseLockMessage);
	}
	public void setPassphraseWipeAttempts(int passcodeWipeAttempts){
		_passphraseWipeAttempts = passcodeWipeAttempts;
	}
	public int getPassphraseWipeAttempts(){
		return(_passphraseWipeAttempts);
	}	
	public void setPassphraseWipeMessage(String message){
		_passphraseWipeMessage = message;
	}	
	public String getPassphraseWipeMessage(){
		return(_passphraseWipeMessage);
	}
	public void setPassphraseReloginDelay(boolean delay){
		_applyDelayOnPassphraseRelogin = delay;
	}
	public boolean getPassphraseReloginDelay(){
		return(_applyDelayOnPassphraseRelogin);
	}		
}
