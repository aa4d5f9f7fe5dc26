/*
 * Parses JSON responses shaped as a "root" object with "hdrs" and "data" members, acts on the
 * header fields, then hands back the data part. parseWebServiceResponse and
 * parseRetrieveRemoteFileResponse walk the headers in largely the same order: security policy
 * first, then user status and the rooted-device flag, then session, notification, update and
 * contacts settings. A blocking user status stops the walk before any later header is read. Header
 * effects go out through singletons (SessionData, BadgeManager, BackgroundUpdater), shared
 * preferences, broadcasts and the VM's UI-thread handler. fillDataBunch turns a parsed status into
 * a DataBunch, which parseRetrieveRemoteFileResponse hands to a DataMapper when the bunch names a
 * storage and a mapping.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.dataprocessors;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ChangePassword;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.PostDataFakeProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.datafetchers.RemoteDataFetchStatus;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.extractors.DataExtractor;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.roottools.RootHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.NotificationSoundService;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.ContactsHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.WipeDataHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.badges.BadgeCounter;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.badges.BadgeManager;
import gr.selvoro.citrongo.enterprise.client.basic.updaters.BackgroundUpdater;
import gr.selvoro.citrongo.enterprise.client.basic.updaters.UpdateNotifier;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

/**
 * Every member is static and the only fields are constants, so the class keeps no state of its own
 * between calls; all lasting effects land in the singletons, preferences and handlers it calls.
 */
public class GenericDataProcessor {

    /**
     * The two Appzone keys belong to a differently shaped response and are read only by
     * getDataElementAppzone.
     */
    private static final String APPZONE_APP_ARRAY = "ApplicationRec";
    private static final String APPZONE_ROOT = "ArrayOfApplicationRec";
    private static final String WS_RESPONSE_ROOT = "root";
    private static final String WS_HEADERS = "hdrs";
    private static final String WS_DATA = "data";
    private static final String WS_USER_STATUS = "status";
    private static final String WS_CERT = "cert";
    private static final String WS_USER_SMO = "smo";
    private static final String WS_CLIENT = "client";
    private static final String WS_CLIENT_URL = "url";
    private static final String WS_CLIENT_IMP = "imp";
    private static final String WS_IRIS = "iris";
    private static final String WS_IRIS_URL = "url";
    private static final String WS_IRIS_IMP = "imp";
    /**
     * BadgeManager receives the whole headers object when this key is present, not just the value
     * under it.
     */
    public static final String WS_BADGES = "bdgs"; 
    private static final String WS_POLICY = "plcs";
    private static final String WS_USER_FT = "ft";
    private static final String WS_PWD_EXP = "pwdexp";
    private static final String WS_COPYPASTE_LOCK = "cpl";	
    private static final String WS_EC = "EC";
    private static final String WS_IC = "iC";
    private static final String WS_JBA = "jbA";

    /**
     * A value of 0, 1 or 2 raises the notification, and so does any negative value other than -1;
     * 3 and above do not.
     */
    private static final int DAYS_IN_ADVANCE_FOR_PASSWORD_EXPIRATION_NOTIFICATION = 3;

