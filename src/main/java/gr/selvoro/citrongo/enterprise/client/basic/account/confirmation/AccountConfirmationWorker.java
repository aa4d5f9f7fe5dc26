/*
 * Runs account confirmation off the UI thread. doInBackground reads the username and password from
 * the first map and passes the second map unchanged to CitronGoServicesProvider.confirmAccount.
 * Any exception becomes a status with ConfirmationNotPerformed and the exception's message.
 * onPostExecute sends only ConfirmationSuccesful to onAccountConfirmationCompleted; every other
 * result goes to onConfirmationError.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.confirmation;

import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;

import java.util.HashMap;

public class AccountConfirmationWorker extends AsyncTask<HashMap<String, String>, Void, AccountConfirmationStatus> {
    private AccountConfirmationEventHandler mHandler;

    public AccountConfirmationWorker(AccountConfirmationEventHandler handler) {
        mHandler = handler;
    }

    @Override
    protected AccountConfirmationStatus doInBackground(HashMap<String, String>... params) {
        AccountConfirmationStatus accountConfirmationStatus = null;
        try {
            // Two maps are required. If only one is passed, params[1] throws
            // ArrayIndexOutOfBoundsException, and the catch below turns that into a
            // ConfirmationNotPerformed status.
            HashMap<String, String> confirmationData = params[0];
            HashMap<String, String> additionalData = params[1];

            String username = confirmationData.get("username");
            String password = confirmationData.get("password");

            accountConfirmationStatus = CitronGoServicesProvider.getInstance().confirmAccount(username, password, additionalData);
        } catch (Exception e) {
            accountConfirmationStatus = new AccountConfirmationStatus();
            accountConfirmationStatus.setStatus(AccountConfirmationStatus.ConfirmationResult.ConfirmationNotPerformed);
            accountConfirmationStatus.setErrorMessage(e.getMessage());
        }

        return accountConfirmationStatus;
    }

    @Override
    protected void onPostExecute(AccountConfirmationStatus accountConfirmationStatus) {
        AccountConfirmationStatus.ConfirmationResult confirmationResult = accountConfirmationStatus.getStatus();

        // Results such as ClientCertificatesRequired, WipeDevice and WrongOrExpiredPassword all
        // arrive at onConfirmationError, so that handler has to look at the status itself.
        if (confirmationResult != AccountConfirmationStatus.ConfirmationResult.ConfirmationSuccesful) {
            mHandler.onConfirmationError(accountConfirmationStatus);
        } else {
            mHandler.onAccountConfirmationCompleted(accountConfirmationStatus);
        }
    }
}
