/*
 * Mutable set of passphrase rules that ComplexPassphrasePolicy and SimplePassphrasePolicy read
 * through its getters; setters store values unchecked. Int rules default to -1, which lets any
 * passphrase pass the policies' >= count tests and disables the run-length checks.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.passphrase;

import java.util.Date;

public class PassphrasePolicyDetails
   {
   /**
    * Set once at construction to the current time and has no setter, so getPassphraseCreationDate
    * reports when this object was built. It returns the same mutable Date instance on every call.
    */
   private Date _dateCreated = new Date();
   /**
    * When true, ComplexPassphrasePolicy rejects any passphrase that StringUtils.isNumeric does not
    * accept; SimplePassphrasePolicy ignores this flag and always applies isNumeric.
    */
   private boolean _numbersOnly = false;
   private int _minPasscodeLength = -1;
   /**
    * Compared by ComplexPassphrasePolicy against StringUtils.countSpecialCharacters.
    */
   private int _minComplexCharNum = -1;
   /**
    * Read by ComplexPassphrasePolicy as the number of extra copies allowed in a run: 1 permits
    * "aa" but not "aaa", and -1 disables the check.
    */
   private int _maxRepeatedCharNum = -1;
   /**
    * Counted the same way for ascending neighbors: 1 permits "ab" but rejects "abc".
    */
   private int _maxConsequentCharNum = -1;
   private int _passcodeExpirationInDays = -1;
   private int _minNumberOfUppercase = -1;
   private int _minNumberOfNumeric = -1;
   private int _applyDelayAfterIncorrectRetries = -1;
   /**
    * Defaults to -1 here but to 0 in PassphrasePolicyData.
    */
   private int _delayBetweenRetriesInSeconds = -1;
   private int _idleTimeoutInMinutes = -1;
   private int _maxAllowedChangesPerDay = -1;
   
   public PassphrasePolicyDetails()
      {
      }

   public void setIdleTimeoutInMinutes( int minutes )
      {
      _idleTimeoutInMinutes = minutes;
      }
   
   public int getIdleTimeoutInMinutes()
      {
      return _idleTimeoutInMinutes;
      }
   
   public void setNumbersOnly( boolean numbersOnly )
      {
      _numbersOnly = numbersOnly;
      }
   
   public boolean isNumbersOnly()
      {
      return _numbersOnly;
      }
   
   public void setMinNumberOfNumeric( int minNumericNumber )
      {
      _minNumberOfNumeric = minNumericNumber;
      }

   public int getMinNumberOfNumeric()
      {
      return _minNumberOfNumeric;
      }

   public void setMinNumberOfUppercase( int uppecaseNumber )
      {
      _minNumberOfUppercase = uppecaseNumber;
      }

   public int getMinNumberOfUppercase()
      {
      return _minNumberOfUppercase;
      }

   public Date getPassphraseCreationDate()
      {
      return _dateCreated;
      }
   
   public int getMinLength()
      {
      return _minPasscodeLength;
      }
   
   public void setMinLength( int passcodelength )
      {
      _minPasscodeLength = passcodelength;
      }

   public int getMinComplexCharNumber()
      {
      return _minComplexCharNum;
      }

   public void setMinComplexCharNumber( int complexcharnumber )
      {
      _minComplexCharNum = complexcharnumber;
      }

   public int getMaxRepeatedCharNumber()
      {
      return _maxRepeatedCharNum;
      }

   public void setMaxRepeatedCharNumber( int repeatedCharNum )
      {
      _maxRepeatedCharNum = repeatedCharNum;
      }

   public int getMaxConsequentCharNumber()
      {
      return _maxConsequentCharNum;
      }

   public void setMaxConsequentCharNumber( int consequentCharNumber )
      {
      _maxConsequentCharNum = consequentCharNumber;
      }

   public int getExpirationInDays()
      {
      return _passcodeExpirationInDays;
      }

   public void setExpirationInDays( int passcodeExpirationInDays )
      {
      _passcodeExpirationInDays = passcodeExpirationInDays;
      }

   public void setApplyDelayAfterIncorrectRetries( int delayAfterRetries )
      {
      _applyDelayAfterIncorrectRetries = delayAfterRetries;      
      }

   public int getApplyDelayAfterIncorrectRetries()
      {
      return _applyDelayAfterIncorrectRetries;
      }
         
   public void setDelayBetweenRetries( int delayBetweenRetries )
      {
      _delayBetweenRetriesInSeconds = delayBetweenRetries;
      }

   public int getDelayBetweenRetries()
      {
      return _delayBetweenRetriesInSeconds;
      }
   
   public void setMaxAllowedChangesPerDay( int passcodeChangesPerDay )
      {
      _maxAllowedChangesPerDay = passcodeChangesPerDay;
      }

   public int getMaxAllowedChangesPerDay()
      {
      return _maxAllowedChangesPerDay;
      }
   }