	/**
	 * Always returns a status object. It is FetchNotPerformed when the user status or the root
	 * check says stop, FetchFailed when any exception escapes, and FetchSuccesful otherwise.
	 * Header effects applied before an exception are not rolled back, so a malformed later header
	 * can still leave an earlier policy or preference in place.
	 */
	public static RemoteDataFetchStatus parseWebServiceResponse(String webServiceResponse)
    {
        RemoteDataFetchStatus fetchStatus = new RemoteDataFetchStatus();
        try {
            JSONObject serviceResponse = new JSONObject(webServiceResponse);

            // getJSONObject throws when "root" is missing or is not an object, which ends in
            // FetchFailed.
            JSONObject serviceResponseRoot = serviceResponse.getJSONObject(WS_RESPONSE_ROOT);
		
            // Get the security policy and try and apply it
            if (serviceResponseRoot.has(WS_HEADERS) && !serviceResponseRoot.isNull(WS_HEADERS)) {
                JSONObject headers = serviceResponseRoot.getJSONObject(WS_HEADERS);
                if (headers.has(WS_POLICY) && !headers.isNull(WS_POLICY)) {
                    // The policy is applied before the user-status check, so a locked user still
                    // receives it.
                    SecurityPolicyProcessor.processSecurityPolicy(headers.getJSONObject(WS_POLICY));
                }

                // Do not continue if the response indicates a locked user
                if (headers.has(WS_USER_STATUS)) {
                    // processUserStatus returns false for statuses 2 to 5 after it has already
                    // posted its UI message, so the data element is never read in that case.
                    if(!processUserStatus(headers)) {
                        fetchStatus.setStatus(RemoteDataFetchStatus.FetchResult.FetchNotPerformed);
                        return fetchStatus;
                    }
                }

                // Apply the rooted device policy
                if (headers.has(WS_JBA)) {
                    // The root check can wipe data, and it runs before the remaining headers are
                    // applied.
                    if (!processRootedDevices(headers)) {
                        fetchStatus.setStatus(RemoteDataFetchStatus.FetchResult.FetchNotPerformed);
                        return fetchStatus;
                    }
                }

                if (headers.has(WS_BADGES)) {
                    BadgeManager.get(GlobalApplicationContext.getGlobalApplicationContext()).enableBagdes(headers);
                }

                if (headers.has(WS_USER_SMO)) {
                    // getBoolean also accepts the strings "true" and "false"; any other value
                    // throws and the fetch is reported as failed.
                    boolean smoValue = headers.getBoolean(WS_USER_SMO);
                    // Only a true value is written, so a later false from the server leaves a
                    // stored true unchanged.
                    if(smoValue) {
                        SharedPreferences.Editor preferencesEditor = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", 0).edit();
                        preferencesEditor.putBoolean("SmartOfficeLicenceEnable", smoValue);
                        preferencesEditor.commit();
                    }

                }

                if (headers.has(WS_USER_FT)) {

                    boolean ft = headers.getBoolean(WS_USER_FT);

                    // If the flag is true, notify the UI thread
                    if (ft == true) {

                        // The message carries only its code and no data bundle.
                        Handler uiHandler = VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents();
                        Message msg = Message.obtain(uiHandler, VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayTokenDialog);
                        uiHandler.sendMessage(msg);
                    }
                }

                if (headers.has(WS_PWD_EXP)) {

                    // For example, pwdexp 2 posts a notification whose title is formatted with 2,
                    // pwdexp 3 posts nothing, and -1 posts nothing.
                    int daysLeft = headers.getInt(WS_PWD_EXP);

                    // Display a "your password will expire soon" notification
                    // when it expires in less than three days and the value is not -1
                    if ((daysLeft < DAYS_IN_ADVANCE_FOR_PASSWORD_EXPIRATION_NOTIFICATION) && (daysLeft != -1)) {

                        Handler uiHandler = VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents();
                        Message msg = Message.obtain(uiHandler, VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayStatusBarNotification);

                        Bundle dataBundle = new Bundle();
                        String formatString = VirtualMachine.getVMExecutionContext().getContext().getString(R.string.PASSWORD_EXPIRATION_NOTIFICATION_TITLE);
                        // The title resource is used as a format string, with daysLeft as its
                        // single argument.
                        dataBundle.putSerializable("notificationtitle", String.format(formatString, daysLeft));
                        dataBundle.putSerializable("notificationtext", VirtualMachine.getVMExecutionContext().getContext().getString(R.string.PASSWORD_EXPIRATION_NOTIFICATION_TEXT));
                        // The ChangePassword class is passed by name under the click-target key,
                        // so the UI side can resolve it when the notification is tapped.
                        dataBundle.putSerializable("notificationonclicktargetclass", ChangePassword.class.getName());

                        msg.setData(dataBundle);

                        uiHandler.sendMessage(msg);
                    }
                }

                if (headers.has("Userid")) {
                    SessionData.getInstance().setUserId(headers.getString("Userid"));
                }
                if(headers.has(WS_COPYPASTE_LOCK))
                {
                    int lock = headers.getInt(WS_COPYPASTE_LOCK);
                    // The lock value is stored in the session exactly as the server sent it, with
                    // no range check.
                    SessionData.getInstance().setCopyPasteLock(lock);
                }

                /* Consume new update information */
                if (headers.has(WS_IRIS) && (!headers.isNull(WS_IRIS))) {
                	JSONObject updateIncomingIris = headers.getJSONObject(WS_IRIS);
                    if(updateIncomingIris != null) {
						
						// The importance flag is true only when "imp" equals "1" ignoring case;
						// "0", "true" or any other value leaves it false.
						boolean updateisImportant = false;
                        // When the URL is absent, an empty string is passed on.
                        String updateUrl = "";
                        if(updateIncomingIris.has(WS_IRIS_IMP)) {
                            updateisImportant = (updateIncomingIris.getString(WS_IRIS_IMP).equalsIgnoreCase("1"));
                        }
                        if(updateIncomingIris.has(WS_IRIS_URL)) {
                            updateUrl = updateIncomingIris.getString(WS_IRIS_URL);
                        } 						
						
						// Overwrite server update-important setting
	 					if(CompilationConfiguration.isIRISUpdateImportant()) {
							updateisImportant = true;
						}
                        
                        BackgroundUpdater bgUpd = BackgroundUpdater.getInstance();
                        // The URL is saved on the updater before the branch, so it is set whether
                        // the update runs now or is handed off by broadcast.
                        bgUpd.setIrisUpdateUrl(updateUrl);
                        if (!bgUpd.getShouldSupressIrisUpdate()){
                        	bgUpd.retrieveIRISUpdates(updateUrl, updateisImportant);
                        }else{
                        	Context ctx = GlobalApplicationContext.getGlobalApplicationContext();
                            // The broadcast carries only the importance flag; any receiver has to
                            // read the URL from the updater.
                            Intent intent = new Intent();
                            intent.setAction(ctx.getString(R.string.intent_iris_update_execute_intent));
                            intent.putExtra("updateisImportant", updateisImportant);
                            ctx.sendBroadcast(intent);
                        }
                    }
                }
				
				 /* Consume new update information */
                if (headers.has(WS_CLIENT) && (!headers.isNull(WS_CLIENT))) {
                	JSONObject updateIncomingClient= headers.getJSONObject(WS_CLIENT);
                    if(updateIncomingClient != null) {
						
						boolean isupdateClientImportant = false;
                        String updateUrlClient = "";
                        if(updateIncomingClient.has(WS_CLIENT_IMP)) {
                            isupdateClientImportant = (updateIncomingClient.getString(WS_CLIENT_IMP).equalsIgnoreCase("1"));
                        }
                        if(updateIncomingClient.has(WS_CLIENT_URL)) {
                            updateUrlClient= updateIncomingClient.getString(WS_CLIENT_URL);
                        } 						
						
						// Overwrite server update-important setting
	 					if(CompilationConfiguration.isFakeClientVersionUpdateImportant() && CompilationConfiguration.isDebuggable(GlobalApplicationContext.getGlobalApplicationContext())) {
							isupdateClientImportant = true;
						}
                        
                        
                        UpdateNotifier.notifyForClientUpdate(updateUrlClient, isupdateClientImportant);							
                        
                    }
                }
				
				if (headers.has(WS_IC)) {
					// The import mode is a boolean and the export mode is an int, so each uses a
					// different getter and throws on a value of the wrong type.
					boolean newIC = headers.getBoolean(WS_IC);
					ContactsHelper.setImportMode(GlobalApplicationContext.getGlobalApplicationContext(), newIC);
				}
				
				if (headers.has(WS_EC)) {
					int newEC = headers.getInt(WS_EC);
					ContactsHelper.setExportMode(GlobalApplicationContext.getGlobalApplicationContext(), newEC);
				}
            }

            // Try and grab the data element
            if (serviceResponseRoot.has(WS_DATA) && !serviceResponseRoot.isNull(WS_DATA)) {
                // A data element that is not an object makes getJSONObject throw, so the whole
                // response is reported as failed, even after every header has been applied.
                fetchStatus.setDataObject(serviceResponseRoot.getJSONObject(WS_DATA));
            }

            fetchStatus.setStatus(RemoteDataFetchStatus.FetchResult.FetchSuccesful);

        } catch (Exception e) { // JSON parsing error or server repsonse error
            fetchStatus.setStatus(RemoteDataFetchStatus.FetchResult.FetchFailed);
            fetchStatus.setErrorMessage("Response error");
        }

        return fetchStatus;
    }

