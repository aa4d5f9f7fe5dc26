/*
 * Checks in the background whether the domain string in params[0] is available, using
 * CitronGoServicesProvider.checkCompanyDomainAvailability, and reports back on the UI thread. An
 * exception becomes CheckFailed with the exception text. That is the only status this worker sends
 * to onDomainNameValidationFailed.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.confirmation;

import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;

public class DomainNameValidationWorker extends AsyncTask<String, Void, DomainNameValidationStatus> {
    private DomainNameValidationEventHandler _handler;

    public DomainNameValidationWorker(DomainNameValidationEventHandler handler){
        _handler=handler;
    }

    @Override
    protected DomainNameValidationStatus doInBackground(String... params) {
        DomainNameValidationStatus domainNameValidationStatus = null;
        try {
            // Called with no arguments, this throws, and the result becomes CheckFailed.
            String confirmationData = params[0];

            domainNameValidationStatus = CitronGoServicesProvider.getInstance().checkCompanyDomainAvailability(confirmationData);
        } catch (Exception e) {
            domainNameValidationStatus = new DomainNameValidationStatus();
            domainNameValidationStatus.setStatus(DomainNameValidationStatus.DomainNameValidationResult.CheckFailed);
            domainNameValidationStatus.setErrorMessage(e.getMessage());
        }

        return domainNameValidationStatus;
    }

    @Override
    protected void onPostExecute(DomainNameValidationStatus domainNameValidationStatus) {
        if(this._handler!=null) {
            // DomainNameNotAvailable goes to onDomainNameValidationPerformed, so that handler has
            // to check the status.
            if (domainNameValidationStatus.getStatus() == DomainNameValidationStatus.DomainNameValidationResult.CheckFailed){
                _handler.onDomainNameValidationFailed(domainNameValidationStatus);
            }
            else{
                _handler.onDomainNameValidationPerformed(domainNameValidationStatus);
            }
        }
    }
}
