/*
 * Validates a candidate passphrase against the rules in a PassphrasePolicyDetails and, when it
 * passes and a listener is set, hands it to that listener to store. passphraseCompliesWithPolicy
 * and setPassphrase both go through the private check. That check tests length, the numbers-only
 * flag and the numeric, uppercase and special-character minimums in one short-circuit chain, then
 * applies the repeat and ascending-run limits using two static counters. changePassphrase is
 * unsupported.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.passphrase;

import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityPolicyManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.Locale;

public class ComplexPassphrasePolicy implements PassphrasePolicy
   {
   /**
    * When null, setPassphrase returns Failed for every input.
    */
   private SecurityPolicyManager.PassphrasePolicyActionListener _actionsHandler;
   /**
    * When null, no passphrase complies.
    */
   private PassphrasePolicyDetails _passphrasePolicyDetails;
         
   public ComplexPassphrasePolicy(SecurityPolicyManager.PassphrasePolicyActionListener actionsHandler, PassphrasePolicyDetails passphrasePolicyDetails)
      {
      _actionsHandler = actionsHandler;
      _passphrasePolicyDetails = passphrasePolicyDetails;
      }        
   
   public boolean isPassphraseRequired()
      {
      return true;
      }

   public PassphraseType getPassphraseType()
      {
      // Complex passphrase
      return PassphrasePolicy.PassphraseType.Complex;
      }

  
   public boolean passphraseCompliesWithPolicy(String passphrase)
      {
      return passphraseCompliesToPolicy(passphrase);
      }

   /**
    * A rule failure yields Failed, not NotStrongEnough; otherwise the listener's result is
    * returned as is.
    */
   public PassphraseChangeResult setPassphrase(String newPassphrase)
      {
      // Update the passphrase if the new passphrase is strong enough      
      return passphraseCompliesWithPolicy(newPassphrase) && (_actionsHandler != null) 
         ? _actionsHandler.setPassphrase(newPassphrase) 
         : PassphraseChangeResult.Failed;                        
      }

   /**
    * Ignores both arguments and always returns Failed.
    */
   public PassphraseChangeResult changePassphrase(String oldPassphrase, String newPassphrase)
      {
      return PassphraseChangeResult.Failed;           
      }
   
   private boolean passphraseCompliesToPolicy(String passphrase)
      {
      // The && chain stops at the first false term, so the null tests shield every later call.
      // Minimums left at -1 always pass, since counts are never negative: a min length of -1
      // accepts even an empty string.
      boolean compliant = false;
            
      // Check if the passphrase conforms to the policy
      if( passphrase != null
         && _passphrasePolicyDetails != null
         && passphrase.length() >= _passphrasePolicyDetails.getMinLength()
         && !( _passphrasePolicyDetails.isNumbersOnly() && !StringUtils.isNumeric(passphrase) )
         && StringUtils.countNumericCharacters(passphrase) >= _passphrasePolicyDetails.getMinNumberOfNumeric()                                                               
         && countUppercaseChars(passphrase) >= _passphrasePolicyDetails.getMinNumberOfUppercase()
         && StringUtils.countSpecialCharacters(passphrase) >= _passphrasePolicyDetails.getMinComplexCharNumber())
         {
          
         // Check if there are more allowed same continuous repeated chars than the specified policy option   
         int maxAllowedRepeatedChars = _passphrasePolicyDetails.getMaxRepeatedCharNumber();
         // Only -1 turns this off; 0 rejects any two equal neighbors. With a limit of 2, "aaab"
         // counts 2 and passes, while "aaaab" counts 3 and fails.
         if( maxAllowedRepeatedChars != -1 )
            {
            // Both run counters get the result of StringUtils.lowerCase under the default locale,
            // not the raw passphrase.
            String lowerCasePassphrase = StringUtils.lowerCase(passphrase, Locale.getDefault());
             
            if( countRepeatedChars(lowerCasePassphrase) > maxAllowedRepeatedChars )
               {
               return compliant;
               }
            }
         
         // Check if there are more allowed consecutive chars than the specified policy option   
         int maxAllowedConsecutiveChars = _passphrasePolicyDetails.getMaxConsequentCharNumber();
         // With a limit of 2, "abcx" counts 2 and passes, while "abcd" counts 3 and fails;
         // descending runs like "dcba" count 0.
         if( maxAllowedConsecutiveChars != -1 )
            {
            String lowerCasePassphrase = StringUtils.lowerCase(passphrase, Locale.getDefault());
             
            if( countConsecutiveChars(lowerCasePassphrase) > maxAllowedConsecutiveChars )
               {
               return compliant;
               }
            }         
                        
         // Reached only after every enabled test passed.
         compliant = true;
         }
      
      return compliant;
      }
   
   /**
    * Character.isUpperCase follows Unicode, so uppercase letters beyond A-Z also count.
    */
   private static int countUppercaseChars(String passphrase)
      {
      int numberOfUppercaseChars = 0;
      
      for( int i = 0; i < passphrase.length(); i++ )
         {
         if( Character.isUpperCase(passphrase.charAt(i)) )
            {
            numberOfUppercaseChars++;
            }
         }
      
      return numberOfUppercaseChars;
      }

   /**
    * Returns the longest ascending run minus one, where each char must be its predecessor's code
    * plus one; for "xabc" the counter goes 0, 1, 2 and the result is 2. Null, empty and one-char
    * input give 0.
    */
   private static int countConsecutiveChars(String passphrase)
      {
      int maxNumberofConsecutiveChars = 0;
      
      int counterOfConsecutiveChar = 0;
      
      // start from the second char
      int position = 1;
      if( passphrase != null && passphrase.length() > 1 )
         {
         while( position < passphrase.length() )
            {    
            // check consecutives chars  
            if( passphrase.charAt(position) == passphrase.charAt(position-1) + 1 )
               {
               ++counterOfConsecutiveChar;    
               }
            else
               {
               // A break resets the counter, so separate runs never add up.
               counterOfConsecutiveChar = 0;
               }
            
            // get max number of continuous consecutive chars
            maxNumberofConsecutiveChars = Math.max(counterOfConsecutiveChar, maxNumberofConsecutiveChars);
            
            ++position;
            }         
         }
      else if( passphrase != null )
         {
         // A single character has no consecutive chars
         maxNumberofConsecutiveChars = 0;
         }
      
      return maxNumberofConsecutiveChars;
      }

   /**
    * Same scan as countConsecutiveChars but testing equality: "bbba" gives 2, the extra copies in
    * the longest run.
    */
   private static int countRepeatedChars(String passphrase)
      {
      int maxNumberofRepeatedChars = 0;
      
      int counterOfSameChar = 0;
      
      // start from the second char
      int position = 1;
      if( passphrase != null && passphrase.length() > 1 )
         {
         while( position < passphrase.length() )
            {    
            // check repeated chars  
            if( passphrase.charAt(position) == passphrase.charAt(position-1) )
               {
               ++counterOfSameChar;    
               }
            else
               {
               counterOfSameChar = 0;
               }
            
            // get max number of same continuous repeated char
            maxNumberofRepeatedChars = Math.max(counterOfSameChar, maxNumberofRepeatedChars);
            
            ++position;
            }         
         }
      else if( passphrase != null )
         {
         // A single character has no repeated chars
         maxNumberofRepeatedChars = 0;
         }
      
      return maxNumberofRepeatedChars;
      }
   }