    /**
     * Always attaches a new DataBunch and returns the same status object it was given, even when
     * there is no data. Insert, delete, edit and inject rows go through one DataExtractor; delete
     * and edit also carry their key lists. A JSONException stops the filling at that point,
     * leaving the earlier parts set and the later ones unset.
     */
    public static RemoteDataFetchStatus fillDataBunch(RemoteDataFetchStatus fetchResult) {
        DataBunch _webServiceResponseData = new DataBunch();
        fetchResult.setDataBunch(_webServiceResponseData);

        if (fetchResult.hasData() == true) {

            // extract row data
            try {
                DataExtractor responseDataExtractor = new DataExtractor();


                if (fetchResult.hasInsertObjects() == true) {
                    _webServiceResponseData.setDataForInsertion(responseDataExtractor.extract(fetchResult.getInsertObjects()));
                }

                if (fetchResult.hasDeleteObjects() == true) {
                    _webServiceResponseData.setDataForDeletion(responseDataExtractor.extract(fetchResult.getDeleteObjects()));
                    _webServiceResponseData.setDeletionKeys(fetchResult.getDeleteKeys());
                }

                if (fetchResult.hasEditObjects() == true) {
                    _webServiceResponseData.setDataForEditing(responseDataExtractor.extract(fetchResult.getEditObjects()));
                    _webServiceResponseData.setEditingKeys(fetchResult.getEditKeys());
                }

                if (fetchResult.hasInjectObjects() == true) {
                    _webServiceResponseData.setDataForInjection(responseDataExtractor.extract(fetchResult.getInjectObjects()));
                }

                if (fetchResult.hasStoragePath() == true) {
                    _webServiceResponseData.setStoragePath(fetchResult.getStoragePath());

                }

                if (fetchResult.hasTransactionId() == true) {
                    _webServiceResponseData._transactionId = fetchResult.getTransactionId();
                }

                if (fetchResult.hasDataMapping() == true) {
                    _webServiceResponseData._dataMappingString = fetchResult.getDataMapping();
                }

                // The full-delete indicator is copied on every path that has data, so it is not
                // tied to any insert or delete set being present.
                _webServiceResponseData.setFullDeleteIndicator(fetchResult.shouldClearAllData());

                // handle badge update
                if (fetchResult.hasBadgeUpdate() == true) {
                    // The badge count equals the number of inserted rows; for example, three
                    // inserted rows give updateBadges(id, 3).
                    updateBadges(fetchResult.getBadgeUpdateId(),
                                 _webServiceResponseData.getDataForInsertion().size());
                }
            } catch (JSONException e) {
                Timber.d(e.getMessage());
            }
        }

        return fetchResult;
    }
    
