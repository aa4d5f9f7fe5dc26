/*
 * Keeps the app's password, passphrase and application security policies in one lazily created
 * instance. At construction it rebuilds them from the PwdPolicy, PinPolicy and PolicyState tables
 * and the AppData preferences. updateSecurityPolicy takes incoming policy data. When the policy
 * hash differs, it compares the old details with the new ones, overwrites the stored rows,
 * rebuilds the policy objects and only then notifies registered listeners. Credential entries go
 * through SecurityEventsInputHandler into persisted attempt counters, which decide retry delays
 * and data wipes, while SecurityRelatedResponsesHandler answers UI queries. Separate monitors
 * guard each policy, the attempt state and each listener list.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.application.ApplicationPolicy;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.application.ApplicationPolicyDetails;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.application.SimpleApplicationPolicy;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.passphrase.ComplexPassphrasePolicy;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.passphrase.NoPassphrasePolicy;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.passphrase.PassphrasePolicy;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.passphrase.PassphrasePolicyData;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.passphrase.PassphrasePolicyDetails;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.passphrase.SimplePassphrasePolicy;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.password.ComplexPasswordPolicy;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.password.NoPasswordPolicy;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.password.PasswordPolicy;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.password.PasswordPolicyData;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.password.PasswordPolicyDetails;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.password.SimplePasswordPolicy;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * The constructor is private, so callers reach the manager through getInstace.
 * resetSecurityPolicyManager drops the instance, and the next getInstace then reloads everything
 * from the database and the preferences.
 */
public class SecurityPolicyManager {
	/**
	 * Replaced with a new object by every createSecurityPolicies call. It is read under
	 * _applicationPolicyLock.
	 */
	private ApplicationPolicy _applicationPolicy;
	private PasswordPolicy _passwordPolicy;
	private PassphrasePolicy _passphrasePolicy;
	/**
	 * Created once in the constructor and never reassigned. The update methods only mutate it, so
	 * code that reads it never meets a null reference.
	 */
	private ApplicationPolicyDetails _applicationPolicyDetails;
	/**
	 * Null means no passphrase policy is in force. It is created when a PinPolicy row or incoming
	 * passphrase data exists, and erasePassphrasePolicy clears it. createPassphrasepolicy and the
	 * response handler branch on this null.
	 */
	private PassphrasePolicyDetails _passphrasePolicyDetails;
	/**
	 * Null means no password policy is in force. It follows the same lifecycle as the passphrase
	 * details: created on load or on a first update, and cleared by erasePasswordPolicy.
	 */
	private PasswordPolicyDetails _passwordPolicyDetails;
	/**
	 * Each policy object and its details are guarded by their own monitor. The listener lists are
	 * guarded by the list objects themselves, and the attempt counters by _policyState.
	 */
	private Object _passphrasePolicyLock = new Object();
	private Object _passwordPolicyLock = new Object();
	private Object _applicationPolicyLock = new Object();
	/**
	 * Registration keeps these lists free of duplicates. Iteration follows registration order, so
	 * listeners are notified in the order they registered.
	 */
	private ArrayList<PasswordSecurityPolicyEventListener> _passwordPolicyListeners;
	private ArrayList<ApplicationSecurityPolicyEventListener> _applicationPolicyListeners;
	private ArrayList<PassphraseSecurityPolicyEventListener> _passphrasePolicyListeners;
	/**
	 * Passed into every passphrase policy object created here. Through it, a policy can push a new
	 * passphrase back into the preferences and SessionData.
	 */
	private PassphrasePolicyActionListener _passphraseActionsHandler;
	/**
	 * Passed into every password policy object created here. Through it, a password policy can
	 * store a new password in SessionData.
	 */
	private PasswordPolicyActionListener _passwordActionsHandler;
	/**
	 * Not taken from incoming data. The same value is written into the retryDelay column of every
	 * saved PwdPolicy row.
	 */
	private static int PASSWORD_INPUT_RETRY_DELAY = 5;
	/**
	 * A single handler instance is shared by every caller of getSecurityRelatedEventsInputMethod,
	 * so all callers update the same attempt counters.
	 */
	private SecurityEventsInputHandler _securityEventsInputHandler;
	private SecurityRelatedResponses _securityResponsesHandler;
	private static volatile SecurityPolicyManager _instance = null;
	/**
	 * The PwdPolicy, PinPolicy and PolicyState tables all live in this database and are reached
	 * through the VM execution context.
	 */
	private static final String DB_NAME = "GOCustomDBPrivate";
	/**
	 * Cached copy of the security.locationtrackingenabled preference. Because of it,
	 * updateSecurityPolicy only notifies and saves on a real transition.
	 */
	private boolean _locationTrackingIsEnabled;
	private static final boolean _debugPoliciesContents = false;
	/**
	 * A passphrase expiry value of 3 or less, other than -1, triggers the about-to-expire
	 * notification. For example, 2 notifies with 2 days; 4 notifies nothing.
	 */
	private final int DAYS_IN_ADVANCE_FOR_PASSPHRASE_EXPIRATION_NOTIFICATION = 3;
	
	/**
	 * Persisted wrong-attempt counters and delay flags. Every reader and writer synchronizes on
	 * this object itself.
	 */
	private InternalPolicyStateKeeper _policyState;
	
	/**
	 * Order matters. The lists, application details, handlers and _policyState must exist before
	 * loadSecurityPolicies, because the update methods it calls write into
	 * _applicationPolicyDetails and synchronize on _policyState. createSecurityPolicies hands the
	 * handlers to the new policies.
	 */
	private SecurityPolicyManager() {
		Timber.d("#############Creating new security policy manager################");
		_passwordPolicyListeners = new ArrayList<PasswordSecurityPolicyEventListener>();
		_applicationPolicyListeners = new ArrayList<ApplicationSecurityPolicyEventListener>();
		_passphrasePolicyListeners = new ArrayList<PassphraseSecurityPolicyEventListener>();
		_applicationPolicyDetails = new ApplicationPolicyDetails();
		_passphraseActionsHandler = new PassphraseActionsHandler();
		_passwordActionsHandler = new PasswordActionsHandler();
		_securityEventsInputHandler = new SecurityEventsInputHandler();
		_securityResponsesHandler = new SecurityRelatedResponsesHandler();
		// The state keeper reads the PolicyState row in its constructor, so the persisted attempt
		// counts are back in memory before any policy data is applied.
		_policyState = new InternalPolicyStateKeeper();
		// Read before the policies load, so the first updateSecurityPolicy call compares against
		// the persisted tracking state and not against a default.
		_locationTrackingIsEnabled = isLocationTrackingEnabled();
		// Loading fills the details from stored rows and leaves them null when a table is empty.
		// Creation then picks a No, Simple or Complex policy from whatever was loaded.
		loadSecurityPolicies();
		createSecurityPolicies();
		applySecurityPolicies();
	}
	
	/**
	 * Creates the manager on first use. Construction reads the database and the preferences, so
	 * the first call performs storage I/O on the calling thread.
	 */
	public static SecurityPolicyManager getInstace() {
		if (_instance == null) {
			_instance = new SecurityPolicyManager();
		}
		return _instance;
	}
	
	/**
	 * After this, the next getInstace builds a fresh manager from storage. Listeners registered on
	 * the old instance are not carried over and must register again.
	 */
	public static void resetSecurityPolicyManager() {
		_instance = null;
	}
	
	/**
	 * Registering the same listener twice has no effect, so each listener receives an event once.
	 */
	public void registerPassphrasePolicyListener(PassphraseSecurityPolicyEventListener listener) {
		synchronized (_passphrasePolicyListeners) {
			if (_passphrasePolicyListeners.contains(listener)==false) {
				_passphrasePolicyListeners.add(listener);
			}
		}
	}
	
	/**
	 * Removing a listener that was never registered does nothing.
	 */
	public void unRegisterPassphrasePolicyListener(PassphraseSecurityPolicyEventListener listener) {
		synchronized (_passphrasePolicyListeners) {
			if (_passphrasePolicyListeners.contains(listener)==true) {
				_passphrasePolicyListeners.remove(listener);
			}
		}
	}
	
	/**
	 * Same duplicate-free rule as the passphrase list, applied to password listeners.
	 */
	public void registerPasswordPolicyListener(PasswordSecurityPolicyEventListener listener) {
		synchronized (_passwordPolicyListeners) {
			if (_passwordPolicyListeners.contains(listener)==false) {
				_passwordPolicyListeners.add(listener);
			}
		}
	}
	
	/**
	 * Removing an absent password listener is a no-op.
	 */
	public void unRegisterPasswordPolicyListener(PasswordSecurityPolicyEventListener listener) {
		synchronized (_passwordPolicyListeners) {
			if (_passwordPolicyListeners.contains(listener)==true) {
				_passwordPolicyListeners.remove(listener);
			}
		}
	}
	
	/**
	 * Same duplicate-free rule, for listeners of application-wide events such as inactivity lock,
	 * GPS and data wipe.
	 */
	public void registerApplicationPolicyListener(ApplicationSecurityPolicyEventListener listener) {
		synchronized (_applicationPolicyListeners) {
			if (_applicationPolicyListeners.contains(listener)==false) {
				_applicationPolicyListeners.add(listener);
			}
		}
	}
	
	public void unRegisterApplicationPolicyListener(ApplicationSecurityPolicyEventListener listener) {
		synchronized (_applicationPolicyListeners) {
			if (_applicationPolicyListeners.contains(listener)==true) {
				_applicationPolicyListeners.remove(listener);
			}
		}
	}
	
	/**
	 * Returns the current policy object. createSecurityPolicies replaces it on every policy
	 * change, so a caller that keeps the reference goes on using the old rules.
	 */
	public PasswordPolicy getPasswordPolicy() {
		synchronized (_passwordPolicyLock) {
			return _passwordPolicy;
		}
	}
	/**
	 * Rebuilt together with the other policies. A cached reference goes stale after an update in
	 * the same way.
	 */
	public ApplicationPolicy getApplicationPolicy() {
		synchronized (_applicationPolicyLock) {
			return _applicationPolicy;
		}
	}
	/**
	 * Never null after construction. When no passphrase policy is stored, this is a
	 * NoPassphrasePolicy.
	 */
	public PassphrasePolicy getPassphrasePolicy() {
		synchronized (_passphrasePolicyLock) {
			return _passphrasePolicy;
		}
	}
	
	/**
	 * The UI must report every correct or wrong credential entry here. These calls drive the
	 * attempt counters, the retry delays and the wipe requests.
	 */
	public SecurityRelatedInputEvents getSecurityRelatedEventsInputMethod() {
		return _securityEventsInputHandler;
	}
	
	/**
	 * Read-only answers about delays, remaining attempts and the readable policy text, all derived
	 * from the current details and the attempt state.
	 */
	public SecurityRelatedResponses getSecurityRelatedResponsesMethod() {
		return _securityResponsesHandler;
	}
	
	/**
	 * Each notifier holds the list monitor while calling the listeners. A callback that registers
	 * or unregisters on the same thread would change the ArrayList during iteration, and ArrayList
	 * then throws ConcurrentModificationException.
	 */
	private void notifyPasswordPolicyListenersOfPasswordEnabled() {
		synchronized (_passwordPolicyListeners) {
			for (PasswordSecurityPolicyEventListener listener : _passwordPolicyListeners) {
				listener.onPasswordEnabled();
			}
		}
	}
	
