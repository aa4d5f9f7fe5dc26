/*
 * Checks the state of a company creation in the background. It passes the first map to
 * CitronGoServicesProvider.checkCompanyCreationStatus and delivers the result to a
 * CompanyCreationEventHandler on the UI thread. An exception becomes a CreationFailed status that
 * carries the exception text.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.confirmation;

import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;

import java.util.HashMap;

public class CheckCompanyCreationWorker extends AsyncTask<HashMap<String, String>, Void, CompanyCreationStatus> {
    private CompanyCreationEventHandler _handler;

    public CheckCompanyCreationWorker(CompanyCreationEventHandler handler) {
        _handler = handler;
    }

    @Override
    protected CompanyCreationStatus doInBackground(HashMap<String, String>... params) {
        CompanyCreationStatus checkCompanyCreationStatus = null;
        try {
            HashMap<String, String> confirmationData = params[0];

            checkCompanyCreationStatus = CitronGoServicesProvider.getInstance().checkCompanyCreationStatus(confirmationData);
        } catch (Exception e) {
            checkCompanyCreationStatus = new CompanyCreationStatus();
            checkCompanyCreationStatus.setStatus(CompanyCreationStatus.CompanyCreationResult.CreationFailed);
            checkCompanyCreationStatus.setMessage(e.getMessage());
        }

        return checkCompanyCreationStatus;
    }

    @Override
    protected void onPostExecute(CompanyCreationStatus checkCompanyCreationStatus) {
        // A null handler is allowed; in that case the result is discarded.
        if (this._handler != null) {
            // Only CreationNotPerformed goes to onCompanyCreationNotPerformed. Failed, in-progress
            // and completed results all reach onCompanyCreationPerformed, which then has to use
            // isProcessing, isCreationCompleted or isCreationFailed.
            if (checkCompanyCreationStatus.getStatus() == CompanyCreationStatus.CompanyCreationResult.CreationNotPerformed) {
                _handler.onCompanyCreationNotPerformed(checkCompanyCreationStatus);
            } else {
                _handler.onCompanyCreationPerformed(checkCompanyCreationStatus);
            }
        }
    }
}
