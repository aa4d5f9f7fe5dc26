/*
 * Policy for when no password is used: it reports that none is required, that change is not
 * allowed and that the type is NotSupported, and it treats every string, null included, as
 * compliant.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.password;

import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityPolicyManager.PasswordPolicyActionListener;

public class NoPasswordPolicy implements PasswordPolicy {

	private PasswordPolicyActionListener _actionsHandler;

	public NoPasswordPolicy(PasswordPolicyActionListener actionsHandler) {
		_actionsHandler = actionsHandler;
	}

	@Override
	public boolean isPasswordChangeAllowed() {
		return false;
	}

	@Override
	public boolean isPasswordRequired() {
		return false;
	}

	@Override
	public PasswordType getPasswordType () {
		return PasswordType.NotSupported;
	}

	@Override
	public boolean passwordCompliesWithPolicy(String password) {
		return true;
	}

	@Override
	public PasswordChangeResult setPassword(String newPassword) {
        // With no compliance check, any value, null included, goes straight to the listener; only
        // a missing listener gives Failed.
        return (_actionsHandler != null) ? _actionsHandler.setPassword(newPassword) : PasswordChangeResult.Failed;
	}

	@Override
	public PasswordChangeResult changePassword(String oldPassword, String newPassword) {
		return PasswordChangeResult.Failed;
	}

}