	private void notifyPasswordPolicyListenersOfPasswordDisabled() {
		synchronized (_passwordPolicyListeners) {
			for (PasswordSecurityPolicyEventListener listener : _passwordPolicyListeners) {
				listener.onPasswordDisabled();
			}
		}
	}
	
	/**
	 * Passes the permission value itself, so listeners learn whether changing the password is now
	 * allowed or now forbidden.
	 */
	private void notifyPasswordPolicyListenersOfAbilityToChangePassword(boolean userCanChangePassword) {
		synchronized (_passwordPolicyListeners) {
			for (PasswordSecurityPolicyEventListener listener : _passwordPolicyListeners) {
				listener.onPasswordCanChange(userCanChangePassword);
			}
		}
	}
	
	private void notifyPasswordPolicyListenersOfStrongerPasswordIsRequired() {
		synchronized (_passwordPolicyListeners) {
			for (PasswordSecurityPolicyEventListener listener : _passwordPolicyListeners) {
				listener.onStongerPasswordRequired();
			}
		}
	}
	
	/**
	 * The minutes come from the passphrase details after they have been updated with the new
	 * policy data.
	 */
	private void notifyApplicationPolicyListenersOfInactivityLockEnabled(int minutes) {
		synchronized (_applicationPolicyListeners) {
			for (ApplicationSecurityPolicyEventListener listener : _applicationPolicyListeners) {
				listener.onApplicationInactivityLockEnabled(minutes);
			}
		}
	}
	
	private void notifyApplicationPolicyListenersOfInactivityLockDisabled() {
		synchronized (_applicationPolicyListeners) {
			for (ApplicationSecurityPolicyEventListener listener : _applicationPolicyListeners) {
				listener.onApplicationInactivityLockDisabled();
			}
		}
	}

	/**
	 * Stops at the first listener that returns true. For example, if the first listener returns
	 * false and the second true, a third listener is never asked.
	 */
	private void notifyApplicationPolicyListenersToWipeData(String wipeMsg) {
		synchronized (_applicationPolicyListeners) {
			for (ApplicationSecurityPolicyEventListener listener : _applicationPolicyListeners) {
				if (listener.onApplicationShouldWipeData(wipeMsg)==true) {
					break;
				}
			}
		}
	}
	
	private void notifyPassphrasePolicyListenersOfPassphraseEnabled() {
		synchronized (_passphrasePolicyListeners) {
			for (PassphraseSecurityPolicyEventListener listener : _passphrasePolicyListeners) {
				listener.onPassphraseEnabled();
			}
		}
	}
	
	private void notifyPassphrasePolicyListenersOfPassphraseDisabled() {
		synchronized (_passphrasePolicyListeners) {
			for (PassphraseSecurityPolicyEventListener listener : _passphrasePolicyListeners) {
				listener.onPassphraseDisabled();
			}
		}
	}
	
	/**
	 * The day count is the raw expiry value from the incoming passphrase data, for example 2.
	 */
	private void notifyPassphrasePolicyListenersThatPassphraseIsAboutToExpire(int days) {
		synchronized (_passphrasePolicyListeners) {
			for (PassphraseSecurityPolicyEventListener listener : _passphrasePolicyListeners) {
				listener.onPassphraseIsAboutToExpire(days);
			}
		}
	}
	
	private void notifyPassphrasePolicyListenersThatAStrongerPassphraseIsRequired() {
		synchronized (_passphrasePolicyListeners) {
			for (PassphraseSecurityPolicyEventListener listener : _passphrasePolicyListeners) {
				listener.onStongerPassphraseRequired();
			}
		}
	}

	/**
	 * Sent only when updateSecurityPolicy sees tracking switch from off to on.
	 */
	private void notifyApplicationPolicyListenersOfGPSEnabled() {
		synchronized (_applicationPolicyListeners) {
			for (ApplicationSecurityPolicyEventListener listener : _applicationPolicyListeners) {
				listener.onApplicationGPSenabled();
			}
		}
	}

	/**
	 * Sent only when tracking switches from on to off.
	 */
	private void notifyApplicationPolicyListenersOfGPSDisabled() {
		synchronized (_applicationPolicyListeners) {
			for (ApplicationSecurityPolicyEventListener listener : _applicationPolicyListeners) {
				listener.onApplicationGPSdisabled();
			}
		}
	}

	/**
	 * Each loader returns null when its table holds no row. The details then stay null, and
	 * createSecurityPolicies chooses the No policy for that kind.
	 */
	private void loadSecurityPolicies() {
		PassphrasePolicyData passphrasePolicy = loadPassphrasePolicyFromDb();
		PasswordPolicyData passwordPolicy = loadPasswordPolicyFromDb();
		// the application policy is not loaded separately because it is part of the passcode policy
		
		synchronized (_passphrasePolicyLock) {
			// A fresh details object is created before the copy, because
			// updateSecurityPolicyForPassphrase only fills details that already exist.
			if (passphrasePolicy != null) {
				_passphrasePolicyDetails = new PassphrasePolicyDetails();
				updateSecurityPolicyForPassphrase(passphrasePolicy);
			}
		}
		
		synchronized (_passwordPolicyLock) {
			// The password details are created only when a stored row exists, so a device without
			// a PwdPolicy row starts with no password requirement.
			if (passwordPolicy != null) {
				_passwordPolicyDetails = new PasswordPolicyDetails();
				updateSecurityPolicyForPassWord(passwordPolicy);
			}
		}
	}

	/**
	 * All three policy objects are rebuilt together, so each reflects the details as they are at
	 * the moment of the call.
	 */
	private void createSecurityPolicies() {
		createPasswordPolicy();
		createApplicationSecurityPolicy();
		createPassphrasepolicy();
	}
	
	private void applySecurityPolicies() {
	}
	
	private void createPasswordPolicy() {
		synchronized (_passwordPolicyLock) {
			// Missing details and a minimum length of 0 both mean no password is required. Because
			// isSimplePassword returns false, any other minimum length, including -1, selects
			// ComplexPasswordPolicy.
			if (_passwordPolicyDetails==null || _passwordPolicyDetails.getMinLength()==0) {
				_passwordPolicy = new NoPasswordPolicy(_passwordActionsHandler);
			}
			else {
				if (isSimplePassword() == true) {
					_passwordPolicy = new SimplePasswordPolicy(_passwordActionsHandler,_passwordPolicyDetails);
				}
				else {
					_passwordPolicy = new ComplexPasswordPolicy(_passwordActionsHandler,_passwordPolicyDetails);
				}
			}
		}
	}
	
	private boolean isSimplePassword() {
		synchronized (_passwordPolicyLock) {
			return false;
		}
	}
	
	private void createPassphrasepolicy() {
		synchronized (_passphrasePolicyLock) {
			// A null details object or a minimum length of 0 gives NoPassphrasePolicy. Otherwise,
			// numbers-only details give SimplePassphrasePolicy and any other details give
			// ComplexPassphrasePolicy.
			if (_passphrasePolicyDetails==null || _passphrasePolicyDetails.getMinLength()==0) {
				_passphrasePolicy = new NoPassphrasePolicy(_passphraseActionsHandler);
			}
			else {
				if (isSimplePassphrase() == true) {
					_passphrasePolicy = new SimplePassphrasePolicy(_passphraseActionsHandler,_passphrasePolicyDetails);
				}
				else {
					_passphrasePolicy = new ComplexPassphrasePolicy(_passphraseActionsHandler,_passphrasePolicyDetails);
				}
			}
		}
	}
	
	/**
	 * Reached only from createPassphrasepolicy, after it has checked that the details are not
	 * null.
	 */
	private boolean isSimplePassphrase() {
		synchronized (_passphrasePolicyLock) {
			return _passphrasePolicyDetails.isNumbersOnly();
		}
	}
	
	/**
	 * Unlike the other two kinds, there is no "no policy" variant: a SimpleApplicationPolicy is
	 * created on every rebuild.
	 */
	private void createApplicationSecurityPolicy() {
		synchronized (_applicationPolicyLock) {
			_applicationPolicy = new SimpleApplicationPolicy(_applicationPolicyDetails);
		}
	}
	
	/**
	 * Removes the passphrase policy in memory and in storage together. The object becomes
	 * NoPassphrasePolicy, and the null details make the response handler report no delay and no
	 * requirements. Every PinPolicy row is deleted, so the next start loads nothing.
	 */
	private void erasePassphrasePolicy() {
		synchronized (_passphrasePolicyLock) {
			_passphrasePolicy = new NoPassphrasePolicy(_passphraseActionsHandler);
			_passphrasePolicyDetails = null;
			String strSQL = "DELETE FROM PinPolicy";
			VirtualMachine.getVMExecutionContext().databaseExecuteSQL(DB_NAME, strSQL);
		}
	}
	
	/**
	 * Same removal for the password. It deletes every PwdPolicy row, so later loads return null
	 * and the manager starts with NoPasswordPolicy.
	 */
	private void erasePasswordPolicy() {
		synchronized (_passwordPolicyLock) {
			_passwordPolicy = new NoPasswordPolicy(_passwordActionsHandler);
			_passwordPolicyDetails = null;
			String strSQL = "DELETE FROM PwdPolicy";
			VirtualMachine.getVMExecutionContext().databaseExecuteSQL(DB_NAME, strSQL);
		}
	}
	
