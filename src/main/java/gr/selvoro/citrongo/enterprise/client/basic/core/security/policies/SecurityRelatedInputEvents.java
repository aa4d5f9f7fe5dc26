/*
 * Callbacks for correct and wrong password or passphrase entry; a wrong passphrase reports whether
 * data will be wiped.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies;

public interface SecurityRelatedInputEvents {

	static public enum WrongPassphaseAction{WillWipeData,NoAction};	
	public void wrongPasswordEntered();
	public void correctPasswordEntered();
	public WrongPassphaseAction wrongPassphraseEntered();
	public void correctPassphraseEntered();
}
