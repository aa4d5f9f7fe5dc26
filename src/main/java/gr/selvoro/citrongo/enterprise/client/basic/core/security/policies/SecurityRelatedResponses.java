/*
 * Queries for passphrase retries left before a wipe, readable policy explanations, and whether,
 * and for how many seconds, to delay the next password or passphrase entry.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies;

public interface SecurityRelatedResponses {
	int getNumberOfPassphraseRetriesRemainingBeforeDataWipe();
	public String gePassphrasePolicyExplanation();
	public String getPasswordPolicyExplanation();
	
	
	boolean shouldApplyDelayBeforeNextPasswordEntry();
	int delayInSecondsBeforePasswordReEntry();
	boolean shouldApplyDelayBeforeNextPassphraseEntry();
	int delayInSecondsBeforePassphraseReEntry();
	
	
	
}
