/*
 * Holds a flat set of password settings as private fields, each with a setter and getter that
 * store and return the value unchanged, with no range or null checks. Most int settings start at
 * -1, and the two messages start as empty strings. Some names and defaults differ from
 * PasswordPolicyDetails: here the apply-delay setting starts at -1 and the retry delay at 0, the
 * reverse of the defaults there.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.password;

public class PasswordPolicyData {

    /**
     * -1 is the starting value for every int setting here except the retry delay. Setters accept
     * any int, so a caller can also set -1 again later.
     */
    private int _passwordMinLength = -1;
    private boolean _passwordNumbersOnly = false;
    private int _passwordMinSpecial = -1;
    private int _passwordMinNumbers = -1;
    private int _passwordMinUppercase = -1;
    private int _passwordMaxRepeat = -1;
    private int _passwordMaxConseq = -1;
    private int _passwordLockAttempts = -1;
    /**
     * Messages start empty rather than null, but the setter stores null if passed null, and the
     * getter then returns null.
     */
    private String _passwordLockMessage = "";
    private int _passwordWipeAttempts = -1;
    private String _passwordWipeMessage = "";
    private int _passwordIdleMinutes = -1;
    private int _passwordExpires = -1;
    private int _passwordChangesPerDay = -1;
    private int _passwordInactiveDays = -1;
    private int _applyDelayAfterIncorrectRetries = -1;
    /**
     * Starts at 0, unlike the -1 used for the other int settings.
     */
    private int _delayBetweenRetriesInSeconds = 0;
    /**
     * Has no initializer, so it is false until the setter is called.
     */
    private boolean _userCanChangePassword;

    public void setPasswordMinLength(int passwordMinLength) {
        this._passwordMinLength = passwordMinLength;
    }

    public int getPasswordMinLength() {
        return _passwordMinLength;
    }

    public void setPasswordNumbersOnly(boolean passwordNumbersOnly) {
        this._passwordNumbersOnly = passwordNumbersOnly;
    }

    /**
     * This boolean getter uses get rather than is, unlike isNumbersOnly in PasswordPolicyDetails.
     */
    public boolean getPasswordNumbersOnly() {
        return _passwordNumbersOnly;
    }

    public void setPasswordMinSpecial(int passwordMinSpecial) {
        this._passwordMinSpecial = passwordMinSpecial;
    }

    public int getPasswordMinSpecial() {
        return _passwordMinSpecial;
    }

    public void setPasswordMinNumbers(int passwordMinNumbers) {
        this._passwordMinNumbers = passwordMinNumbers;
    }

    public int getPasswordMinNumbers() {
        return _passwordMinNumbers;
    }

    public void setPasswordMinUppercase(int passwordMinUppercase) {
        this._passwordMinUppercase = passwordMinUppercase;
    }

    public int getPasswordMinUppercase() {
        return _passwordMinUppercase;
    }

    public void setPasswordMaxRepeat(int passwordMaxRepeat) {
        this._passwordMaxRepeat = passwordMaxRepeat;
    }

    public int getPasswordMaxRepeat() {
        return _passwordMaxRepeat;
    }

    public void setPasswordMaxConseq(int passwordMaxConseq) {
        this._passwordMaxConseq = passwordMaxConseq;
    }

    public int getPasswordMaxConseq() {
        return _passwordMaxConseq;
    }

    public void setPasswordLockAttempts(int passwordLockAttempts) {
        this._passwordLockAttempts = passwordLockAttempts;
    }

    public int getPasswordLockAttempts() {
        return _passwordLockAttempts;
    }

    public void setPasswordLockMessage(String passwordLockMessage) {
        this._passwordLockMessage = passwordLockMessage;
    }

    public String getPasswordLockMessage() {
        return _passwordLockMessage;
    }

    public void setPasswordWipeAttempts(int passwordWipeAttempts) {
        this._passwordWipeAttempts = passwordWipeAttempts;
    }

    public int getPasswordWipeAttempts() {
        return _passwordWipeAttempts;
    }

    public void setPasswordWipeMessage(String passwordWipeMessage) {
        this._passwordWipeMessage = passwordWipeMessage;
    }

    public String getPasswordWipeMessage() {
        return _passwordWipeMessage;
    }

    public void setPasswordIdleMinutes(int passwordIdleMinutes) {
        this._passwordIdleMinutes = passwordIdleMinutes;
    }

    public int getPasswordIdleMinutes() {
        return _passwordIdleMinutes;
    }

    public void setPasswordExpires(int passwordExpires) {
        this._passwordExpires = passwordExpires;
    }

    public int getPasswordExpires() {
        return _passwordExpires;
    }

    public void setPasswordChangesPerDay(int passwordChangesPerDay) {
        this._passwordChangesPerDay = passwordChangesPerDay;
    }

    public int getPasswordChangesPerDay() {
        return _passwordChangesPerDay;
    }

    public void setPasswordInactiveDays(int passwordInactiveDays) {
        this._passwordInactiveDays = passwordInactiveDays;
    }

    public int getPasswordInactiveDays() {
        return _passwordInactiveDays;
    }

    /**
     * The accessor names carry a Password prefix that the field lacks:
     * setPasswordApplyDelayAfterIncorrectRetries writes _applyDelayAfterIncorrectRetries.
     */
    public void setPasswordApplyDelayAfterIncorrectRetries(int delayAfterRetries) {
        this._applyDelayAfterIncorrectRetries = delayAfterRetries;
    }

    public int getPasswordApplyDelayAfterIncorrectRetries() {
        return _applyDelayAfterIncorrectRetries;
    }
    
    /**
     * Writes _delayBetweenRetriesInSeconds; nothing here converts or checks the unit named in the
     * field.
     */
    public void setPasswordDelayBetweenRetries(int delayBetweenRetries) {
        this._delayBetweenRetriesInSeconds = delayBetweenRetries;
    }
    
    public int getPasswordDelayBetweenRetries() {
            return _delayBetweenRetriesInSeconds;
    }

	/**
	 * The parameter name differs from the field's, but the value is stored exactly as given.
	 */
	public void setUserCanChangePassword(boolean userCanChangePasswordFixed) {
		_userCanChangePassword = userCanChangePasswordFixed;
	}
	
	public boolean getUserCanChangePassword() {
		return _userCanChangePassword;
	}
}