    /**
     * Splits a comma-separated id list. Four fixed identifiers trigger recounts on BadgeCounter
     * and ignore the count; any other identifier has the count saved under its own name. The sound
     * service starts at most once per call, when the count is positive and badge sounds are
     * enabled, whether or not any identifier matched. For example, "MenuItem1_11499_,X" with 2
     * recounts the inbox, saves 2 for X and starts the sound.
     */
    private static void updateBadges(String id, int badge) {
        String iden = id;
        try{
            String[] badgesId = StringUtils.split(iden, ",");
            for (String identifier:badgesId) {
                if (StringUtils.equalsIgnoreCase(identifier, "MenuItem1_11499_")) {
                    BadgeCounter.getInstance().countUnreadInboxEmails();
                } else if (StringUtils.equalsIgnoreCase(identifier, "MenuItem4_11499_")) {
                    BadgeCounter.getInstance().countUnansweredInvitations();
                } else if (StringUtils.equalsIgnoreCase(identifier, "MenuItem8_4545_")){
                    BadgeCounter.getInstance().countUnreadMessages();
                } else if(StringUtils.equalsIgnoreCase(identifier, "MenuItem9_4545_")) {
                	BadgeCounter.getInstance().countUnreadGroupMessages();
                } else {
                    BadgeManager.get(GlobalApplicationContext.getGlobalApplicationContext()).saveBadge(identifier, badge);
                }
            }
            if (badge > 0 && SessionData.getInstance().getBadgeSoundsEnabled()) {
                Context context = GlobalApplicationContext.getGlobalApplicationContext();
                context.startService(new Intent(context, NotificationSoundService.class));
            }
        }catch (Exception e) {
        	   // Failures are swallowed; the stack trace is printed only when logging is enabled
        	   // in the build configuration.
        	   if(CompilationConfiguration.isLoggingEnabled()) {
        		   e.printStackTrace();
        	   }
        }
    }

