/*
 * Contract shared by the passphrase policies: each reports whether a passphrase is needed and its
 * type, validates a candidate, and stores or changes it, returning a PassphraseChangeResult.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.passphrase;

public interface PassphrasePolicy
   {
   public boolean isPassphraseRequired();
   
   public PassphraseType getPassphraseType();
   
   public PassphraseChangeResult changePassphrase(String oldPassphrase, String newPassphrase);   
   
   public PassphraseChangeResult setPassphrase(String newPassphrase);
   
   public boolean passphraseCompliesWithPolicy(String newpassphrase);
   
   public static enum PassphraseType
      {
      /**
       * Reported by NoPassphrasePolicy, which requires no passphrase.
       */
      NotSupported,      
      Simple,
      Complex      
      }

   public static enum PassphraseChangeResult
      {
      Failed,
      Successful,
      NotStrongEnough,
      ChangedTooEarly      
      }   
   }
