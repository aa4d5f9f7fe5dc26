/*
 * DomainNameValidationWorker calls Failed only for CheckFailed and Performed for everything else,
 * including DomainNameNotAvailable.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.confirmation;

public interface DomainNameValidationEventHandler {
    void onDomainNameValidationPerformed(DomainNameValidationStatus domainNameValidationStatus);
    void onDomainNameValidationFailed(DomainNameValidationStatus domainNameValidationStatus);
}