    /**
     * Returns null when the user status or the root check says stop, or when any exception
     * escapes. It returns the raw data text when the data element is not an object, or is an
     * object without "storage". It returns "0" after the data went to the mapper, and also when
     * neither data nor a certificate is present. It returns the certificate object's JSON text for
     * a certificate response. The header handling mirrors parseWebServiceResponse, but without the
     * badge and contacts headers.
     */
    public static String parseRetrieveRemoteFileResponse(String webServiceResponse, String requestToken)
    {
        String result = null;
        
        try {
            JSONObject serviceResponse = new JSONObject(webServiceResponse);

            JSONObject serviceResponseRoot = serviceResponse.getJSONObject(WS_RESPONSE_ROOT);

            // Get the security policy and try and apply it
            if (serviceResponseRoot.has(WS_HEADERS) && !serviceResponseRoot.isNull(WS_HEADERS)) {
                JSONObject headers = serviceResponseRoot.getJSONObject(WS_HEADERS);
                if (headers.has(WS_POLICY) && !headers.isNull(WS_POLICY)) {
                    SecurityPolicyProcessor.processSecurityPolicy(headers.getJSONObject(WS_POLICY));
                }

                // do not continue if the response indicates a locked user
                if (headers.has(WS_USER_STATUS)) {
                    if(!processUserStatus(headers)) {
                        // Returns null rather than a status object, so callers cannot tell a stop
                        // from a parse failure.
                        return null;
                    }
                }

                // Apply the rooted device policy
                if (headers.has(WS_JBA)) {
                    if (!processRootedDevices(headers)) {
                        return null;
                    }
                }

                if (headers.has(WS_USER_SMO)) {
                    boolean smoValue = headers.getBoolean(WS_USER_SMO);
                    if(smoValue) {
                        SharedPreferences.Editor preferencesEditor = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", 0).edit();
                        preferencesEditor.putBoolean("SmartOfficeLicenceEnable", smoValue);
                        preferencesEditor.commit();
                    }

                }

                if (headers.has(WS_USER_FT)) {

                    boolean ft = headers.getBoolean(WS_USER_FT);

                    // If the flag is true, notify the UI thread
                    if (ft == true) {

                        Handler uiHandler = VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents();
                        Message msg = Message.obtain(uiHandler, VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayTokenDialog);
                        uiHandler.sendMessage(msg);
                    }
                }

                if (headers.has(WS_PWD_EXP)) {

                    int daysLeft = headers.getInt(WS_PWD_EXP);

                    // Display a "your password will expire soon" notification
                    // when it expires in less than three days and the value is not -1
                    if ((daysLeft < DAYS_IN_ADVANCE_FOR_PASSWORD_EXPIRATION_NOTIFICATION) && (daysLeft != -1)) {

                        Handler uiHandler = VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents();
                        Message msg = Message.obtain(uiHandler, VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayStatusBarNotification);

                        Bundle dataBundle = new Bundle();
                        // This path uses the PASSPHRASE_ string resources, while
                        // parseWebServiceResponse uses the PASSWORD_ ones.
                        String formatString = VirtualMachine.getVMExecutionContext().getContext().getString(R.string.PASSPHRASE_EXPIRATION_NOTIFICATION_TITLE);
                        dataBundle.putSerializable("notificationtitle", String.format(formatString, daysLeft));
                        dataBundle.putSerializable("notificationtext", VirtualMachine.getVMExecutionContext().getContext().getString(R.string.PASSPHRASE_EXPIRATION_NOTIFICATION_TEXT));
                        dataBundle.putSerializable("notificationonclicktargetclass", ChangePassword.class.getName());

                        msg.setData(dataBundle);
                        uiHandler.sendMessage(msg);

                    }
                }

                if (headers.has("Userid")) {
                    SessionData.getInstance().setUserId(headers.getString("Userid"));
                }

                if(headers.has(WS_COPYPASTE_LOCK))
                {
                    int lock = headers.getInt(WS_COPYPASTE_LOCK);
                    SessionData.getInstance().setCopyPasteLock(lock);
                }

                /* Consume new update information */
                if (headers.has(WS_IRIS) && (!headers.isNull(WS_IRIS))) {
                	JSONObject updateIncomingIris = headers.getJSONObject(WS_IRIS);
                    if(updateIncomingIris != null) {
						
						boolean updateisImportant = false;
                        String updateUrl = "";
                        if(updateIncomingIris.has(WS_IRIS_IMP)) {
                            updateisImportant = (updateIncomingIris.getString(WS_IRIS_IMP).equalsIgnoreCase("1"));
                        }
                        if(updateIncomingIris.has(WS_IRIS_URL)) {
                            updateUrl = updateIncomingIris.getString(WS_IRIS_URL);
                        } 						
						
						// Overwrite server update-important setting
	 					if(CompilationConfiguration.isIRISUpdateImportant()) {
							updateisImportant = true;
						}
                        
                        BackgroundUpdater bgUpd = BackgroundUpdater.getInstance();
                        bgUpd.setIrisUpdateUrl(updateUrl);

                        if (!bgUpd.getShouldSupressIrisUpdate()){
                            bgUpd.retrieveIRISUpdates(updateUrl, updateisImportant);
                        }else{
                            Context ctx = GlobalApplicationContext.getGlobalApplicationContext();
                            Intent intent = new Intent();
                            intent.setAction(ctx.getString(R.string.intent_iris_update_execute_intent));
                            intent.putExtra("updateisImportant", updateisImportant);
                            ctx.sendBroadcast(intent);
                        }
                    }
                }
				
				 /* Consume new update information */
                if (headers.has(WS_CLIENT) && (!headers.isNull(WS_CLIENT))) {
                	JSONObject updateIncomingClient= headers.getJSONObject(WS_CLIENT);
                    if(updateIncomingClient != null) {
						
						boolean isupdateClientImportant = false;
                        String updateUrlClient = "";
                        if(updateIncomingClient.has(WS_CLIENT_IMP)) {
                            isupdateClientImportant = (updateIncomingClient.getString(WS_CLIENT_IMP).equalsIgnoreCase("1"));
                        }
                        if(updateIncomingClient.has(WS_CLIENT_URL)) {
                            updateUrlClient= updateIncomingClient.getString(WS_CLIENT_URL);
                        } 						
						
						// Overwrite server update-important setting
	 					if(CompilationConfiguration.isFakeClientVersionUpdateImportant() && CompilationConfiguration.isDebuggable(GlobalApplicationContext.getGlobalApplicationContext())) {
							isupdateClientImportant = true;
						}
                        
                        
                        UpdateNotifier.notifyForClientUpdate(updateUrlClient, isupdateClientImportant);							
                        
                    }
                }
            }


            // Try and grab the data element
            if (serviceResponseRoot.has(WS_DATA) && !serviceResponseRoot.isNull(WS_DATA)) {

                // optJSONObject is non-null only when the data value is a JSON object, which
                // separates objects from strings, numbers and arrays.
                if(serviceResponseRoot.optJSONObject(WS_DATA) != null) {
                    // if it is an object, test if it follows the default protocol (with target storage)
                    // if not, send it as json
                     if(!serviceResponseRoot.getJSONObject(WS_DATA).has("storage")) {
                         if(requestToken != null) {
                             // A no-mapping broadcast with zero counts is sent for the token
                             // before the raw data is returned, so whoever waits on that token
                             // still gets an answer.
                             postNoMappingFound(requestToken);
                         }
                         // getString on an object value returns its JSON text.
                         return serviceResponseRoot.getString(WS_DATA);
                     }
                    //let it fall through to regular processing
                }else {
                        // if string, send it string
                    return serviceResponseRoot.getString(WS_DATA);
                }
                    // fill the data bunch and hand it to the mapper
                    RemoteDataFetchStatus fetchStatus = new RemoteDataFetchStatus();


                    fetchStatus.setStatus(RemoteDataFetchStatus.FetchResult.FetchSuccesful);
                    // Reaching this point means the data is an object that contains "storage".
                    fetchStatus.setDataObject(serviceResponseRoot.getJSONObject(WS_DATA));

                    fetchStatus = fillDataBunch(fetchStatus);
                    DataBunch dataBunch = fetchStatus.getDataBunch();

                    if(requestToken != null ) {
                        // The token goes into the bunch so it travels with the data into the
                        // mapper.
                        dataBunch._requestToken = requestToken;
                    }

                    // Mapping runs only when both a target storage and a mapping string are
                    // present; otherwise nothing is mapped and no broadcast is sent, yet "0" is
                    // still returned.
                    if(dataBunch.hasTargetStorage() && dataBunch.hasDataMapping()) {
                        DataMapper mapper = DataMapperFactory.createMapper(dataBunch._storagePath, dataBunch._dataMappingString);
                        // The mapper is told to keep its events off the main thread before the
                        // data is passed to it.
                        mapper.avoidMainThreadforEvents();
                        // The bunch is wrapped in a provider object so the mapper can receive it
                        // through its usual dataAvailableFromProvider entry point.
                        PostDataFakeProvider fakeProvider = new PostDataFakeProvider(dataBunch);
                        mapper.dataAvailableFromProvider(fakeProvider, dataBunch);
                    }

                // "0" tells the caller the data went to the mapper instead of being returned as
                // text.
                return "0";

            } else if (serviceResponseRoot.has(WS_CERT) && !serviceResponseRoot.isNull(WS_CERT)) {


                // Process the security policy now if the VM is running,
                // otherwise store it in the preferences for later
                try {
                    // In a certificate response the policy is read from the root object, not from
                    // the headers.
                    if (serviceResponseRoot.has(WS_POLICY) && !serviceResponseRoot.isNull(WS_POLICY)) {
                        JSONObject policy = serviceResponseRoot.getJSONObject(WS_POLICY);
                        // Without a running VM, the policy text is saved under
                        // "unprocessedsecuritypolicy" in the "AppData" preferences, where later
                        // code can read it once the VM runs.
                        if (VirtualMachine.hasInstance()) {
                            SecurityPolicyProcessor.processSecurityPolicy(policy);
                        } else {
                            Timber.d("DataProcessor:VM is not running, postponing security policy processing...");
                            DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE).
                            edit().
                            putString("unprocessedsecuritypolicy", policy.toString()).
                            commit();
                        }
                    }
                }catch (Throwable t) {
                    // A failure in policy handling is only logged, and the certificate is still
                    // returned.
                    Timber.d("Cannot process security policy in certificate response:" + t.getMessage());
                }


                // The certificate must be an object; any other type throws into the outer catch,
                // which yields null.
                return serviceResponseRoot.getJSONObject(WS_CERT).toString();
            } else {
                return "0";
            }

        } catch (Exception e) { // JSON parsing error or server repsonse error
            
        }
        
