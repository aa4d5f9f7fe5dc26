package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.passphrase;

import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityPolicyManager;

/**
 * Policy for when no passphrase is required. Every passphrase, including null, is treated as
 * compliant.
 */
public class NoPassphrasePolicy implements PassphrasePolicy
   {
   private SecurityPolicyManager.PassphrasePolicyActionListener _actionsHandler;
   
   public NoPassphrasePolicy(SecurityPolicyManager.PassphrasePolicyActionListener actionsHandler)
      {
      _actionsHandler = actionsHandler;
      }        
   
   public boolean isPassphraseRequired()
      {
      return false;
      }

   public PassphraseType getPassphraseType()
      {
      // In case that no passcode is required then the type used is "NotSupported"      
      return PassphrasePolicy.PassphraseType.NotSupported;
      }

   public boolean passphraseCompliesWithPolicy(String passphrase)
      {
      // Since no passcode is required any passcode complies with policy
      return true;
      }

   /**
    * The listener receives the value with no check at all, even null. Failed comes back only when
    * no handler was given.
    */
   public PassphraseChangeResult setPassphrase(String newPassphrase)
      {
      // Update the passphrase without any strength check
      return (_actionsHandler != null) 
         ? _actionsHandler.setPassphrase(newPassphrase) 
         : PassphraseChangeResult.Failed;
      }

   public PassphraseChangeResult changePassphrase(String oldPassphrase, String newPassphrase)
      {
      // Not needed since passcode is not required. Return failed if someone tries to call it.         
      return PassphraseChangeResult.Failed;           
      }   
   }