	/**
	 * This method should be called when the security policy for the application has changed
	 * and new information regarding password, passphrase or location tracking policy
	 * is retrieved. 
	 * It compares the existing policy with the new one when the policy hash value has changed
	 * and notifies the listeners of any action
	 * that is required due to policy modification 
	 * @param passwordChangeAllowed
	 * @param securityPolicyHashValue
	 * @param passphraseEnforced
	 * @param passwordExpires
	 * @param passcodePolicyData
	 * @param passwordPolicyData
	 * @param locationTrackingRequired
	 */
	public void updateSecurityPolicy(boolean passwordChangeAllowed, String securityPolicyHashValue, boolean passphraseEnforced, int passwordExpires,
			  PassphrasePolicyData passcodePolicyData,
			  PasswordPolicyData passwordPolicyData, boolean locationTrackingRequired, boolean allowJailBrokenDevices) {
		
		// Location tracking is handled before the hash check, so a tracking change is saved and
		// announced even when the policy hash is unchanged. Only transitions act: "required" while
		// already enabled, or "not required" while disabled, does nothing.
		if (_locationTrackingIsEnabled == false)
		{
			if (locationTrackingRequired)
			{
				_locationTrackingIsEnabled = true;
				// The field is changed first, because saveLocationTrackingPolicy writes the cached
				// field and not a parameter.
				saveLocationTrackingPolicy();
				notifyApplicationPolicyListenersOfGPSEnabled();
			}
		}
		else if (locationTrackingRequired == false)
		{
			_locationTrackingIsEnabled = false;
			saveLocationTrackingPolicy();
			notifyApplicationPolicyListenersOfGPSDisabled();
		}
		
		Timber.d("updateSecurityPolicy():passwordChangeAllowed(" + String.valueOf(passwordChangeAllowed) + ")," +
				 "passphraseEnforced(" + String.valueOf(passphraseEnforced) + ")," +
				 "passwordExpires(" + String.valueOf(passwordExpires) + ")");
		
		Timber.d("updateSecurityPolicy(): hash value check: existing(" + SessionData.getInstance().getSecurityPolicyHashValue() + ")," + 
				 "new(" + securityPolicyHashValue + ")");
		
		// the policy is only re-evaluated when its hash value has changed
		if (StringUtils.equalsIgnoreCase(SessionData.getInstance().getSecurityPolicyHashValue(), securityPolicyHashValue)==false){
			// The new hash is stored before the details are processed. A repeated call with the
			// same hash therefore returns without re-evaluating or notifying.
			SessionData.getInstance().setSecurityPolicyHashValue(securityPolicyHashValue);
			//broadcast an intent to request from Push channel service
			//to resend its registration request. 
			Intent broadcastIntent = new Intent();
			// The action name comes from the app's string resources. Whichever receiver registered
			// for that action performs the restart.
			broadcastIntent.setAction(GlobalApplicationContext.getGlobalApplicationContext().getResources().getString(R.string.intent_restart_push_channel));
			GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(broadcastIntent);
		
			// Every branch below assigns both change sets, so both are set when
			// sendPolicyChangeNotifications runs.
			PassphrasePolicyChanges passphraseDetectedChanges;
			PasswordPolicyChanges passwordDetectedChanges;
			
			synchronized (_passphrasePolicyLock) {
				// Null incoming passphrase data means the passphrase policy was removed. Null
				// details mean none was in force before, so this is an enablement and there is
				// nothing to compare.
				if (passcodePolicyData !=null) {
					if (_passphrasePolicyDetails==null) {
						// we did not have a passphrase, so it has just been enabled
						// the below code is just to notify listeners.
						passphraseDetectedChanges = new PassphrasePolicyChanges();
						passphraseDetectedChanges.passphraseWasJustEnabled();
						// An idle value of -1 means no inactivity lock. Any other value, for
						// example 5, later makes sendPolicyChangeNotifications enable a 5-minute
						// lock.
						if (passcodePolicyData.getPasscodeIdleMinutes() != -1) {
							passphraseDetectedChanges.passphraseInactivityLockEnabled();
						}
						// Created empty and filled by updateSecurityPolicyForPassphrase below.
						// That method skips the detail copy while the details are null.
						_passphrasePolicyDetails = new PassphrasePolicyDetails();
					}
					else {
						// detect changes
						passphraseDetectedChanges = detectChangesOnPassphrase(passcodePolicyData);
					}
					// The comparison must run before this overwrite. If the order were reversed,
					// every comparison would see equal values and report no change.
					updateSecurityPolicyForPassphrase(passcodePolicyData);
					// Stored as a single row together with the new hash, so the next start reloads
					// exactly these values.
					savePassphrasePolicyInDb(passcodePolicyData,securityPolicyHashValue);
				}
				else {
					// The disable marker is recorded before the erase, so listeners still hear
					// about the removal even though the details become null.
					passphraseDetectedChanges = new PassphrasePolicyChanges();
					passphraseDetectedChanges.passphraseWasJustDisabled();
					// erase stored passphrase policy:
					erasePassphrasePolicy();
				}
			}
			
			synchronized (_passwordPolicyLock) {
				if (passwordPolicyData != null) {
					// The change permission arrives as a separate argument and is folded into the
					// data first, so both the comparison and the stored row see it.
					passwordPolicyData.setUserCanChangePassword(passwordChangeAllowed);
					if (_passwordPolicyDetails == null) {
						// we did not have a password, so it has just been enabled
						// the below code is just to notify listeners.
						passwordDetectedChanges = new PasswordPolicyChanges();
						passwordDetectedChanges.passwordWasJustEnabled();
						// On a first enablement the change right is always announced, whatever its
						// value, so listeners learn the initial permission.
						passwordDetectedChanges.userCanChangePasswordChanged();
						_passwordPolicyDetails = new PasswordPolicyDetails();
					}
					else {
						passwordDetectedChanges = detectChangesOnPassword(passwordPolicyData);
					}
					updateSecurityPolicyForPassWord(passwordPolicyData);
					savePasswordPolicyInDb(passwordPolicyData,securityPolicyHashValue);
				}
				else {
					// The disable marker is recorded before the erase. The later notification does
					// not read the password details, so their null value causes no trouble.
					passwordDetectedChanges = new PasswordPolicyChanges();
					passwordDetectedChanges.passwordWasJustDisabled();
					// erase stored password information
					erasePasswordPolicy();
				}
			}
			/*
			 * This method re-creates security policies based on the new security details
			 */
			createSecurityPolicies();
			/*
			 * This method applies the security policy to the current user 
			 */
			applySecurityPolicies();
			/*
			 *  this method sends out notification events to all policy listeners if needed
			 */
			sendPolicyChangeNotifications(passphraseDetectedChanges,passwordDetectedChanges);
		}
	}	
	
	/**
	 * A value of -1 in any incoming field means "not set" and never counts as a change. Tighter
	 * limits set the stronger flag: a smaller maximum, a larger minimum, or a flip of numbers-only
	 * in either direction. For example, old maximum consecutive 4 and new 3 flags it; new -1 does
	 * not.
	 */
	private PassphrasePolicyChanges detectChangesOnPassphrase(PassphrasePolicyData passcodePolicyData) {
		synchronized (_passphrasePolicyLock) {
			PassphrasePolicyChanges passphraseChanges = new PassphrasePolicyChanges();
			if (_passphrasePolicyDetails!=null) {
				// check on expiration days
				if ((passcodePolicyData.getPasscodeExpires() != -1) &&
					(passcodePolicyData.getPasscodeExpires() <= DAYS_IN_ADVANCE_FOR_PASSPHRASE_EXPIRATION_NOTIFICATION)) {
					passphraseChanges.passphraseIsAboutToExpire(passcodePolicyData.getPasscodeExpires());
				}
				
				// check on isNumeric
				if (passcodePolicyData.getPasscodeNumbersOnly()!=_passphrasePolicyDetails.isNumbersOnly()) {
					Timber.d("changes detected on isnumberOnly. was "+String.valueOf(_passphrasePolicyDetails.isNumbersOnly())+
							 " and now is "+String.valueOf(passcodePolicyData.getPasscodeNumbersOnly()));
					passphraseChanges.passphraseStrengthIncreased();
				}
				if ((passcodePolicyData.getPasscodeMaxConseq() < _passphrasePolicyDetails.getMaxConsequentCharNumber()) && 
					(passcodePolicyData.getPasscodeMaxConseq()!=-1)){
					passphraseChanges.passphraseStrengthIncreased();
				}
				if ((passcodePolicyData.getPasscodeMaxRepeat() < _passphrasePolicyDetails.getMaxRepeatedCharNumber()) &&
					(passcodePolicyData.getPasscodeMaxRepeat()!=-1)){
					passphraseChanges.passphraseStrengthIncreased();
				}
				// The minimum counts compare upward: old minimum special 1 and new 2 sets the
				// flag, while new 0 or -1 does not.
				if ((passcodePolicyData.getPasscodeMinSpecial() > _passphrasePolicyDetails.getMinComplexCharNumber()) &&
					(passcodePolicyData.getPasscodeMinSpecial()!=-1)){
					passphraseChanges.passphraseStrengthIncreased();
				}
				if ((passcodePolicyData.getPasscodeMinNumbers() > _passphrasePolicyDetails.getMinNumberOfNumeric()) &&
					(passcodePolicyData.getPasscodeMinNumbers()!=-1)){
					passphraseChanges.passphraseStrengthIncreased();
				}
				if ((passcodePolicyData.getPasscodeMinUppercase() > _passphrasePolicyDetails.getMinNumberOfUppercase()) &&
					(passcodePolicyData.getPasscodeMinUppercase()!=-1)){
					passphraseChanges.passphraseStrengthIncreased();
				}
				if ((passcodePolicyData.getPasscodeMinLength() > _passphrasePolicyDetails.getMinLength()) &&
					(passcodePolicyData.getPasscodeMinLength()!=-1)){
					passphraseChanges.passphraseStrengthIncreased();
				}
				// Any change to a set idle time, including -1 to 5 or 5 to 10, reports the lock as
				// enabled, so it is applied again with the new minutes.
				if ((passcodePolicyData.getPasscodeIdleMinutes() != _passphrasePolicyDetails.getIdleTimeoutInMinutes()) &&
					(passcodePolicyData.getPasscodeIdleMinutes() != -1)) {
					passphraseChanges.passphraseInactivityLockEnabled();
				}
				// A change from a set value to -1 reports the lock as disabled. When both old and
				// new are -1, nothing is reported.
				if ((passcodePolicyData.getPasscodeIdleMinutes() == -1) &&
					(_passphrasePolicyDetails.getIdleTimeoutInMinutes() != -1)){
					passphraseChanges.passphraseInactivityLockDisabled();
				}
			}
			return passphraseChanges;
		}
	}
	
	/**
	 * Uses the same -1 rule as the passphrase comparison but has no expiry check. The
	 * change-permission flag is compared on its own and reported in either direction.
	 */
	private PasswordPolicyChanges detectChangesOnPassword(PasswordPolicyData passwordPolicyData) {
		synchronized (_passwordPolicyLock) {
			PasswordPolicyChanges passwordChanges = new PasswordPolicyChanges();
			// The data null check is an extra guard. The only caller already passes non-null data
			// and existing details.
			if (_passwordPolicyDetails!=null && passwordPolicyData!=null) {
				
				// check on isNumeric
				if (passwordPolicyData.getPasswordNumbersOnly()!=_passwordPolicyDetails.isNumbersOnly()) {
					Timber.d("changes detected on pwd isnumberOnly. was "+String.valueOf(_passwordPolicyDetails.isNumbersOnly())+
							 " and now is "+String.valueOf(passwordPolicyData.getPasswordNumbersOnly()));
					passwordChanges.passwordStrengthIncreased();
				}
				if ((passwordPolicyData.getPasswordMaxConseq() < _passwordPolicyDetails.getMaxConsequentCharNumber()) && 
					(passwordPolicyData.getPasswordMaxConseq()!=-1)){
					passwordChanges.passwordStrengthIncreased();
				}
				if ((passwordPolicyData.getPasswordMaxRepeat() < _passwordPolicyDetails.getMaxRepeatedCharNumber())&&
					(passwordPolicyData.getPasswordMaxRepeat()!=-1)){
					passwordChanges.passwordStrengthIncreased();
				}
				if ((passwordPolicyData.getPasswordMinSpecial() > _passwordPolicyDetails.getMinComplexCharNumber())&&
					(passwordPolicyData.getPasswordMinSpecial()!=-1)){
					passwordChanges.passwordStrengthIncreased();
				}
				if ((passwordPolicyData.getPasswordMinLength() > _passwordPolicyDetails.getMinLength())&&
					(passwordPolicyData.getPasswordMinLength()!=-1)){
					passwordChanges.passwordStrengthIncreased();
				}
				if ((passwordPolicyData.getPasswordMinUppercase() > _passwordPolicyDetails.getMinNumberOfUppercase())&&
					(passwordPolicyData.getPasswordMinUppercase()!=-1)){
					passwordChanges.passwordStrengthIncreased();
				}
				if ((passwordPolicyData.getPasswordMinNumbers() > _passwordPolicyDetails.getMinNumberOfNumeric())&&
					(passwordPolicyData.getPasswordMinNumbers()!=-1)){
					passwordChanges.passwordStrengthIncreased();
				}
				if (passwordPolicyData.getUserCanChangePassword()!=_passwordPolicyDetails.canUserChangePassword()) {
					passwordChanges.userCanChangePasswordChanged();
				}
			}
			return passwordChanges;
		}
	}
	
