/*
 * Fetches the IRIS document as JSON on a background thread and hands it to an
 * IrisDownloadEventHandler on the UI thread. doInBackground asks CitronGoServicesProvider for a
 * full or differential document, depending on the UpdateType given at construction, and turns any
 * exception into an empty string. onPostExecute treats a non-empty result as success. In that
 * case, when differential configuration is enabled, it reads the "modapps" and "delapps" strings
 * from the "iris" object, saves both to the "AppData" preferences and then calls
 * onIrisDownloadCompleted. Otherwise it reports ApplicationError.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.iris;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

import org.json.JSONObject;

import timber.log.Timber;

public class IrisDownloadWorker extends AsyncTask<Void, Integer, String> {

    private IrisDownloadEventHandler _handler;
    private UpdateType _updateType;

    // constructor
    public IrisDownloadWorker(IrisDownloadEventHandler handler, UpdateType updateType) {
        super();

        _handler = handler;
        _updateType = updateType;
    }

    @Override
    protected String doInBackground(Void... params) {

        String irisFile = "";
        try {
            // Full maps to false and Differential to true; the provider uses this flag to choose
            // which document to return.
            boolean isDifferentialUpdate = _updateType == UpdateType.Differential;

            irisFile = CitronGoServicesProvider.getInstance().retrieveIRISFile(CitronGoServicesProvider.ResponseFormat.JSON, isDifferentialUpdate);
        } catch (Exception e) {
            // if any exceptions occur, just return an empty string ...
            e.printStackTrace();
            // The empty string is the failure signal that onPostExecute checks through its length
            // test.
            irisFile = "";
        }

        return irisFile;
    }

    @Override
    protected void onPostExecute(String result) {
        // A null reply from the provider and the empty string set on failure both end up in the
        // error branch.
        if (result != null && result.length() > 0) {
            String modifiedApplicationIdentifiersString = null;
            String deletedApplicationIdentifiersString = null;

            if (CompilationConfiguration.isDifferentialConfigurationSupported()) {
                try {
                    // Parse failures here, such as a missing "iris" object, are only logged. The
                    // download still counts as successful, and both strings stay null.
                    JSONObject jsonObject = new JSONObject(result);

                    JSONObject irisPage = jsonObject.getJSONObject("iris");

                    if (irisPage.has("modapps")) {
                        modifiedApplicationIdentifiersString = irisPage.getString("modapps");
                    }

                    if (irisPage.has("delapps")) {
                        deletedApplicationIdentifiersString = irisPage.getString("delapps");
                    }
                } catch (Exception ex) {
                    Timber.d("Cannot retrieve modapps/delapps string:" + ex.getMessage());
                }
            }

            // store the modified/deleted applications strings in the preferences
            SharedPreferences uiHandlerPrefs = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),
                    "AppData", Context.MODE_PRIVATE);
            SharedPreferences.Editor uiHandlerPrefsEditor = uiHandlerPrefs.edit();
            // Both keys are written on every successful download. Values from an earlier
            // differential update are replaced by null when this reply lacks them or when
            // differential configuration is off.
            uiHandlerPrefsEditor.putString("differentialupdatemodapps", modifiedApplicationIdentifiersString);
            uiHandlerPrefsEditor.putString("differentialupdatedellapps", deletedApplicationIdentifiersString);
            // commit writes synchronously, so the values are stored before the handler is called
            // on the next line.
            uiHandlerPrefsEditor.commit();

            _handler.onIrisDownloadCompleted(result);
        } else {
            _handler.onIrisDownloadError(IrisDownloadEventHandler.IrisDownloadError.ApplicationError);
        }
    }

    /**
     * Update type enumeration.
     */
    public enum  UpdateType
    {
        Full,
        Differential
    }
}
