/*
 * Mutable holder of passcode settings, with a getter and setter per field and no validation or
 * cross-field logic. Its names differ from PassphrasePolicyDetails: MinSpecial corresponds to
 * MinComplexCharNumber, MaxConseq to MaxConsequentCharNumber and Expires to ExpirationInDays. It
 * also carries lock, wipe and inactivity settings that PassphrasePolicyDetails has no field for.
 * Nothing here converts one class into the other.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.passphrase;

public class PassphrasePolicyData
   {
   /**
    * Every int limit below defaults to -1, an unset marker matching the defaults in
    * PassphrasePolicyDetails. Setters accept any value, including other negatives, without a
    * check.
    */
   private int _passcodeMinLength = -1; 
   /**
    * Defaults to false, so a fresh instance imposes no numbers-only rule; its getter uses the get
    * prefix rather than is, unlike isNumbersOnly in PassphrasePolicyDetails.
    */
   private boolean _passcodeNumbersOnly = false; 
   private int _passcodeMinSpecial = -1;
   private int _passcodeMinNumbers = -1;
   private int _passcodeMinUppercase = -1;
   private int _passcodeMaxRepeat = -1; 
   private int _passcodeMaxConseq = -1;
   /**
    * Lock and wipe thresholds each pair with a message string. The class does not relate the two
    * counts, so a wipe count below the lock count is stored as given.
    */
   private int _passcodeLockAttempts = -1; 
   /**
    * Starts empty, not null, but the setter stores whatever it receives, so a null passed in comes
    * back from the getter; the wipe message behaves the same way.
    */
   private String _passcodeLockMessage = "";
   private int _passcodeWipeAttempts = -1; 
   private String _passcodeWipeMessage = "";
   private int _passcodeIdleMinutes = -1; 
   private int _passcodeExpires = -1;
   private int _passcodeChangesPerDay = -1;
   private int _passcodeInactiveDays = -1;
   private int _applyDelayAfterIncorrectRetries = -1;
   /**
    * The only int field defaulting to 0 rather than -1, while the matching field in
    * PassphrasePolicyDetails defaults to -1. Code copying between the two must not rely on equal
    * defaults.
    */
   private int _delayBetweenRetriesInSeconds = 0;

   public void setPasscodeMinLength( int passcodeMinLength )
      {
      _passcodeMinLength = passcodeMinLength;
      }

   public int getPasscodeMinLength()
      {
      return _passcodeMinLength;
      }

   public void setPasscodeNumbersOnly( boolean passcodeNumbersOnly )
      {
      _passcodeNumbersOnly = passcodeNumbersOnly;
      }

   public boolean getPasscodeNumbersOnly()
      {
      return _passcodeNumbersOnly;
      }

   public void setPasscodeMinSpecial( int passcodeMinSpecial )
      {
      _passcodeMinSpecial = passcodeMinSpecial;
      }

   public int getPasscodeMinSpecial()
      {
      return _passcodeMinSpecial;
      }

   public void setPasscodeMinNumbers( int passcodeMinNumbers )
      {
      _passcodeMinNumbers = passcodeMinNumbers;
      }

   public int getPasscodeMinNumbers()
      {
      return _passcodeMinNumbers;
      }

   public void setPasscodeMinUppercase( int passcodeMinUppercase )
      {
      _passcodeMinUppercase = passcodeMinUppercase;
      }

   public int getPasscodeMinUppercase()
      {
      return _passcodeMinUppercase;
      }

   public void setPasscodeMaxRepeat( int passcodeMaxRepeat )
      {
      _passcodeMaxRepeat = passcodeMaxRepeat;
      }

   public int getPasscodeMaxRepeat()
      {
      return _passcodeMaxRepeat;
      }

   public void setPasscodeMaxConseq( int passcodeMaxConseq )
      {
      _passcodeMaxConseq = passcodeMaxConseq;
      }

   public int getPasscodeMaxConseq()
      {
      return _passcodeMaxConseq;
      }

   public void setPasscodeLockAttempts( int passcodeLockAttempts )
      {
      _passcodeLockAttempts = passcodeLockAttempts;
      }

   public int getPasscodeLockAttempts()
      {
      return _passcodeLockAttempts;
      }

   public void setPasscodeLockMessage( String passcodeLockMessage )
      {
      _passcodeLockMessage = passcodeLockMessage;
      }

   public String getPasscodeLockMessage()
      {
      return _passcodeLockMessage;
      }

   public void setPasscodeWipeAttempts( int passcodeWipeAttempts )
      {
      _passcodeWipeAttempts = passcodeWipeAttempts;
      }

   public int getPasscodeWipeAttempts()
      {
      return _passcodeWipeAttempts;
      }

   public void setPasscodeWipeMessage( String passcodeWipeMessage )
      {
      _passcodeWipeMessage = passcodeWipeMessage;
      }

   public String getPasscodeWipeMessage()
      {
      return _passcodeWipeMessage;
      }

   public void setPasscodeIdleMinutes( int passcodeIdleMinutes )
      {
      _passcodeIdleMinutes = passcodeIdleMinutes;
      }

   public int getPasscodeIdleMinutes()
      {
      return _passcodeIdleMinutes;
      }

   public void setPasscodeExpires( int passcodeExpires )
      {
      _passcodeExpires = passcodeExpires;
      }

   public int getPasscodeExpires()
      {
      return _passcodeExpires;
      }

   public void setPasscodeChangesPerDay( int passcodeChangesPerDay )
      {
      _passcodeChangesPerDay = passcodeChangesPerDay;
      }

   public int getPasscodeChangesPerDay()
      {
      return _passcodeChangesPerDay;
      }

   public void setPasscodeInactiveDays( int passcodeInactiveDays )
      {
      _passcodeInactiveDays = passcodeInactiveDays;
      }

   public int getPasscodeInactiveDays()
      {
      return _passcodeInactiveDays;
      }

   public void setPasscodeApplyDelayAfterIncorrectRetries( int delayAfterRetries )
      {
      _applyDelayAfterIncorrectRetries = delayAfterRetries;      
      }

   public int getPasscodeApplyDelayAfterIncorrectRetries()
      {
      return _applyDelayAfterIncorrectRetries;
      }
         
   /**
    * Stored as given into the field named for seconds; no unit conversion is done.
    */
   public void setPasscodeDelayBetweenRetries( int delayBetweenRetries )
      {
      _delayBetweenRetriesInSeconds = delayBetweenRetries;
      }

   public int getPasscodeDelayBetweenRetries()
      {
      return _delayBetweenRetriesInSeconds;
      }
   }