	/**
	 * Both callers hold _passphrasePolicyLock around this call; the method does not take it
	 * itself. The details are filled only when they exist. The lock, wipe and idle settings always
	 * go to the application details, and the wipe threshold always goes to _policyState.
	 */
	private void updateSecurityPolicyForPassphrase(PassphrasePolicyData passphrasePolicy) {
		if (_passphrasePolicyDetails != null) {
			_passphrasePolicyDetails.setMaxConsequentCharNumber(passphrasePolicy.getPasscodeMaxConseq());
			_passphrasePolicyDetails.setMaxRepeatedCharNumber(passphrasePolicy.getPasscodeMaxRepeat());
			_passphrasePolicyDetails.setMinComplexCharNumber(passphrasePolicy.getPasscodeMinSpecial());
			_passphrasePolicyDetails.setMinNumberOfNumeric(passphrasePolicy.getPasscodeMinNumbers());
			_passphrasePolicyDetails.setMinNumberOfUppercase(passphrasePolicy.getPasscodeMinUppercase());
			_passphrasePolicyDetails.setMinLength(passphrasePolicy.getPasscodeMinLength());
			_passphrasePolicyDetails.setNumbersOnly(passphrasePolicy.getPasscodeNumbersOnly());
			_passphrasePolicyDetails.setExpirationInDays(passphrasePolicy.getPasscodeExpires());
			_passphrasePolicyDetails.setIdleTimeoutInMinutes(passphrasePolicy.getPasscodeIdleMinutes());
			_passphrasePolicyDetails.setApplyDelayAfterIncorrectRetries(passphrasePolicy.getPasscodeApplyDelayAfterIncorrectRetries());
			_passphrasePolicyDetails.setDelayBetweenRetries(passphrasePolicy.getPasscodeDelayBetweenRetries());
			_passphrasePolicyDetails.setMaxAllowedChangesPerDay(passphrasePolicy.getPasscodeChangesPerDay());
		}
			
		synchronized (_applicationPolicyLock) {
			_applicationPolicyDetails.setPassphraseLockAttempts(passphrasePolicy.getPasscodeLockAttempts());
			_applicationPolicyDetails.setPassphraseWipeAttempts(passphrasePolicy.getPasscodeWipeAttempts());
			_applicationPolicyDetails.setPassphraseLockMessage(passphrasePolicy.getPasscodeLockMessage());
			_applicationPolicyDetails.setPassphraseWipeMessage(passphrasePolicy.getPasscodeWipeMessage());
			// The passphrase idle minutes also become the application's maximum inactivity. The
			// application policy gets this value from no other source.
			_applicationPolicyDetails.setMaximumApplicationInactivity(passphrasePolicy.getPasscodeIdleMinutes());
			_applicationPolicyDetails.setMaximumApplicationIdleDays(passphrasePolicy.getPasscodeInactiveDays());		
		}
		
		// Setting the wipe threshold recomputes the remaining attempts. For example, a threshold
		// of 10 with 3 wrong attempts already stored gives 7.
		synchronized (_policyState) {
			_policyState.setPassphraseWipeAttempts(passphrasePolicy.getPasscodeWipeAttempts());
		}
	}
	
	
	/**
	 * Both callers hold _passwordPolicyLock. Unlike the passphrase path, _policyState is not
	 * touched, so password attempts have no "remaining before wipe" count.
	 */
	private void updateSecurityPolicyForPassWord(PasswordPolicyData passwordPolicy) {
		if (_passwordPolicyDetails != null) {
			_passwordPolicyDetails.setNumbersOnly(passwordPolicy.getPasswordNumbersOnly());
			_passwordPolicyDetails.setMaxAllowedChangesPerDay(passwordPolicy.getPasswordChangesPerDay());
			_passwordPolicyDetails.setMaxConsequentCharNumber(passwordPolicy.getPasswordMaxConseq());
			_passwordPolicyDetails.setMaxRepeatedCharNumber(passwordPolicy.getPasswordMaxRepeat());			
			_passwordPolicyDetails.setMinComplexCharNumber(passwordPolicy.getPasswordMinSpecial());
			_passwordPolicyDetails.setMinLength(passwordPolicy.getPasswordMinLength());			
			_passwordPolicyDetails.setMinNumberOfUppercase(passwordPolicy.getPasswordMinUppercase());
			_passwordPolicyDetails.setMinNumberOfNumeric(passwordPolicy.getPasswordMinNumbers());			
			_passwordPolicyDetails.setExpirationInDays(passwordPolicy.getPasswordExpires());	
			_passwordPolicyDetails.setApplyDelayAfterIncorrectRetries(passwordPolicy.getPasswordApplyDelayAfterIncorrectRetries());
			_passwordPolicyDetails.setDelayBetweenRetries(passwordPolicy.getPasswordDelayBetweenRetries());
			_passwordPolicyDetails.setUserCanChangePassword(passwordPolicy.getUserCanChangePassword());
		}
		
		// Password lock and wipe settings sit in the same application details as the passphrase
		// ones, under separate fields.
		synchronized (_applicationPolicyLock) {
			_applicationPolicyDetails.setPasswordLockAttempts(passwordPolicy.getPasswordLockAttempts());
			_applicationPolicyDetails.setPasswordWipeAttempts(passwordPolicy.getPasswordWipeAttempts());
			_applicationPolicyDetails.setPasswordLockMessage(passwordPolicy.getPasswordLockMessage());
			_applicationPolicyDetails.setPasswordWipeMessage(passwordPolicy.getPasswordWipeMessage());
		}
	}
	
	/**
	 * Runs after the policies are rebuilt, so the compliance checks below test the current
	 * credential against the new rules. A null or empty change set sends nothing.
	 */
	private void sendPolicyChangeNotifications(PassphrasePolicyChanges passphraseDetectedChanges,
												PasswordPolicyChanges passwordDetectedChanges) {
		
		synchronized (_passphrasePolicyLock) 
		{
			if ((passphraseDetectedChanges!=null) && (passphraseDetectedChanges.policyChangeDetected()==true)) {
				if (passphraseDetectedChanges.isPassphraseJustEnabled() == true) {
					notifyPassphrasePolicyListenersOfPassphraseEnabled();
				}
				if (passphraseDetectedChanges.isPassphraseJustDisabled() == true) {
					notifyPassphrasePolicyListenersOfPassphraseDisabled();
				}
				if (passphraseDetectedChanges.isPassphraseAboutToExpire() == true) {
					notifyPassphrasePolicyListenersThatPassphraseIsAboutToExpire(passphraseDetectedChanges.getPassphraseExpirationInDays());
				}
				if (passphraseDetectedChanges.isStrongerPassphraseRequired() == true) {
					// A tighter rule alone does not notify. Listeners hear about it only when the
					// stored lock PIN fails the rebuilt policy; a 6-character PIN stays silent
					// when the minimum rises to 6.
					String currentPassphrase = SessionData.getInstance().getLockPIN();
					if (getPassphrasePolicy().passphraseCompliesWithPolicy(currentPassphrase)==false) {
						notifyPassphrasePolicyListenersThatAStrongerPassphraseIsRequired();
					}
				}
				if (passphraseDetectedChanges.isPassphraseInactivityLockEnabled()){
					// The minutes come from details already updated with the new data. The lock is
					// written to the preferences and SessionData before listeners are told.
					enableApplicationInactivityLock(_passphrasePolicyDetails.getIdleTimeoutInMinutes());
					notifyApplicationPolicyListenersOfInactivityLockEnabled(_passphrasePolicyDetails.getIdleTimeoutInMinutes());
				}
				if (passphraseDetectedChanges.isPassphraseInactivityLockDisabled()){
					// The lock is cleared in the preferences and in the session first, so a
					// listener reacting to the event already sees auto-lock off.
					disableApplicationInactivityLock();
					notifyApplicationPolicyListenersOfInactivityLockDisabled();
				}
			}
		}
		
		synchronized (_passwordPolicyLock) {
			if ((passwordDetectedChanges!=null) && (passwordDetectedChanges.policyChangeDetected()==true)) {
				if (passwordDetectedChanges.isPasswordJustEnabled() == true) {
					notifyPasswordPolicyListenersOfPasswordEnabled();
				}
				if (passwordDetectedChanges.isPasswordJustDisabled() == true) {
					notifyPasswordPolicyListenersOfPasswordDisabled();
				}
				if (passwordDetectedChanges.isStrongerPasswordRequired() == true) {
					// The password stored in the session is checked against the rebuilt policy,
					// and only a failure produces the notification.
					String currentPassword = SessionData.getInstance().getPassword();
					if (getPasswordPolicy().passwordCompliesWithPolicy(currentPassword)==false) {
						notifyPasswordPolicyListenersOfStrongerPasswordIsRequired();
					}
				}
				if (passwordDetectedChanges.userCanChangePasswordRightChanged() == true) {
					// Sends the new permission value, read from the details updated from the
					// incoming data.
					notifyPasswordPolicyListenersOfAbilityToChangePassword(_passwordPolicyDetails.canUserChangePassword());
				}
			}
		}
	}
	
