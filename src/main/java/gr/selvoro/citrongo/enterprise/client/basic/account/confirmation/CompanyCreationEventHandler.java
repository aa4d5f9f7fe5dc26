/*
 * Both workers in this package call NotPerformed only for the status CreationNotPerformed and call
 * Performed for every other result.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.confirmation;

public interface CompanyCreationEventHandler {
    void onCompanyCreationPerformed(CompanyCreationStatus checkCompanyCreationStatus);
    void onCompanyCreationNotPerformed(CompanyCreationStatus checkCompanyCreationStatus);
}
