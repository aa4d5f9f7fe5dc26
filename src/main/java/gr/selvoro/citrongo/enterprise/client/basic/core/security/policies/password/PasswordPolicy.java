/*
 * Contract implemented here by NoPasswordPolicy, SimplePasswordPolicy and ComplexPasswordPolicy:
 * capability queries, a compliance check, and set or change operations that report a
 * PasswordChangeResult.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.password;

public interface PasswordPolicy {

	public enum PasswordType {
		NotSupported, Simple, Complex
	};

	public enum PasswordChangeResult {
		Failed, Successful, NotStrongEnough, ChangedTooEarly
	};

	boolean isPasswordChangeAllowed();

	boolean isPasswordRequired();

	PasswordType getPasswordType();

	boolean passwordCompliesWithPolicy(String password);

	PasswordChangeResult setPassword(String newPassword);

	PasswordChangeResult changePassword(String oldPassword, String newPassword);

}
