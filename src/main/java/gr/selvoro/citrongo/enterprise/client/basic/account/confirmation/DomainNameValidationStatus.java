/*
 * A domain availability result together with a message. The defaults are DomainNameNotAvailable
 * and "", so an instance that was never filled in reads as "taken" rather than "unknown".
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.confirmation;

public class DomainNameValidationStatus {
    private String _errorMessage = "";
    private DomainNameValidationResult _domainNameValidationResult = DomainNameValidationResult.DomainNameNotAvailable;

    public DomainNameValidationResult getStatus() {
        return _domainNameValidationResult;
    }

    public void setStatus(DomainNameValidationResult domainNameValidationResult) {
        this._domainNameValidationResult = domainNameValidationResult;
    }


    public void setErrorMessage(String message) {
        this._errorMessage = message;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }


    public enum DomainNameValidationResult {
        DomainNameNotAvailable,
        DomainNameAvailable,
        /**
         * In this package, only DomainNameValidationWorker sets this, and only when its service
         * call throws.
         */
        CheckFailed
    }
}
