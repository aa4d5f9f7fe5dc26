/*
 * Accepts a password only when it is non-null, at least the minimum length from
 * PasswordPolicyDetails, and passes StringUtils.isNumeric; setPassword forwards compliant input to
 * the PasswordPolicyActionListener. With null details, every password is non-compliant and change
 * is reported as not allowed. changePassword returns Failed for any arguments.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.password;

import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityPolicyManager.PasswordPolicyActionListener;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

public class SimplePasswordPolicy implements PasswordPolicy {

	private PasswordPolicyActionListener _actionsHandler;

	private PasswordPolicyDetails _passwordPolicyDetails;
	
	public SimplePasswordPolicy(PasswordPolicyActionListener actionsHandler, PasswordPolicyDetails passwordPolicyDetails) {
		_actionsHandler = actionsHandler;
		_passwordPolicyDetails = passwordPolicyDetails;
	}

	@Override
	public boolean isPasswordChangeAllowed() {
        return (_passwordPolicyDetails == null) ? false : _passwordPolicyDetails.canUserChangePassword();
	}

	@Override
	public boolean isPasswordRequired() {
		return true;
	}

	@Override
	public PasswordType getPasswordType () {
		return PasswordType.Simple;
	}

	@Override
	public boolean passwordCompliesWithPolicy(String password) {
		return passwordCompliesToPolicy(password);
	}

	@Override
	public PasswordChangeResult setPassword(String newPassword) {
        // Non-compliant input never reaches the listener; both it and a missing listener give
        // Failed.
        return (passwordCompliesWithPolicy(newPassword) && _actionsHandler != null) ?
                		_actionsHandler.setPassword(newPassword) : PasswordChangeResult.Failed;
	}

	@Override
	public PasswordChangeResult changePassword(String oldPassword, String newPassword) {
		return PasswordChangeResult.Failed;
	}


	private boolean passwordCompliesToPolicy(String password) {
		// With the -1 default minimum, any length passes, so only the null and numeric tests
		// decide the result.
		return password != null && _passwordPolicyDetails != null &&
				password.length() >= _passwordPolicyDetails.getMinLength() &&
			   	StringUtils.isNumeric(password);
	}
}
