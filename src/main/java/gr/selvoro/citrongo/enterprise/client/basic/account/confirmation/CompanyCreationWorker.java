/*
 * Creates a company in the background. First it writes the registration server name and a device
 * identifier into SessionData, then it runs server capability discovery. Only a
 * DiscoverySuccesfull result leads on to ServerCapabilities.parse and then createCompany with the
 * first map. A failed or null discovery, or any exception, produces CreationFailed. onPostExecute
 * routes the result the same way CheckCompanyCreationWorker does.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.confirmation;

import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.account.configuration.ServerCapabilitiesDiscoveryStatus;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ServerCapabilities;

import java.util.HashMap;

import timber.log.Timber;

public class CompanyCreationWorker extends AsyncTask<HashMap<String, String>, Void, CompanyCreationStatus> {
    private CompanyCreationEventHandler mHandler;

    public CompanyCreationWorker(CompanyCreationEventHandler handler) {
        mHandler = handler;
    }

    @Override
    protected CompanyCreationStatus doInBackground(HashMap<String, String>... params) {
        CompanyCreationStatus checkCompanyCreationStatus = null;
        try {

            //Fixed cloud server Url will be passed as the domain name
            SessionData.getInstance().setRegistrationServerName(CompilationConfiguration.getCloudServerDemoUrl());
            // The identifier is the app_version_id string followed directly by the Android ID with
            // no separator; for example, "A" and "B" give "AB". Both session values are written
            // before discovery and creation run.
            SessionData.getInstance().setDeviceUniqueIdentifier(String.format("%s%s", GlobalApplicationContext.getGlobalApplicationContext().getResources().getString(R.string.app_version_id), DeviceProperties.getAndroidId()));

            ServerCapabilitiesDiscoveryStatus serverCapabilitiesDiscoveryStatus = CitronGoServicesProvider.getInstance().discoverServerCapabilites();
            // A null discovery status is handled the same as a failed one, and the null check
            // keeps getStatus from being called on null.
            if (serverCapabilitiesDiscoveryStatus != null && serverCapabilitiesDiscoveryStatus.getStatus() == ServerCapabilitiesDiscoveryStatus.DiscoveryResult.DiscoverySuccesfull) {
                // The capabilities are parsed before createCompany is called, so that order must
                // be kept.
                ServerCapabilities.parse(serverCapabilitiesDiscoveryStatus.getCapabilities());

                HashMap<String, String> companyCreationData = params[0];
                checkCompanyCreationStatus = CitronGoServicesProvider.getInstance().createCompany(companyCreationData);
            } else {
                Timber.d("Discovery failure");
                checkCompanyCreationStatus = new CompanyCreationStatus();
                checkCompanyCreationStatus.setStatus(CompanyCreationStatus.CompanyCreationResult.CreationFailed);
                // If there is no discovery status, the message stays at its default of "".
                if (serverCapabilitiesDiscoveryStatus != null) {
                    checkCompanyCreationStatus.setMessage(serverCapabilitiesDiscoveryStatus.getErrorMessage());
                }
            }


        } catch (Exception e) {
            // Exceptions from any step land here, including the session setup, discovery, and a
            // missing params[0].
            Timber.d("Creation failure");
            checkCompanyCreationStatus = new CompanyCreationStatus();
            checkCompanyCreationStatus.setStatus(CompanyCreationStatus.CompanyCreationResult.CreationFailed);
            checkCompanyCreationStatus.setMessage(e.getMessage());
        }

        return checkCompanyCreationStatus;
    }

    @Override
    protected void onPostExecute(CompanyCreationStatus checkCompanyCreationStatus) {
        // A null handler discards the result.
        if (mHandler != null) {
            if (checkCompanyCreationStatus.getStatus() == CompanyCreationStatus.CompanyCreationResult.CreationNotPerformed) {
                mHandler.onCompanyCreationNotPerformed(checkCompanyCreationStatus);
            } else {
                mHandler.onCompanyCreationPerformed(checkCompanyCreationStatus);
            }
        }
    }
}