	/**
	 * Each value is turned into text and passed through DatabaseUtils.sqlEscapeString. That call
	 * wraps it in single quotes and doubles any quote inside, so lock and wipe messages with
	 * apostrophes keep the statement well formed. Null data writes nothing.
	 */
	private void savePasswordPolicyInDb( PasswordPolicyData pwdPolicyData,String securityPolicyHashValue)
	{
		Timber.d(String.format("--saving pwd policy"));
		if (pwdPolicyData != null)
		{
			/* 
			 * here the password policy data are translated to the PolicyManager Db standard
			 */
			String strEscapedHashValue = DatabaseUtils.sqlEscapeString(securityPolicyHashValue);
			String strEscapedPasswordChangeAllowed = DatabaseUtils.sqlEscapeString(String.valueOf(pwdPolicyData.getUserCanChangePassword()));
			String strEscapedMinLength = DatabaseUtils.sqlEscapeString(String.valueOf(pwdPolicyData.getPasswordMinLength()));
			// boolean can be saved as string. but it loads as boolean
			String strEscapedNumbersOnly = DatabaseUtils.sqlEscapeString(String.valueOf(pwdPolicyData.getPasswordNumbersOnly()));
			String strEscapedMinimumSpecial = DatabaseUtils.sqlEscapeString(String.valueOf(pwdPolicyData.getPasswordMinSpecial()));
			String strEscapedMinimumNumbers = DatabaseUtils.sqlEscapeString(String.valueOf(pwdPolicyData.getPasswordMinNumbers()));
			String strEscapedMinimumUpperCase = DatabaseUtils.sqlEscapeString(String.valueOf(pwdPolicyData.getPasswordMinUppercase()));
			String strEscapedMaxRepeat = DatabaseUtils.sqlEscapeString(String.valueOf(pwdPolicyData.getPasswordMaxRepeat()));
			String strEscapedMaxConsequent = DatabaseUtils.sqlEscapeString(String.valueOf(pwdPolicyData.getPasswordMaxConseq()));
			String strEscapedFailedAttemptsToLock = DatabaseUtils.sqlEscapeString(String.valueOf(pwdPolicyData.getPasswordLockAttempts()));
			String strEscapedLockMessage = DatabaseUtils.sqlEscapeString(pwdPolicyData.getPasswordLockMessage());
			String strEscapedFailedAttemptsToWipe = DatabaseUtils.sqlEscapeString(String.valueOf(pwdPolicyData.getPasswordWipeAttempts()));
			String strEscapedWipeMessage = DatabaseUtils.sqlEscapeString(pwdPolicyData.getPasswordWipeMessage());
			String strEscapedIdleMinutes = DatabaseUtils.sqlEscapeString(String.valueOf(pwdPolicyData.getPasswordIdleMinutes()));
			// The retryDelay column always receives PASSWORD_INPUT_RETRY_DELAY (5), never a value
			// from the incoming data.
			String strEscapedRetryDelay = DatabaseUtils.sqlEscapeString(String.valueOf(PASSWORD_INPUT_RETRY_DELAY));
			String strEscapedExpires = DatabaseUtils.sqlEscapeString(String.valueOf(pwdPolicyData.getPasswordExpires()));	
			String strEscapedMaximumChangesPerDay = DatabaseUtils.sqlEscapeString(String.valueOf(pwdPolicyData.getPasswordChangesPerDay()));
			String strEscapedInactiveDays = DatabaseUtils.sqlEscapeString(String.valueOf(pwdPolicyData.getPasswordInactiveDays()));
			
			StringBuilder sqlStatement = new StringBuilder();
			sqlStatement.append("replace into ");
			sqlStatement.append("PwdPolicy");
			// a fixed id makes sure that there is only one item of this policy
			sqlStatement.append(" (id,policyHashValue,passwordChangeAllowed,minLength,numbersOnly,minimumSpecial,minimumNumbers,minimumUppercase,maximumRepeat,maximumConsecutive,failedAttemptsToLock,lockMessage,failedAttemptsToWipe,wipeMessage,idleMinutes,retryDelay,expiresEvery,maximumChangesPerDayAllowed,inactiveDays)");
			sqlStatement.append(" values(1,");
			sqlStatement.append(strEscapedHashValue+",");
			sqlStatement.append(strEscapedPasswordChangeAllowed+",");
			sqlStatement.append(strEscapedMinLength+",");
			sqlStatement.append(strEscapedNumbersOnly+",");
			sqlStatement.append(strEscapedMinimumSpecial+",");
			sqlStatement.append(strEscapedMinimumNumbers+",");
			sqlStatement.append(strEscapedMinimumUpperCase+",");
			sqlStatement.append(strEscapedMaxRepeat+",");
			sqlStatement.append(strEscapedMaxConsequent+",");
			sqlStatement.append(strEscapedFailedAttemptsToLock+",");
			sqlStatement.append(strEscapedLockMessage+",");
			sqlStatement.append(strEscapedFailedAttemptsToWipe+",");
			sqlStatement.append(strEscapedWipeMessage+",");
			sqlStatement.append(strEscapedIdleMinutes+",");
			sqlStatement.append(strEscapedRetryDelay+",");
			sqlStatement.append(strEscapedExpires+",");
			sqlStatement.append(strEscapedMaximumChangesPerDay+",");
			sqlStatement.append(strEscapedInactiveDays);
			sqlStatement.append(")");
			VirtualMachine.getVMExecutionContext().databaseExecuteSQL(DB_NAME,sqlStatement.toString());
		}
	}
	
	/**
	 * Mirrors the password save but has no passwordChangeAllowed or retryDelay columns. It adds
	 * delayAfterRetry and delayBetweenRetries from the data, again 19 columns: id 1 plus 18
	 * values.
	 */
	private void savePassphrasePolicyInDb(PassphrasePolicyData passcodePolicyData, String securityPolicyHashValue) {
		Timber.d(String.format("--saving passphrase policy"));
		if (passcodePolicyData != null) {
			/* 
			 * here the passphrase policy data are translated to the PolicyManager Db standard
			 */
			String strEscapedHashValue = DatabaseUtils.sqlEscapeString(securityPolicyHashValue);
			String strEscapedMinLength = DatabaseUtils.sqlEscapeString(String.valueOf(passcodePolicyData.getPasscodeMinLength()));
			// boolean can be saved as string. but it loads as boolean
			String strEscapedNumbersOnly = DatabaseUtils.sqlEscapeString(String.valueOf(passcodePolicyData.getPasscodeNumbersOnly()));
			String strEscapedMinimumSpecial = DatabaseUtils.sqlEscapeString(String.valueOf(passcodePolicyData.getPasscodeMinSpecial()));
			String strEscapedMinimumNumbers = DatabaseUtils.sqlEscapeString(String.valueOf(passcodePolicyData.getPasscodeMinNumbers()));
			String strEscapedMinimumUpperCase = DatabaseUtils.sqlEscapeString(String.valueOf(passcodePolicyData.getPasscodeMinUppercase()));
			String strEscapedMaxRepeat = DatabaseUtils.sqlEscapeString(String.valueOf(passcodePolicyData.getPasscodeMaxRepeat()));
			String strEscapedMaxConsequent = DatabaseUtils.sqlEscapeString(String.valueOf(passcodePolicyData.getPasscodeMaxConseq()));
			String strEscapedFailedAttemptsToLock = DatabaseUtils.sqlEscapeString(String.valueOf(passcodePolicyData.getPasscodeLockAttempts()));
			String strEscapedLockMessage = DatabaseUtils.sqlEscapeString(passcodePolicyData.getPasscodeLockMessage());
			String strEscapedFailedAttemptsToWipe = DatabaseUtils.sqlEscapeString(String.valueOf(passcodePolicyData.getPasscodeWipeAttempts()));
			String strEscapedWipeMessage = DatabaseUtils.sqlEscapeString(passcodePolicyData.getPasscodeWipeMessage());
			String strEscapedIdleMinutes = DatabaseUtils.sqlEscapeString(String.valueOf(passcodePolicyData.getPasscodeIdleMinutes()));
			String strEscapedExpires = DatabaseUtils.sqlEscapeString(String.valueOf(passcodePolicyData.getPasscodeExpires()));	
			String strEscapedMaximumChangesPerDay = DatabaseUtils.sqlEscapeString(String.valueOf(passcodePolicyData.getPasscodeChangesPerDay()));
			String strEscapedInactiveDays = DatabaseUtils.sqlEscapeString(String.valueOf(passcodePolicyData.getPasscodeInactiveDays()));
			String strEscapedDelayAfterRetry = DatabaseUtils.sqlEscapeString(String.valueOf(passcodePolicyData.getPasscodeApplyDelayAfterIncorrectRetries()));
			String strEscapedDelayBetweenRetries = DatabaseUtils.sqlEscapeString(String.valueOf(passcodePolicyData.getPasscodeDelayBetweenRetries()));
			
			StringBuilder sqlStatement = new StringBuilder();
			sqlStatement.append("replace into ");
			sqlStatement.append("PinPolicy");
			// a fixed id makes sure that there is only one item of this policy
			sqlStatement.append(" (id,policyHashValue,minLength,numbersOnly,minimumSpecial,minimumNumbers,minimumUppercase,maximumRepeat,maximumConsecutive,failedAttemptsToLock,lockMessage,failedAttemptsToWipe,wipeMessage,idleMinutes,expiresEvery,maximumChangesPerDayAllowed,inactiveDays,delayAfterRetry,delayBetweenRetries)");
			sqlStatement.append(" values(1,");
			sqlStatement.append(strEscapedHashValue+",");
			sqlStatement.append(strEscapedMinLength+",");
			sqlStatement.append(strEscapedNumbersOnly+",");
			sqlStatement.append(strEscapedMinimumSpecial+",");
			sqlStatement.append(strEscapedMinimumNumbers+",");
			sqlStatement.append(strEscapedMinimumUpperCase+",");
			sqlStatement.append(strEscapedMaxRepeat+",");
			sqlStatement.append(strEscapedMaxConsequent+",");
			sqlStatement.append(strEscapedFailedAttemptsToLock+",");
			sqlStatement.append(strEscapedLockMessage+",");
			sqlStatement.append(strEscapedFailedAttemptsToWipe+",");
			sqlStatement.append(strEscapedWipeMessage+",");
			sqlStatement.append(strEscapedIdleMinutes+",");
			sqlStatement.append(strEscapedExpires+",");
			sqlStatement.append(strEscapedMaximumChangesPerDay+",");
			sqlStatement.append(strEscapedInactiveDays+",");
			sqlStatement.append(strEscapedDelayAfterRetry+",");
			sqlStatement.append(strEscapedDelayBetweenRetries);
			sqlStatement.append(")");
			VirtualMachine.getVMExecutionContext().databaseExecuteSQL(DB_NAME,sqlStatement.toString());
		}
	}
	
	/**
	 * Returns null when the query yields null or no rows, and callers read that as "no password
	 * policy". With several rows, all are logged and each overwrites the same object, so the last
	 * row's values win.
	 */
	private PasswordPolicyData loadPasswordPolicyFromDb() {
		String strSQL = "select * from PwdPolicy";
		PasswordPolicyData pwdPolicyData = new PasswordPolicyData();
		ArrayList<ContentValues> passwordPolicyItems = VirtualMachine.getVMExecutionContext().databaseExecuteQuery(DB_NAME,strSQL);
		int index;
		if (passwordPolicyItems == null) {
			pwdPolicyData = null;
		}
		else if (passwordPolicyItems.size() == 0) {
			pwdPolicyData = null;
		}
		else {
			if (passwordPolicyItems.size() > 1) {
				Timber.d("oops! more than one password policy row found!!!");
				index = 0;
				for (ContentValues item : passwordPolicyItems) {
					Timber.d("passwordPolicyItem #"+String.valueOf(index)+ "->"+item.toString());
					index++;
				}
			}
			// The policyHashValue and retryDelay columns are not read back. The hash in use comes
			// from SessionData instead.
			for (ContentValues item : passwordPolicyItems) {
				pwdPolicyData.setUserCanChangePassword(item.getAsBoolean("passwordChangeAllowed"));
				pwdPolicyData.setPasswordMinLength(item.getAsInteger("minLength"));
				pwdPolicyData.setPasswordNumbersOnly(item.getAsBoolean("numbersOnly"));		
				pwdPolicyData.setPasswordMinSpecial(item.getAsInteger("minimumSpecial"));
				pwdPolicyData.setPasswordMinNumbers(item.getAsInteger("minimumNumbers"));
				pwdPolicyData.setPasswordMinUppercase(item.getAsInteger("minimumUppercase"));
				pwdPolicyData.setPasswordMaxRepeat(item.getAsInteger("maximumRepeat"));
				pwdPolicyData.setPasswordMaxConseq(item.getAsInteger("maximumConsecutive"));
				pwdPolicyData.setPasswordLockAttempts(item.getAsInteger("failedAttemptsToLock"));
				pwdPolicyData.setPasswordLockMessage(item.getAsString("lockMessage"));
				pwdPolicyData.setPasswordWipeAttempts(item.getAsInteger("failedAttemptsToWipe"));
				pwdPolicyData.setPasswordWipeMessage(item.getAsString("wipeMessage"));
				pwdPolicyData.setPasswordIdleMinutes(item.getAsInteger("idleMinutes"));
				pwdPolicyData.setPasswordExpires(item.getAsInteger("expiresEvery"));
				pwdPolicyData.setPasswordChangesPerDay(item.getAsInteger("maximumChangesPerDayAllowed"));
				pwdPolicyData.setPasswordInactiveDays(item.getAsInteger("inactiveDays"));
			}
		}
		return pwdPolicyData;
	}
	
