/*
 * Accepts a passphrase only if it is non-null, at least the configured minimum length and accepted
 * by StringUtils.isNumeric, then hands it to the listener to store. All other
 * PassphrasePolicyDetails rules are ignored.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.passphrase;

import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityPolicyManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

public class SimplePassphrasePolicy implements PassphrasePolicy
   {
   private SecurityPolicyManager.PassphrasePolicyActionListener _actionsHandler;
   private PassphrasePolicyDetails _passphrasePolicyDetails;
         
   public SimplePassphrasePolicy(SecurityPolicyManager.PassphrasePolicyActionListener actionsHandler, PassphrasePolicyDetails passphrasePolicyDetails)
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
      // Simple passphrase
      return PassphrasePolicy.PassphraseType.Simple;
      }

  
   public boolean passphraseCompliesWithPolicy(String passphrase)
      {
      return passphraseCompliesToPolicy(passphrase);
      }

   /**
    * A policy failure and a missing listener both return Failed, never NotStrongEnough.
    */
   public PassphraseChangeResult setPassphrase(String newPassphrase)
      {
      // Update the passphrase if the new passphrase is strong enough      
      return passphraseCompliesWithPolicy(newPassphrase) && ( _actionsHandler != null ) 
         ? _actionsHandler.setPassphrase(newPassphrase) 
         : PassphraseChangeResult.Failed;                        
      }

   /**
    * Both arguments are ignored and Failed is returned.
    */
   public PassphraseChangeResult changePassphrase(String oldPassphrase, String newPassphrase)
      {
      return PassphraseChangeResult.Failed;           
      }
   
   /**
    * Unlike the complex policy, no count or run limits apply, and isNumeric must accept the input
    * even when isNumbersOnly is false.
    */
   private boolean passphraseCompliesToPolicy(String passphrase)
      {
      // Check if the passphrase conforms to the policy
      return ( passphrase != null
         && _passphrasePolicyDetails != null
         && passphrase.length() >= _passphrasePolicyDetails.getMinLength()
         && StringUtils.isNumeric(passphrase) ); 
      }
   }
