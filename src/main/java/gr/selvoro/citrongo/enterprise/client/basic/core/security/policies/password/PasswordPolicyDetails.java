/*
 * Carries the limits that SimplePasswordPolicy and ComplexPasswordPolicy read when checking
 * passwords and answering whether a change is allowed, as plain fields whose setters and getters
 * do no validation. Most limits start at -1. In ComplexPasswordPolicy, -1 switches off the repeat
 * and consecutive maximums, and it lets the minimum length and count checks pass for any count of
 * zero or more. The user-change flag starts false, so a policy built on fresh details reports
 * change as not allowed.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.password;

import java.util.Date;

public class PasswordPolicyDetails {
	
	/**
	 * Set once when the object is constructed and never reset. getCreationDate returns this same
	 * Date instance, so a caller that mutates it changes the stored date.
	 */
	private Date _dateCreated = new Date();
	
	private boolean _numbersOnly = false;
	
    private int _minPasswordLength = -1;
    
    private int _minComplexCharNumber = -1;
    
    /**
     * ComplexPasswordPolicy compares this with the chars after the first in a run of equal chars,
     * so 0 forbids any doubled char and -1 disables the check.
     */
    private int _maxRepeatedCharNumber = -1;
    
    /**
     * ComplexPasswordPolicy compares this with a run length that includes the first char, so 2
     * allows "ab" but rejects "abc"; -1 disables the check.
     */
    private int _maxConsequentCharNumber = -1;
    
    private int _minNumberOfUppercase = -1;
    
    private int _minNumberOfNumeric = -1;
    
    private int _maxAllowedChangesPerDay = -1;
    
    /**
     * Starts at 0, while the retry delay below starts at -1.
     */
    private int _applyDelayAfterIncorrectRetries = 0;
    
    private int _delayBetweenRetriesInSeconds = -1;
    
    private int _passwordExpirationInDays = -1;
    
    private boolean _userCanChangePassword = false;
    
    public void setUserCanChangePassword(boolean userCanChange){
    	this._userCanChangePassword = userCanChange;
    }
    
    public boolean canUserChangePassword(){
    	return this._userCanChangePassword;
    }
    
    public int getExpirationInDays() {
        return _passwordExpirationInDays;
    }
    
	public void setNumbersOnly(boolean numbersOnly) {
		this._numbersOnly = numbersOnly;
    }
	
	public boolean isNumbersOnly() {
		return _numbersOnly;
	}

    public void setExpirationInDays(int passwordExpirationInDays) {
        this._passwordExpirationInDays = passwordExpirationInDays;
    }
	
	public void setMaxAllowedChangesPerDay(int passcodeChangesPerDay) {
		this._maxAllowedChangesPerDay = passcodeChangesPerDay;
    }

    public int getMaxAllowedChangesPerDay() {
        return _maxAllowedChangesPerDay;
    }
	
    public void setMinNumberOfUppercase(int uppecaseNumber) {
        this._minNumberOfUppercase = uppecaseNumber;
    }

    public int getMinNumberOfUppercase() {
        return _minNumberOfUppercase;
    }
    
    public void setMinNumberOfNumeric(int minNumericNumber) {
        this._minNumberOfNumeric = minNumericNumber;
    }

    public int getMinNumberOfNumeric() {
        return _minNumberOfNumeric;
    }
	
	public Date getCreationDate() {
		return _dateCreated;
	}
	
    public int getMinLength() {
        return _minPasswordLength;
    }
    
    public void setMinLength(int passwordLength) {
        this._minPasswordLength = passwordLength;
    }

    public int getMinComplexCharNumber() {
        return _minComplexCharNumber;
    }
    
    public void setMinComplexCharNumber(int complexCharNumber) {
        this._minComplexCharNumber = complexCharNumber;
    }

    public int getMaxRepeatedCharNumber() {
        return _maxRepeatedCharNumber;
    }
    
    public void setMaxRepeatedCharNumber(int repeatedCharNumber) {
        this._maxRepeatedCharNumber = repeatedCharNumber;
    }
    
    public int getMaxConsequentCharNumber() {
        return _maxConsequentCharNumber;
    }
    
    public void setMaxConsequentCharNumber(int consequentlyCharNumber) {
        this._maxConsequentCharNumber = consequentlyCharNumber;
    }    
    
    public void setApplyDelayAfterIncorrectRetries(int delayAfterRetries) {
        this._applyDelayAfterIncorrectRetries = delayAfterRetries;
    }
    
    public int getApplyDelayAfterIncorrectRetries() {
                return _applyDelayAfterIncorrectRetries;
    }
    
    public void setDelayBetweenRetries(int delayBetweenRetries) {
        this._delayBetweenRetriesInSeconds = delayBetweenRetries;
    }
    
    public int getDelayBetweenRetries() {
        return _delayBetweenRetriesInSeconds;
    }
    
}