        // result is never assigned, so this line returns null and is reached only through the
        // catch.
        return result;
    }

    /*
    * @return true, if processing may continue.
    *         false: the status is an error status (2-5), processing must stop.
    */
    private static boolean processUserStatus(JSONObject incomingRoot)
    {
        try {
            String stringStatus = incomingRoot.getString(WS_USER_STATUS);
            // getString also converts a numeric JSON value to text, so both "3" and 3 parse; text
            // that is not a number throws and processing continues.
            int status = Integer.parseInt(stringStatus);
            String dsgTextToDisplay = null;
            String dsgTitleToDisplay = null;

            //default is 0
            String abort = "0";


            if(incomingRoot.has("dmsg") && !incomingRoot.isNull("dmsg")) {
                JSONObject dmsg = incomingRoot.getJSONObject("dmsg");
                if(dmsg != null) {
                    if(dmsg.has("abort")) {
                        abort = dmsg.getString("abort");
                        // abort is normalised to "1" or "0"; for example "1" stays "1", while
                        // "yes" becomes "0".
                        abort = abort.equalsIgnoreCase("1")? "1":"0";
                    }
                    if(dmsg.has("title")) {
                        dsgTitleToDisplay = dmsg.getString("title");
                    }
                    if(dmsg.has("ml")) {
                        dsgTextToDisplay = dmsg.getString("ml");
                    }
                }
            }

            // Statuses such as 0, 1 or 6 fall through and let processing continue.
            if (status == 2 || status == 3 || status == 4 || status == 5) {

                Handler uiHandler = VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents();

                // The switch covers every status that passes the check above, so -1 is never sent.
                int messageCode = -1;
                switch (status)
                {
                    case 2:
                        messageCode = 5;
                        break;
                    case 3: // Wrong password.
                        messageCode = 7;
                        // Status 3 blocks HTTP connections and marks the password as wrong before
                        // the message is posted; status 5 blocks connections only.
                        GlobalApplicationContext.blockHTTPConnections();
                        GlobalApplicationContext.setPasswordIsWrong();
                        break;
                    case 4:
                        messageCode = 8;
                        break;
                    case 5: // blocking http connections
                        GlobalApplicationContext.blockHTTPConnections();
                        messageCode = 19;
                        break;
                }

                Message msg = Message.obtain(uiHandler, messageCode);

                Bundle dataBundle = new Bundle();
                // Title and body are added only when dmsg supplied them, but "abort" is always
                // present in the bundle.
                if(dsgTitleToDisplay != null) dataBundle.putSerializable("msgtitle", dsgTitleToDisplay);
                if(dsgTextToDisplay != null) dataBundle.putSerializable("msgbody", dsgTextToDisplay);
                dataBundle.putSerializable("abort", abort);

                msg.setData(dataBundle);
                uiHandler.sendMessage(msg);

                // Do not continue execution and return an error
                return false;
            }
            return true;

        } catch (Exception e) {}

        // Reached only through the empty catch, so a malformed status never blocks processing.
        return true;
    }

    /*
    * Applies the rooted device flag ("jbA") from the JSON response and wipes
    * the data when the device is rooted and rooted devices are not allowed.
    *
    * @param incomingRoot, the JSON response.
    * return always true.
    */
    private static boolean processRootedDevices(JSONObject incomingRoot) {

        // Rooted devices stay allowed when "jbA" is null or not a boolean.
        boolean isJBAAllowed = true;
        try {
            if(!incomingRoot.isNull(WS_JBA))
                 isJBAAllowed = incomingRoot.getBoolean(WS_JBA);
        }catch (JSONException e) {
            Timber.d(e.getMessage());
        }
        Context context = GlobalApplicationContext.getGlobalApplicationContext();

        //reset flag
        RootHelper.get(context).setIsRootAllowed(isJBAAllowed);

        // Data is wiped only when the device is rooted and the server disallows rooted devices.
        if(RootHelper.get(context).isRooted() && !isJBAAllowed) {
            WipeDataHelper.wipeData(context.getString(R.string.administrator_remote_cmd_rooted_msg));
        }

        return true;
    }

    /**
     * Returns the data element as text when it is present and non-null, "" when it is JSON null,
     * "0" when the "data" key is absent, and null when parsing fails or "root" is missing. For
     * example, {"root":{"data":null}} gives "" and {"root":{}} gives "0".
     */
    public static String getDataElement(String webServiceResponse) {
        String result = null;
        try {
            JSONObject serviceResponse = new JSONObject(webServiceResponse);
            JSONObject serviceResponseRoot = serviceResponse.getJSONObject(WS_RESPONSE_ROOT);
            // Try and grab the data element

            if((serviceResponseRoot != null ) && serviceResponseRoot.has(WS_DATA) && !serviceResponseRoot.isNull(WS_DATA)) {

                if(serviceResponseRoot.optJSONObject(WS_DATA) != null || serviceResponseRoot.optString("data") != null) {
                    return serviceResponseRoot.getString(WS_DATA);
                }
            }
			else if (serviceResponseRoot.has(WS_DATA) && serviceResponseRoot.isNull(WS_DATA)) {
                return "";
            }
		result = "0";		
			
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
	
	/**
	 * Returns the "ApplicationRec" value as JSON text when it is an array or a single object. In
	 * every other case, including a parse failure, it returns the input string unchanged, so
	 * callers can try another parser on it.
	 */
	public static String getDataElementAppzone(String webServiceResponse) {
        String result = webServiceResponse;
        try {
            JSONObject serviceResponse = new JSONObject(webServiceResponse);
            JSONObject serviceResponseRoot = serviceResponse.getJSONObject(APPZONE_ROOT);
            // Try and grab the data element

            if((serviceResponseRoot != null ) && serviceResponseRoot.has(APPZONE_APP_ARRAY) && !serviceResponseRoot.isNull(APPZONE_APP_ARRAY)) {
                // depending if it is a single item or list
                if(serviceResponseRoot.optJSONArray(APPZONE_APP_ARRAY) != null ) {
                    // An array and a single object both come back as JSON text through getString;
                    // the caller must check which shape it received.
                    result = serviceResponseRoot.getString(APPZONE_APP_ARRAY);
                } else if(serviceResponseRoot.optJSONObject(APPZONE_APP_ARRAY) != null) {
                    result = serviceResponseRoot.getString(APPZONE_APP_ARRAY);
                }
            }
        }catch (Exception e) {
            Timber.d(e,"Could not parse server response. Returning json string for alternative parsing.");
            result = webServiceResponse;
        }
        return result;
    }

/**
 * Broadcasts zero added, deleted and modified rows with an empty storage path, tagged with the
 * request token, so listeners treat the request as finished with nothing stored.
 */
private static void postNoMappingFound(String _requestToken) {
    Intent intent = new Intent();
    intent.setAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");
    intent.putExtra("gr.selvoro.citrongo.enterprise.client.ADDED_ROWS_EXTRA", 0);
    intent.putExtra("gr.selvoro.citrongo.enterprise.client.DELETED_ROWS_EXTRA", 0);
    intent.putExtra("gr.selvoro.citrongo.enterprise.client.MODIFIED_ROWS_EXTRA", 0);
    intent.putExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA", "");
    intent.putExtra("gr.selvoro.citrongo.enterprise.client.REQUEST_TOKEN_EXTRA", _requestToken);

    GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(intent);

    Timber.d("Broadcasting intent with requestToken:" + _requestToken);
}
}