	/**
	 * Follows the same rules as the password load: null for no rows, and the last row wins when
	 * there are several. Here the two delay columns are read into the data.
	 */
	private PassphrasePolicyData loadPassphrasePolicyFromDb() {
		String strSQL = "select * from PinPolicy";
		PassphrasePolicyData passcodePolicyData = new PassphrasePolicyData();
		ArrayList<ContentValues> passcodePolicyItems = VirtualMachine.getVMExecutionContext().databaseExecuteQuery(DB_NAME,strSQL);
		int index;
		if (passcodePolicyItems == null) {
			passcodePolicyData = null;
		}
		else if (passcodePolicyItems.size() == 0) {
			passcodePolicyData = null;
		}
		else {
			if (passcodePolicyItems.size() > 1) {
				Timber.d("oops! more than one passphrase policy row found!!!");
				index = 0;
				for (ContentValues item : passcodePolicyItems) {
					Timber.d("passcodePolicyItems #"+String.valueOf(index)+ "->"+item.toString());
					index++;
				}
			}
			for (ContentValues item : passcodePolicyItems) {
				passcodePolicyData.setPasscodeMinLength(item.getAsInteger("minLength"));
				passcodePolicyData.setPasscodeNumbersOnly(item.getAsBoolean("numbersOnly"));		
				passcodePolicyData.setPasscodeMinSpecial(item.getAsInteger("minimumSpecial"));
				passcodePolicyData.setPasscodeMinNumbers(item.getAsInteger("minimumNumbers"));
				passcodePolicyData.setPasscodeMinUppercase(item.getAsInteger("minimumUppercase"));
				passcodePolicyData.setPasscodeMaxRepeat(item.getAsInteger("maximumRepeat"));
				passcodePolicyData.setPasscodeMaxConseq(item.getAsInteger("maximumConsecutive"));
				passcodePolicyData.setPasscodeLockAttempts(item.getAsInteger("failedAttemptsToLock"));
				passcodePolicyData.setPasscodeLockMessage(item.getAsString("lockMessage"));
				passcodePolicyData.setPasscodeWipeAttempts(item.getAsInteger("failedAttemptsToWipe"));
				passcodePolicyData.setPasscodeWipeMessage(item.getAsString("wipeMessage"));
				passcodePolicyData.setPasscodeIdleMinutes(item.getAsInteger("idleMinutes"));
				passcodePolicyData.setPasscodeExpires(item.getAsInteger("expiresEvery"));
				passcodePolicyData.setPasscodeChangesPerDay(item.getAsInteger("maximumChangesPerDayAllowed"));
				passcodePolicyData.setPasscodeInactiveDays(item.getAsInteger("inactiveDays"));
				passcodePolicyData.setPasscodeApplyDelayAfterIncorrectRetries(item.getAsInteger("delayAfterRetry"));
				passcodePolicyData.setPasscodeDelayBetweenRetries(item.getAsInteger("delayBetweenRetries"));
			}
		}
		return passcodePolicyData;
	}
	
	/**
	 * Parameters arrive passphrase first, but the columns are written password first, and the
	 * appends follow the column list. Booleans are stored as quoted 'true' or 'false' text in the
	 * single row with id 1.
	 */
	private void savePolicyStateInDb(int numberOfWrongPassphraseAttempts,
									 boolean applyDelayBeforePassphraseEntry,
									 int numberOfWrongPasswordAttempts,
									 boolean applyDelayBeforePasswordEntry,
									 int numberOfPassphraseAttemptsRemainingBeforeDataWipe) {
		Timber.d(String.format("--saving policy state"));
		String strEscapedPassWrongAttempts = DatabaseUtils.sqlEscapeString(String.valueOf(numberOfWrongPasswordAttempts));
		String strShouldApplyDelayPW = DatabaseUtils.sqlEscapeString(String.valueOf(applyDelayBeforePasswordEntry));
		String strEscapedPhrWrongAttempts = DatabaseUtils.sqlEscapeString(String.valueOf(numberOfWrongPassphraseAttempts));
		String strShouldApplyDelayPhr = DatabaseUtils.sqlEscapeString(String.valueOf(applyDelayBeforePassphraseEntry));
			
		StringBuilder sqlStatement = new StringBuilder();
		sqlStatement.append("replace into ");
		sqlStatement.append("PolicyState");
		// a fixed id makes sure that there is only one item of this state
		sqlStatement.append(" (id,passwordWrongAttempts,applyDelayBetweenPasswordEntry,passphraseWrongAttempts,applyDelayBetweenPassphraseEntry)");
		sqlStatement.append(" values(1,");
		sqlStatement.append(strEscapedPassWrongAttempts+",");
		sqlStatement.append(strShouldApplyDelayPW+",");
		sqlStatement.append(strEscapedPhrWrongAttempts+",");
		sqlStatement.append(strShouldApplyDelayPhr);
		sqlStatement.append(")");
		VirtualMachine.getVMExecutionContext().databaseExecuteSQL(DB_NAME,sqlStatement.toString());
	}
	
