/*
 * Switches the calling application's language when a localization row exists for the requested
 * code. execute validates 'lang', looks it up for the caller's app id, and if found queues
 * changeLanguage on the UI thread. It returns success before the switch actually runs.
 * changeLanguage does nothing when the language is already active; otherwise it may return to a
 * root page, clears cached parsed language data, stores the new language, refreshes the page and
 * shows a confirmation toast.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;
import android.content.ContentValues;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.LanguageParser;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

public class SetLanguageAction extends Action {
    public SetLanguageAction(String action){
        super(action);
    }

    @Override
    protected Response execute(Properties input,String callerID, Properties extras) throws Exception{
        Response response;

        JSONObject options=new JSONObject(input.getProperty("options"));

        final String languageCode =options.optString("lang");
        // A missing key yields an empty string, so a missing or blank code fails with the same
        // message as an unknown one.
        if(languageCode == null || languageCode.trim().equals("")){
            response = composeResponse(false, "Language not found.");
        } else {
            String appid= ActionManager.getApplicationID(callerID);
            // The current scope is captured now, on the calling thread, and compared later with
            // the parser's page id.
            final String pageId = VirtualMachine.getVMExecutionContext().getCurrentScope();
            DBStorage dbc = DBStorage.getInstance();
            String where = dbc.LocalizationTable.checkIfNameExistsForAppID(appid, languageCode);
            ArrayList<ContentValues> result = dbc.select(dbc.LocalizationTable, where, null);
            // Any matching row is enough; its contents are not read.
            if (result.size() > 0) {
                changeLanguage(appid, languageCode, pageId, LanguageParser.getPageId());
                response = composeResponse(true, null);
            } else {
                response = composeResponse(false, "Language not found.");
            }
        }

        return response;
    }
    private void changeLanguage(final String appId, final String languageCode, final String pageScope, final String pageId){
        // The execution context's Context must be an Activity, because the cast is needed to post
        // work to its UI thread.
        Activity act = (Activity) VirtualMachine.getVMExecutionContext().getContext();
        act.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String _languageFileName = GlobalApplicationContext.getLanguage(appId);
                if(!languageCode.equals(_languageFileName)){
                    /** when we go back, we go back to page 0 or page 1 depending if we're in a white-label app
                     * or the generic app
                     */
                    if(!pageId.equals(pageScope) || VirtualMachine.getVMExecutionContext().getCurrentPageStackNumber() != 1){
                        // Navigation back happens when the caller's page is not the parser's page
                        // or the page stack is not at 1. The root index is 0 for white-label
                        // builds and 1 otherwise.
                        if(CompilationConfiguration.isSomeWhiteLabelApplication())
                            VirtualMachine.getVMExecutionContext().returnToPageWithIndex(0);
                        else
                            VirtualMachine.getVMExecutionContext().returnToPageWithIndex(1);
                    }
                    // Cached parsed data is cleared before the new language is stored and the page
                    // is refreshed, so the refresh does not reuse text from the old language.
                    LanguageParser.clearParsedData();
                    GlobalApplicationContext.setAppLanguage(appId, languageCode);
                    VirtualMachine.getVMExecutionContext().refreshPage();
                    Toast.makeText(GlobalApplicationContext.getGlobalApplicationContext(),GlobalApplicationContext.getGlobalApplicationContext().getResources().getString(R.string.language_confirmation_message), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
