/*
 * Checks candidate passwords against the limits in a PasswordPolicyDetails and, when one passes,
 * hands it to the PasswordPolicyActionListener to be stored. setPassword runs the full check in
 * passwordCompliesToPolicy first, so the listener is reached only for compliant input, while
 * changePassword returns Failed for any arguments. The check stops at the first rule that fails,
 * in this order: length, numbers-only, digit count, uppercase count, special-character count,
 * repeated run, consecutive run.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.password;

import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityPolicyManager.PasswordPolicyActionListener;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.Locale;

public class ComplexPasswordPolicy implements PasswordPolicy {

	private PasswordPolicyActionListener _actionsHandler;

	private PasswordPolicyDetails _passwordPolicyDetails;

	public ComplexPasswordPolicy(PasswordPolicyActionListener actionsHandler, PasswordPolicyDetails passwordPolicyDetails) {
		_actionsHandler = actionsHandler;
		_passwordPolicyDetails = passwordPolicyDetails;
	}

	@Override
	public boolean isPasswordChangeAllowed() {
		// Null details mean a change is reported as not allowed.
		return _passwordPolicyDetails != null && _passwordPolicyDetails.canUserChangePassword();
	}

	@Override
	public boolean isPasswordRequired() {
		return true;
	}

	@Override
	public PasswordType getPasswordType () {
		return PasswordType.Complex;
	}

	@Override
	public boolean passwordCompliesWithPolicy(String password) {
		return passwordCompliesToPolicy(password);
	}

	@Override
	public PasswordChangeResult setPassword(String newPassword) {
        // Compliance is tested before the listener null check, and both a non-compliant password
        // and a missing listener give Failed rather than NotStrongEnough.
        return (passwordCompliesWithPolicy(newPassword) && _actionsHandler != null) ?
        		_actionsHandler.setPassword(newPassword) : PasswordChangeResult.Failed;
	}

	@Override
	public PasswordChangeResult changePassword(String oldPassword, String newPassword) {
		return PasswordChangeResult.Failed;
	}


	private boolean passwordCompliesToPolicy(String password) {
		boolean compliant = false;
		// A null password or null details gives false, and the -1 default minimum length lets a
		// password of any length pass.
		if (password != null && _passwordPolicyDetails != null && password.length() >= _passwordPolicyDetails.getMinLength()) {
			if(_passwordPolicyDetails.isNumbersOnly()) {
				if(!StringUtils.isNumeric(password)) {
					return compliant;
				}
			}
			// The minimum-count checks follow the same pattern: with a -1 limit, any count of zero
			// or more meets it.
			if (StringUtils.countNumericCharacters(password) < _passwordPolicyDetails.getMinNumberOfNumeric()) {
				return compliant;
			}
			if (countUppercaseChars(password) < _passwordPolicyDetails.getMinNumberOfUppercase()) {
				return compliant;
			}
			if (StringUtils.countSpecialCharacters(password) < _passwordPolicyDetails.getMinComplexCharNumber()) {
				return compliant;
			}
			// Only -1 turns the repeat limit off; any other value, including 0, is enforced.
			int maxAllowedRepeatedChars = _passwordPolicyDetails.getMaxRepeatedCharNumber();
			if (maxAllowedRepeatedChars != -1) {
				// Lowercasing first makes "aA" count as a repeat of the same letter.
				String lowerCasePassword = StringUtils.lowerCase(password, Locale.getDefault());
				if (countRepeatedChars(lowerCasePassword) > maxAllowedRepeatedChars) {
					return compliant;
				}
			}
			int maxAllowedConsecutiveChars = _passwordPolicyDetails.getMaxConsequentCharNumber();
			if (maxAllowedConsecutiveChars != -1) {
				// Lowercasing here makes "aB" count as the run "ab".
				String lowerCasePassword = StringUtils.lowerCase(password, Locale.getDefault());
				if (countConsecutiveChars(lowerCasePassword) > maxAllowedConsecutiveChars) {
					return compliant;
				}
			}
			compliant = true;
		}
		return compliant;
	}

	private static int countUppercaseChars(String passphrase) {
		int numberOfUppercaseChars = 0;
		char currentCharacter;
		for (int i = 0; i < passphrase.length(); i++) {
			currentCharacter = passphrase.charAt(i);
			if (Character.isUpperCase(currentCharacter)) {
				numberOfUppercaseChars++;
			}
		}
		return numberOfUppercaseChars;
	}

	/**
	 * Returns the length of the longest run of chars in which each char is one code unit above the
	 * one before, counting the run's first char: "abcx" gives 3. A string with no such pair gives
	 * 1, empty or single-char input gives 1, and null gives 0.
	 */
	private static int countConsecutiveChars(String passphrase) {
		int result = 1;
		int maxNumberofConsecutiveChars = 0;
		int counterOfConsecutiveChar = 1;
		int i = 1;
		if (passphrase != null && passphrase.length() > 1) {
			for (; i < passphrase.length(); i++) {
				// The right side is an int sum, so any two adjacent code units count, for example
				// 'z' followed by '{'.
				if( passphrase.charAt(i) == passphrase.charAt(i-1)+1){
					counterOfConsecutiveChar++;
				}else{
					counterOfConsecutiveChar=1;
				}
				maxNumberofConsecutiveChars=Math.max(counterOfConsecutiveChar, maxNumberofConsecutiveChars);
			}
		} else if (passphrase != null) {
			return result;
		}
		result=maxNumberofConsecutiveChars;
		return result;
	}
	
	/**
	 * For the longest run of equal chars, returns the number of chars after the run's first one:
	 * "aaab" gives 2, so a limit of 1 allows "aa" but rejects "aaa". Empty, single-char and null
	 * input give 0.
	 */
	private static int countRepeatedChars(String passphrase){
		int maxNumberofRepeatedChars=0;
		int counterOfSameChar=0;
		int i=1;
		if(passphrase!=null && passphrase.length()>1){
			for(;i<passphrase.length();i++){
				if(passphrase.charAt(i)==passphrase.charAt(i-1)){
					counterOfSameChar++;
				}else{
					counterOfSameChar=0;
				}
				maxNumberofRepeatedChars=Math.max(counterOfSameChar, maxNumberofRepeatedChars);
			}
		}else if(passphrase!=null){
			maxNumberofRepeatedChars = 0;
		}
		return maxNumberofRepeatedChars;
	}
}