	/**
	 * Returns the first row, or null when the query returns null or the table is empty. Any extra
	 * rows are only logged.
	 */
	private ContentValues loadPolicyStateFromDb() {
		String strSQL = "select * from PolicyState";
		ContentValues values=null;
		ArrayList<ContentValues> policyStateItems = VirtualMachine.getVMExecutionContext().databaseExecuteQuery(DB_NAME,strSQL);
		int index;
		if (policyStateItems != null 
				&&
				policyStateItems.size() != 0
				) {
			if (policyStateItems.size() > 1) {
				Timber.d("oops! more than one policy state row found!!!");
				index = 0;
				for (ContentValues item : policyStateItems) {
					Timber.d("policyStateItems #"+String.valueOf(index)+ "->"+item.toString());
					index++;
				}
			}
			values = policyStateItems.get(0);
		}
		return values;
	}
	/**
	 * Persists the new passphrase and the PIN-on-start flag in AppData, then mirrors both into
	 * SessionData. The running session sees them without rereading the preferences. commit writes
	 * synchronously.
	 */
	private void enablePassphraseProtection(String passphrase) {
		SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),"AppData", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = appPreferences.edit();
		prefsEditor.putBoolean("security.pinonstart", true);
		prefsEditor.putString("security.newpin", passphrase);
		prefsEditor.commit();
		SessionData.getInstance().setLockPIN(passphrase);
		SessionData.getInstance().setPinRequiredForStartup(true);
	}
	/**
	 * Turns auto-lock off in the preferences and in SessionData together, using 0 as the timeout
	 * in both.
	 */
	private void disableApplicationInactivityLock() {
		SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),"AppData", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = appPreferences.edit();
		prefsEditor.putBoolean("security.autolock", false);
		prefsEditor.putInt("security.autolock.inactivitytimeout", 0);
		prefsEditor.commit();
		SessionData.getInstance().setShouldAutoLockOnInactivity(false);
		SessionData.getInstance().setInactivityLockTimeout(0);
	}
	
	/**
	 * Keeps the preferences and SessionData in step, so the lock survives a restart and also
	 * applies at once.
	 */
	private void enableApplicationInactivityLock(int minutes) {
		SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),"AppData", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = appPreferences.edit();
		prefsEditor.putBoolean("security.autolock", true);
		prefsEditor.putInt("security.autolock.inactivitytimeout", minutes);
		prefsEditor.commit();
		SessionData.getInstance().setShouldAutoLockOnInactivity(true);
		SessionData.getInstance().setInactivityLockTimeout(minutes);		
	}
	
	/**
	 * Writes the cached field, so callers must set _locationTrackingIsEnabled before calling.
	 */
	private void saveLocationTrackingPolicy(){
		SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),"AppData", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = appPreferences.edit();
		prefsEditor.putBoolean("security.locationtrackingenabled", _locationTrackingIsEnabled);
		prefsEditor.commit();
	}
	
	/**
	 * Defaults to false when the preference has never been written, for example on a fresh
	 * install.
	 */
	private boolean isLocationTrackingEnabled(){
		SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),"AppData", Context.MODE_PRIVATE);
		return appPreferences.getBoolean("security.locationtrackingenabled", false);
	}
	
	/**
	 * Collects what one policy update changed. Each marker also sets _policyChangeDetected, which
	 * lets sendPolicyChangeNotifications skip an empty change set. Setting a marker again has no
	 * further effect.
	 */
	private class PassphrasePolicyChanges {
		private boolean _strongerPassphraseRequired;
		private boolean _policyChangeDetected;
		private boolean _passphraseWasJustEnabled;
		private boolean _passphraseWasJustDisabled;
		private boolean _passphraseIsAboutToExpire;
		private int _passphraseExpirationInDays;
		private boolean _passphraseInactivityLockEnabled;
		private boolean _passphraseInactivityLockDisabled;
		
		public PassphrasePolicyChanges() {
			_policyChangeDetected = false;
			_strongerPassphraseRequired = false;
			_passphraseWasJustEnabled = false;
			_passphraseWasJustDisabled = false;
			_passphraseIsAboutToExpire = false;
			// Stays -1 until passphraseIsAboutToExpire records a day count. The count is read only
			// when the expiry flag is set.
			_passphraseExpirationInDays = -1;
			_passphraseInactivityLockEnabled = false;
			_passphraseInactivityLockDisabled = false;
		}
		
		/**
		 * Called once per tightened rule. Several tightened rules still produce a single
		 * stronger-passphrase check.
		 */
		public void passphraseStrengthIncreased() {
			_strongerPassphraseRequired = true;
			_policyChangeDetected = true;
		}
		
		public void passphraseWasJustEnabled() {
			_passphraseWasJustEnabled = true;
			_policyChangeDetected = true;
		}
		
		public void passphraseWasJustDisabled() {
			_passphraseWasJustDisabled = true;
			_policyChangeDetected = true;
		}
		
		public void passphraseIsAboutToExpire(int days) {
			_passphraseIsAboutToExpire = true;
			_passphraseExpirationInDays = days;
			_policyChangeDetected = true;
		}
		
		public void passphraseInactivityLockEnabled() {
			_passphraseInactivityLockEnabled = true;
			_policyChangeDetected = true;
		}
		
		public void passphraseInactivityLockDisabled() {
			_passphraseInactivityLockDisabled = true;
			_policyChangeDetected = true;
		}
		
		public boolean policyChangeDetected() {
			return _policyChangeDetected;
		}
		
		public boolean isStrongerPassphraseRequired() {
			return _strongerPassphraseRequired;
		}
		
		public boolean isPassphraseJustEnabled() {
			return _passphraseWasJustEnabled;
		}
		
		public boolean isPassphraseJustDisabled() {
			return _passphraseWasJustDisabled;
		}
		
		public boolean isPassphraseAboutToExpire() {
			return _passphraseIsAboutToExpire;
		}
		
		public int getPassphraseExpirationInDays() {
			return _passphraseExpirationInDays;
		}
		
		public boolean isPassphraseInactivityLockEnabled() {
			return _passphraseInactivityLockEnabled;
		}
		
		public boolean isPassphraseInactivityLockDisabled() {
			return _passphraseInactivityLockDisabled;
		}
	}
	
	/**
	 * The password counterpart, with no expiry or inactivity markers.
	 */
	private class PasswordPolicyChanges {
		private boolean _strongerPasswordRequired;
		private boolean _policyChangeDetected;
		private boolean _passwordWasJustEnabled;
		private boolean _passwordWasJustDisabled;
		private boolean _userCanChangePasswordChanged;
		
		public PasswordPolicyChanges() {
			_policyChangeDetected = false;
			_strongerPasswordRequired = false;
			_passwordWasJustEnabled = false;
			_passwordWasJustDisabled = false;
			_userCanChangePasswordChanged = false;
		}
		
		public void passwordStrengthIncreased() {
			_strongerPasswordRequired = true;
			_policyChangeDetected = true;
		}
		
		/**
		 * Shared by the first-enable path and the comparison path, so both report the permission
		 * through the same flag.
		 */
		public void userCanChangePasswordChanged() {
			_userCanChangePasswordChanged = true;
			_policyChangeDetected = true;
		}
		
		public boolean userCanChangePasswordRightChanged() {
			return _userCanChangePasswordChanged;
		}
		
		public void passwordWasJustEnabled() {
			_passwordWasJustEnabled = true;
			_policyChangeDetected = true;
		}
		
		public void passwordWasJustDisabled() {
			_passwordWasJustDisabled = true;
			_policyChangeDetected = true;
		}
		
		public boolean policyChangeDetected() {
			return _policyChangeDetected;
		}
		
		public boolean isStrongerPasswordRequired() {
			return _strongerPasswordRequired;
		}
		
		public boolean isPasswordJustEnabled() {
			return _passwordWasJustEnabled;
		}
		
		public boolean isPasswordJustDisabled() {
			return _passwordWasJustDisabled;
		}
		
	}
	
	/**
	 * Keeps the wrong-attempt counts and delay flags across restarts. The constructor reads the
	 * PolicyState row, and each setter that changes them writes the row back through saveState.
	 * Callers synchronize on the instance itself.
	 */
	private class InternalPolicyStateKeeper {
		/*
		 * declare all state variables here
		 */
		private boolean _applyDelayBeforePasswordEntry;
		private int _numberOfWrongPasswordAttempts;
		
		private boolean _applyDelayBeforePassphraseEntry;
		private int _numberOfWrongPassphraseAttempts;
		// a -1 value means that no data wipe will occur
		private int _numberOfPassphraseAttemptsRemainingBeforeDataWipe;		
		
		// this is needed for remaining attempt information
		private int _numberOfPassphraseAllowedBeforeDataWipe;
		
		/**
		 * Runs inside the outer constructor, which is why it can call the outer
		 * loadPolicyStateFromDb.
		 */
		public InternalPolicyStateKeeper() {
			Timber.d("InternalPolicyStateKeeper()");
			ContentValues savedState = loadPolicyStateFromDb();
			Timber.d("savedState:"+(savedState == null?" is null": savedState.toString()));
			// The threshold is unknown until updateSecurityPolicyForPassphrase supplies it, so the
			// remaining count also starts at -1 in both branches.
			_numberOfPassphraseAllowedBeforeDataWipe = -1;
			
			if (savedState == null) {
				_numberOfWrongPassphraseAttempts = 0;
				_applyDelayBeforePassphraseEntry = false;
				_numberOfPassphraseAttemptsRemainingBeforeDataWipe = -1;
				_numberOfWrongPasswordAttempts = 0;
				_applyDelayBeforePasswordEntry = false;
			}
			else {
				_numberOfPassphraseAttemptsRemainingBeforeDataWipe = -1;
				// The column names are the ones written by savePolicyStateInDb. Renaming a column
				// there breaks this restore.
				_numberOfWrongPassphraseAttempts = savedState.getAsInteger("passphraseWrongAttempts");
				_applyDelayBeforePassphraseEntry = savedState.getAsBoolean("applyDelayBetweenPassphraseEntry");
				_numberOfWrongPasswordAttempts = savedState.getAsInteger("passwordWrongAttempts");
				_applyDelayBeforePasswordEntry = savedState.getAsBoolean("applyDelayBetweenPasswordEntry");
			}			
		}
		
		/**
		 * Every change rewrites the whole row, so the stored counts and flags always match memory
		 * after a setter returns.
		 */
		private void saveState() {
			savePolicyStateInDb(	_numberOfWrongPassphraseAttempts,
									_applyDelayBeforePassphraseEntry,
									_numberOfWrongPasswordAttempts,
									_applyDelayBeforePasswordEntry,
									_numberOfPassphraseAttemptsRemainingBeforeDataWipe);
		}
		
		public boolean shouldApplyDelayBeforeNextPassphrasEntry() {
			return _applyDelayBeforePassphraseEntry;
		}
		
		public void setApplyDelayBeforeNextPassphraseEntry(boolean applyDelay) {
			_applyDelayBeforePassphraseEntry = applyDelay;
			saveState();
		}
		
		/**
		 * Recomputes before saving, so the remaining attempts always reflect the new count.
		 */
		public void setNumberOfWrongPassphraseAttempts(int attempts) {
			Timber.d("setNumberOfWrongPassphraseAttempts->"+String.valueOf(attempts));
			_numberOfWrongPassphraseAttempts = attempts;
			recalculateRemainingPassphraseAttemptsBeforeWipe();
			saveState();
		}
		
		public int getNumberOfWrongPassphraseAttempts() {
			return _numberOfWrongPassphraseAttempts;
		}
		
		/**
		 * Not saved to the table. The threshold comes from policy data and is supplied again on
		 * every load and update.
		 */
		public void setPassphraseWipeAttempts(int attempts) {
			Timber.d("setPassphraseWipeAttempts->"+String.valueOf(attempts));
			_numberOfPassphraseAllowedBeforeDataWipe = attempts;
			recalculateRemainingPassphraseAttemptsBeforeWipe();			
		}
		
		/**
		 * Leaves the remaining count unchanged when no threshold is set. With threshold 5, 3 wrong
		 * attempts give 2; 7 wrong attempts give -2, which is clamped to 0 so callers never see a
		 * negative count.
		 */
		private void recalculateRemainingPassphraseAttemptsBeforeWipe() {
			if (_numberOfPassphraseAllowedBeforeDataWipe != -1) {
				_numberOfPassphraseAttemptsRemainingBeforeDataWipe = (_numberOfPassphraseAllowedBeforeDataWipe - _numberOfWrongPassphraseAttempts);
				Timber.d("recalculateRemainingPassphraseAttemptsBeforeWipe number of passphrase retries before wipe: "+
						String.valueOf(_numberOfPassphraseAllowedBeforeDataWipe)+" - "+
						String.valueOf(_numberOfWrongPassphraseAttempts)+"="+
						String.valueOf(_numberOfPassphraseAttemptsRemainingBeforeDataWipe));
				if (_numberOfPassphraseAttemptsRemainingBeforeDataWipe < 0) {
					_numberOfPassphraseAttemptsRemainingBeforeDataWipe = 0;
				}
			}
			Timber.d("number of passphrase retries before wipe:"+String.valueOf(_numberOfPassphraseAttemptsRemainingBeforeDataWipe));
		}
		public int getPassphraseRemainingAttemptsBeforeWipe() {
			return _numberOfPassphraseAttemptsRemainingBeforeDataWipe;
		}
		
		/*
		 * password related methods here
		 */
		public boolean shouldApplyDelayBeforeNextPasswordEntry() {
			return _applyDelayBeforePasswordEntry;
		}
		
		public void setApplyDelayBeforeNextPasswordEntry(boolean applyDelay) {
			_applyDelayBeforePasswordEntry = applyDelay;
			saveState();
		}
		
		/**
		 * Password attempts have no wipe countdown, so only the count is stored.
		 */
		public void setNumberOfWrongPasswordAttempts(int attempts) {
			_numberOfWrongPasswordAttempts = attempts;
			saveState();
		}
		
		public int getNumberOfWrongPasswordAttempts() {
			return _numberOfWrongPasswordAttempts;
		}
		// end of password related methods
	}
	
	/**
	 * Each answer is read under the lock that guards the data it uses: _policyState for flags and
	 * counts, and the policy lock for details.
	 */
	private class SecurityRelatedResponsesHandler implements SecurityRelatedResponses {
		
		@Override
		public boolean shouldApplyDelayBeforeNextPassphraseEntry() {
			synchronized (_policyState) {
				return _policyState.shouldApplyDelayBeforeNextPassphrasEntry();
			}
		}
		
		@Override
		public int delayInSecondsBeforePassphraseReEntry() {
			synchronized (_passphrasePolicyLock) {
				int delaySeconds;
				if (_passphrasePolicyDetails==null) {
					// -1 means no delay
					delaySeconds = -1;
				}
				else {
					delaySeconds = _passphrasePolicyDetails.getDelayBetweenRetries();
				}
				return delaySeconds;
			}
		}
		
		@Override
		public int getNumberOfPassphraseRetriesRemainingBeforeDataWipe() {
			synchronized (_policyState) {
				return _policyState.getPassphraseRemainingAttemptsBeforeWipe();
			}
		}

		@Override
		public String gePassphrasePolicyExplanation() {
			synchronized (_passphrasePolicyLock) {
				String explanation;
				if (_passphrasePolicyDetails==null) {
					explanation = "There are no special requirements for your passphrase";
				}
				else {
					StringBuilder sb = new StringBuilder();
					sb.append("Your passcode must be ");
					if (_passphrasePolicyDetails.getMinLength()!=-1) {
						sb.append("at least "+_passphrasePolicyDetails.getMinLength()+" characters long "+
								"and should contain ");
					}
					if (_passphrasePolicyDetails.getMinNumberOfUppercase()!=-1) {
						sb.append("minimum "+_passphrasePolicyDetails.getMinNumberOfUppercase()+
								" uppercase character(s),");
					}
					if (_passphrasePolicyDetails.getMinNumberOfNumeric()!=-1) {
						sb.append("minimum "+_passphrasePolicyDetails.getMinNumberOfNumeric()+
								" number(s),");
					}
					if (_passphrasePolicyDetails.getMinComplexCharNumber()!=-1) {
						sb.append("minimum "+_passphrasePolicyDetails.getMinComplexCharNumber()+
								" special character(s),");
					}
					if (_passphrasePolicyDetails.getMaxConsequentCharNumber()!=-1) {
						sb.append("up to "+_passphrasePolicyDetails.getMaxConsequentCharNumber()+
								" consequent character(s),");
					}
					if (_passphrasePolicyDetails.getMaxRepeatedCharNumber()!=-1) {
						sb.append("up to "+_passphrasePolicyDetails.getMaxRepeatedCharNumber()+
								" repeated character(s)");
					}
					// Every clause except the last ends with a comma, so a trailing comma is
					// dropped before the final period.
					if (sb.charAt(sb.length()-1)==',') {
						sb.deleteCharAt(sb.length()-1);//remove ','
					}
					sb.append(".");
					explanation = sb.toString();
				}
				return explanation;
			}
		}

		@Override
		public boolean shouldApplyDelayBeforeNextPasswordEntry() {
			synchronized (_policyState) {
				return _policyState.shouldApplyDelayBeforeNextPasswordEntry();
			}
		}

		@Override
		public int delayInSecondsBeforePasswordReEntry() {
			synchronized (_passwordPolicyLock) {
				int delaySeconds;
				if (_passwordPolicyDetails==null) {
					// -1 means no delay
					delaySeconds = -1;
				}
				else {
					delaySeconds = _passwordPolicyDetails.getDelayBetweenRetries();
				}
				return delaySeconds;
			}
		}

		@Override
		public String getPasswordPolicyExplanation() {
			synchronized (_passwordPolicyLock) {
				String explanation;
				if (_passwordPolicyDetails==null) {
					explanation = "There are no special requirements for your password";
				}
				else {
					StringBuilder sb = new StringBuilder();
					sb.append("Your password must ");
					// When length is the only limit, the "should contain" part is left out. A
					// minimum length of 8 alone gives "Your password must be at least 8 characters
					// long."
					if (_passwordPolicyDetails.getMinLength()!=-1 &&
						_passwordPolicyDetails.getMinNumberOfUppercase()==-1 &&
						_passwordPolicyDetails.getMinNumberOfNumeric()==-1 &&
						_passwordPolicyDetails.getMinComplexCharNumber()==-1 &&
						_passwordPolicyDetails.getMaxConsequentCharNumber()==-1 &&
						_passwordPolicyDetails.getMaxRepeatedCharNumber()==-1) {
						sb.append("be at least "+_passwordPolicyDetails.getMinLength()+" characters long");
					}
					else {
						// Otherwise the clauses are built as in the passphrase text, starting from
						// "Your password must ".
						if (_passwordPolicyDetails.getMinLength()!=-1) {
							sb.append("be at least "+_passwordPolicyDetails.getMinLength()+
									" characters long and should contain ");
						}
						if (_passwordPolicyDetails.getMinNumberOfUppercase()!=-1) {
							sb.append("minimum "+_passwordPolicyDetails.getMinNumberOfUppercase()+
									" uppercase character(s),");
						}
						if (_passwordPolicyDetails.getMinNumberOfNumeric()!=-1) {
							sb.append("minimum "+_passwordPolicyDetails.getMinNumberOfNumeric()+
									" number(s),");
						}
						if (_passwordPolicyDetails.getMinComplexCharNumber()!=-1) {
							sb.append("minimum "+_passwordPolicyDetails.getMinComplexCharNumber()+
									" special character(s),");
						}
						if (_passwordPolicyDetails.getMaxConsequentCharNumber()!=-1) {
							sb.append("up to "+_passwordPolicyDetails.getMaxConsequentCharNumber()+
									" consequent character(s),");
						}
						if (_passwordPolicyDetails.getMaxRepeatedCharNumber()!=-1) {
							sb.append("up to "+_passwordPolicyDetails.getMaxRepeatedCharNumber()+
									" repeated character(s)");
						}
					}
					if (sb.charAt(sb.length()-1)==',') {
						sb.deleteCharAt(sb.length()-1);//remove ','
					}
					sb.append(".");
					explanation = sb.toString();
				}
				return explanation;
			}
		}
	}
	
	/**
	 * Turns credential entry outcomes into counter updates, retry-delay flags and wipe requests.
	 * Each counter change is persisted immediately through the state keeper.
	 */
	private class SecurityEventsInputHandler implements SecurityRelatedInputEvents {

		@Override
		public void correctPassphraseEntered() {
			// A correct entry resets both the count and the delay flag, so the next thresholds are
			// counted from zero.
			synchronized (_policyState) {
				_policyState.setNumberOfWrongPassphraseAttempts(0);
				_policyState.setApplyDelayBeforeNextPassphraseEntry(false);
			}
		}

		@Override
		public WrongPassphaseAction wrongPassphraseEntered() {
			WrongPassphaseAction action;
			
			if (_passphrasePolicyDetails==null) {
				action = WrongPassphaseAction.NoAction;
			}
			else if (_applicationPolicyDetails==null) {
				action = WrongPassphaseAction.NoAction;
			}
			else {
				synchronized (_passphrasePolicyLock) {
				synchronized (_policyState) {
					// Locks are taken in this order: passphrase policy, then attempt state, then
					// application policy.
					int wrongAttempts = _policyState.getNumberOfWrongPassphraseAttempts();
					wrongAttempts +=1;
					_policyState.setNumberOfWrongPassphraseAttempts(wrongAttempts);
					
					synchronized (_passphrasePolicyLock) {
						if (_passphrasePolicyDetails.getApplyDelayAfterIncorrectRetries()!=-1) {
							// Once set, the flag stays set on every later wrong attempt until a
							// correct entry clears it.
							if (wrongAttempts>=_passphrasePolicyDetails.getApplyDelayAfterIncorrectRetries()) {
								_policyState.setApplyDelayBeforeNextPassphraseEntry(true);
							}
						}
					}
					
					synchronized (_applicationPolicyLock) {
						// The wipe threshold is read from the application details, where
						// updateSecurityPolicyForPassphrase copied it.
						if (_applicationPolicyDetails.getPassphraseWipeAttempts()!=-1) {
							if (wrongAttempts >= _applicationPolicyDetails.getPassphraseWipeAttempts()) {
								// the wipe notification is sent shortly afterwards on a separate thread
								new Thread() {
									public void run() {
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										notifyApplicationPolicyListenersToWipeData(_applicationPolicyDetails.getPassphraseWipeMessage());
									}
								}.start();
								action = WrongPassphaseAction.WillWipeData;
							}
							else {
								action = WrongPassphaseAction.NoAction;
							}
						}
						else {
							action = WrongPassphaseAction.NoAction;
						}
					}
				}
				}
			}
			return action;
		}

		@Override
		public void correctPasswordEntered() {
			// Resets the password count and delay flag under the state lock, mirroring
			// correctPassphraseEntered.
			synchronized (_policyState) {
				_policyState.setNumberOfWrongPasswordAttempts(0);
				_policyState.setApplyDelayBeforeNextPasswordEntry(false);
			}
		}

		@Override
		public void wrongPasswordEntered() {
			if (_passwordPolicyDetails==null) {
				return;
			}
			if (_applicationPolicyDetails==null) {
				return;
			}
			synchronized (_policyState) {
				int wrongAttempts = _policyState.getNumberOfWrongPasswordAttempts();
				wrongAttempts +=1;
				_policyState.setNumberOfWrongPasswordAttempts(wrongAttempts);
				
				synchronized (_passwordPolicyLock) {
					if (_passwordPolicyDetails.getApplyDelayAfterIncorrectRetries()!=-1) {
						// With delay after 3, the third wrong password sets the flag, and it stays
						// set until a correct password clears it.
						if (wrongAttempts>=_passwordPolicyDetails.getApplyDelayAfterIncorrectRetries()) {
							_policyState.setApplyDelayBeforeNextPasswordEntry(true);
						}
					}
				}
				
				synchronized (_applicationPolicyLock) {
					if (_applicationPolicyDetails.getPasswordWipeAttempts()!=-1) {
						if (wrongAttempts >= _applicationPolicyDetails.getPasswordWipeAttempts()) {
							// Called again on every further wrong attempt at or past the
							// threshold, so listeners may receive repeated wipe requests.
							notifyApplicationPolicyListenersToWipeData(_applicationPolicyDetails.getPasswordWipeMessage());
						}
					}
				}
			}
		}		
	}	
	
	/**
	 * Lets policy objects store a new passphrase. Any exception from the preferences or
	 * SessionData becomes Failed instead of propagating.
	 */
	private class PassphraseActionsHandler implements PassphrasePolicyActionListener {
		@Override
		public PassphrasePolicy.PassphraseChangeResult setPassphrase(String passphrase) {
			PassphrasePolicy.PassphraseChangeResult result;
			try {
				enablePassphraseProtection(passphrase);
				result = PassphrasePolicy.PassphraseChangeResult.Successful;
			}
			catch(Exception e) {
				result = PassphrasePolicy.PassphraseChangeResult.Failed;
			}
			return result;
		}
	}
	
	/**
	 * A listener that reacts on security policy events regarding the passphrase policy applied to 
	 * the current user.
	 */
	public interface PassphraseSecurityPolicyEventListener {
		/**
		 * this method is called to inform the listener that a passphrase is enabled for the current user
		 */
		public void onPassphraseEnabled();
		/**
		 * this method is called to inform the listener that a passphrase has been disabled for the current user
		 */
		public void onPassphraseDisabled();
		/**
		 * This method informs the listener that the passphrase for the current user will 
		 * expire in the number of days specified in the numOfDays argument
		 */
		public void onPassphraseIsAboutToExpire(int numOfDays);
		
		/**
		 * Called only when a passphrase update tightens a rule and the current lock PIN fails the
		 * rebuilt policy.
		 */
		public void onStongerPassphraseRequired();
	}
	
	/**
	 * A listener that reacts on security policy events regarding the password policy applied to 
	 * the current user.
	 */
	public interface PasswordSecurityPolicyEventListener {
		/**
		 * This method is called to inform a listener that a password policy has been imposed on the user.
		 */
		public void onPasswordEnabled();
		/**
		 * This method is called to inform a listener that the password policy of the user has been removed.
		 */
		public void onPasswordDisabled();
		/**
		 * This method is called to inform a listener that the User password will expire in the number of
		 * days specified
		 */
		public void onPasswordIsAboutToExpire(int numOfDays);
		/**
		 * This method is called to inform the listener whether the current user is allowed to change
		 * his password using the application UI.
		 */
		public void onPasswordCanChange(boolean userCanChangePassword);
		/**
		 * This method is called to inform the listener that a stronger password is required by the security policy 
		 */
		public void onStongerPasswordRequired();
	}
	
	/**
	 * A listener that reacts on security policy events regarding the application (in general) behavior 
	 * while a policy is applied.
	 */
	public interface ApplicationSecurityPolicyEventListener {
		/**
		 * This method is called to inform a listener that a Passphrase inactivity lock has been enabled
		 */
		public void onApplicationInactivityLockEnabled(int minutes);
		/**
		 * This method is called to inform a listener that a Passphrase inactivity lock has been disabled 
		 */
		public void onApplicationInactivityLockDisabled();
		/**
		 * This method informs a listener that the number of wrong attempts to 
		 * trigger a data wipe has been reached.
		 * @param msg - the system generated message that informs the user.
		 * @return true if the listener has handled the event, false means that the event shall be propagated
		 * to other listeners (if there are any).
		 */
		public boolean onApplicationShouldWipeData(String msg);

		/**
		 * This method is called to notify the listeners that the device must enable the GPS sensor
		 */
		public void onApplicationGPSenabled();
		
		/**
		 * This method is called to notify the listeners that the device must disable the GPS sensor
		 */
		public void onApplicationGPSdisabled();
	}
	
	/**
	 * Only updates SessionData. Unlike the passphrase handler, it writes nothing to the
	 * preferences.
	 */
	private class PasswordActionsHandler implements PasswordPolicyActionListener {
		@Override
		public PasswordPolicy.PasswordChangeResult setPassword(String Password) {
			PasswordPolicy.PasswordChangeResult result;
			try {
				// Any exception thrown while storing the password is turned into Failed for the
				// calling policy.
				SessionData.getInstance().setPassword(Password);
				result = PasswordPolicy.PasswordChangeResult.Successful;
			}
			catch(Exception e) {
				result = PasswordPolicy.PasswordChangeResult.Failed;
			}
			return result;
		}
		
	}
	
	/**
	 * This interface specifies the ways, the backend actions should be implemented in order
	 * to support password policy operations (i.e. when a password is imposed by the system it is through the 
	 * setPassword method)
	 */
	public interface PasswordPolicyActionListener {
		/**
		 * Called by password policy objects, which receive the manager's handler in their
		 * constructors, to apply a password.
		 */
		public PasswordPolicy.PasswordChangeResult setPassword(String Password);
	}
	
	/**
	 * This interface specifies the ways, the backend actions should be implemented in order
	 * to support passphrase policy operations (i.e. when a passphrase is imposed by the system it is through the 
	 * setPassphrase method)
	 */
	public interface PassphrasePolicyActionListener {
		/**
		 * Called by passphrase policy objects to apply a passphrase. The manager's handler
		 * persists it and enables the PIN on start.
		 */
		public PassphrasePolicy.PassphraseChangeResult setPassphrase(String passphrase);
	}
}
