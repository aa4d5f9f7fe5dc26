/*
 * Base class for v2 runtime actions: it runs a subclass's work and packages the outcome as a
 * response object whose status says "success" or "error". Callers go through invoke, which calls
 * the abstract execute and turns any Exception into an error Response. The compose helpers build
 * the response types from a shared pattern: a Status whose complete field is "success" or "error",
 * with the error text set only on failure, plus a payload. Other helpers resolve a callerID to an
 * application id or a host page through ActionManager. The message constants give subclasses
 * shared error texts and format templates.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.ContactResponse;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.DataRawResponse;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.DataResponse;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.FileDataResponse;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.IOResults;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.NetworkDataResponse;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.NetworkResults;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Results;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Rows;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Status;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.WebDataResponse;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.HTMLHostPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.StandAloneWebResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Each subclass passes its action name to the constructor and implements execute. The only state
 * held here is that name, so one instance keeps no other per-call data between invocations.
 */
public abstract class Action {

    /**
     * Public, unlike most constants here, so code outside the subclasses can use the same key
     * name. Nothing in this class reads it.
     */
    public static final String EXTRAS_IS_APPLICATION_EVENT = "ExtrasIsApplicationEvent";

    /**
     * Constants holding a %s or %f placeholder are String.format templates and must get matching
     * arguments. For example, the %f in MESSAGE_ERROR_ACCELERATION_UPDATE_LOW_INTERVAL needs a
     * float or double, and passing an int makes String.format throw
     * IllegalFormatConversionException. Constants without placeholders are used as they stand.
     */
    protected static final String MESSAGE_ERROR_PAGE_NOT_FOUND = "Could not find page";
    protected static final String MESSAGE_ERROR_INCORRECT_METHOD_TYPE = "Incorrect method type";
    protected static final String MESSAGE_ERROR_FILE_SELECT = "File selection failed";
    protected static final String MESSAGE_ERROR_NO_DATAMAP_FOUND = "Error: no datamap found! Possible misuse of online method.";
    protected static final String MESSAGE_ERROR_NO_SERVER_RESPONSE = "No response from server";
    protected static final String MESSAGE_ERROR_INVALID_URL = "Warning! The target url is null or empty or in invalid format";
    protected static final String MESSAGE_ERROR_LANGUAGE_NOT_FOUND = "Language not found.";
    protected static final String MESSAGE_ERROR_UNKNOWN_METHOD = "Method is not supported.";
    protected static final String MESSAGE_ERROR_SCAN_CODE_NOT_ENABLED = "Barcode scanning functionality is not enabled.";
    protected static final String MESSAGE_ERROR_OFFICE_NOT_SUPPORTED = "Office functionality is not supported in this application.";
    protected static final String MESSAGE_ERROR_WRITE_FILE_INVALID_CONTENT_TYPE = "system.writeFile error: not valid contents type";
    protected static final String MESSAGE_ERROR_READ_FILE_INVALID_CONTENT_TYPE = "system.readFile error: not valid contents type";
    protected static final String MESSAGE_ERROR_FILE_DECRYPTION_FAIL = "Decryption failed!";
    protected static final String MESSAGE_ERROR_INVALID_INPUT_PARAM = "Input parameter retry has not a valid value";
    protected static final String MESSAGE_ERROR_GOOGLE_ANALYTICS_INIT = "system.googleAnalyticsInitialize error on initialization";
    protected static final String MESSAGE_ERROR_GOOGLE_ANALYTICS_DISPATCH = "system.googleAnalyticsDispatch error dispatching event";
    protected static final String MESSAGE_ERROR_GOOGLE_ANALYTICS_EVENT = "system.googleAnalyticsSendEvent error while sending event";
    protected static final String MESSAGE_ERROR_GOOGLE_ANALYTICS_SCREEN_EVENT = "system.googleAnalyticsSendEvent error while sending screen event";
    protected static final String MESSAGE_ERROR_PERSISTENT_KEY_NOT_FOUND = "key not found";
    protected static final String MESSAGE_ERROR_PERSISTENT_KEY_NULL = "'key' parameter cannot be null.";
    protected static final String MESSAGE_ERROR_NULL_KEY = "'key' parameter cannot be null.";
    protected static final String MESSAGE_ERROR_PERSISTENT_VALUE_NULL = "'value' parameter cannot be null.";

    protected static final String MESSAGE_ERROR_ACCELERATION_UPDATE_INVALID_INTERVAL = "Interval for method go.getAcceleration has an invalid value. Interval should have a non negative integer as value to be valid.";
    protected static final String MESSAGE_ERROR_ACCELERATION_UPDATE_LOW_INTERVAL = "Interval could not be less than %f seconds.";
    protected static final String MESSAGE_ERROR_PLUGIN_INVALID_PARAMS = "'name' and 'action' parameters cannot be null.";
    protected static final String MESSAGE_ERROR_CONTACT_NOT_INSERTED = "Unable to insert contact";
    protected static final String MESSAGE_ERROR_CONTACT_NOT_FOUND = "Contact not found";
    protected static final String MESSAGE_ERROR_CONATACT_ID_NOT_FOUND = "Contact id not found";
    protected static final String MESSAGE_ERROR_EVENT_INFO_REGISTER = "Error register EventInfo to web page";
    protected static final String MESSAGE_ERROR_UNREGISTER_EVENT = "Error unregister EventInfo to web page";
    protected static final String MESSAGE_ERROR_FILE_EXISTS = "Copy failed.Destination file already exists.";
    protected static final String MESSAGE_ERROR_SOURCE_INVALID = "Copy failed.Source path is invalid.";
    protected static final String MESSAGE_ERROR_DESTINATION_INVALID = "Copy failed.Destination path is invalid.";
    protected static final String MESSAGE_ERROR_ITEM_DOESNT_EXIST = "Item does not exist in the list.";
    protected static final String MISSING_FILE_OPEN_SOURCE = "File does not exists";
    protected static final String MESSAGE_ERROR_NOT_ENOUGH_SPACE = "There is no SDCard or there is not enough space on SDCard";
    protected static final String MESSAGE_ERROR_GALLERY_NOT_EXISTS = "Album does not exists.";
    protected static final String MESSAGE_ERROR_GALLERY_CANNOT_RENAME = "Unable to rename album.";
    protected static final String MESSAGE_ERROR_GALLERY_SAME_NAME_EXISTS = "There is already an album with your new Name.";
    protected static final String MESSAGE_ERROR_GALLERY_ALBUM_EXISTS = "Album already exists.";
    protected static final String MESSAGE_ERROR_GALLERY_CREATE = "Unable to create album.";
    protected static final String MESSAGE_ERROR_NO_NETWORK_CONNECTION = "No network connection available";
    protected static final String MESSAGE_ERROR_MEDIA_LOAD_FILE = "%s error: unable to load the file";
    protected static final String MESSAGE_ERROR_MEDIA_LOAD_FILE_GENERIC = "unable to load the file";
    protected static final String MESSAGE_ERROR_MEDIA_MISSING_SOURCE = "missing source";
    protected static final String MESSAGE_ERROR_MEDIA_FOLDER_NOT_EXIST = "%s error: Folder doesn't exists";
    protected static final String MESSAGE_ERROR_MEDIA_INIT_PLAYER = "%s error: Please initialize the Player first";
    protected static final String MESSAGE_ERROR_MEDIA_PLAYER_NOT_ACTIVE = "%s error: Player is not active";
    protected static final String MESSAGE_ERROR_MEDIA_INIT_RECORDER = "%s error: Please initialize the Recorder first";
    protected static final String MESSAGE_ERROR_MEDIA_INIT_AUDIO_AGAIN = "%s error: Please init the audio again";
    protected static final String MESSAGE_ERROR_RECORDING_MODE_ALREADY = "%s error: Already in recording mode";
    protected static final String MESSAGE_ERROR_PLUGINS_NO_PLUGIN_FOUND = "%s error: No Plugins found";
    protected static final String MESSAGE_ERROR_PLUGINS_MANAGER_NULL = "%s error: PluginManager is null";
    protected static final String MESSAGE_ERROR_ORIENTATION_FAILURE = "An error has occurred on Orientation change ";
    protected static final String MESSAGE_ERROR_EXECUTE_DB_BATCH = "An error occurred during execution";
    protected static final String MESSAGE_ERROR_DB_SELECT = "Error executing DB SELECT";
    protected static final String MESSAGE_ERROR_NO_APP_AVAILABLE = "There is no application available to handle this type of file.";
    protected static final String MESSAGE_ERROR_EXECUTE_NQ_INVALID_NETWORK_PARAM = "Input parameter network has not a valid value";
    protected static final String MESSAGE_ERROR_EXECUTE_NQ_INVALID_INTERVAL_PARAM = "Input parameter interval has not a valid value";
    protected static final String MESSAGE_ERROR_EXECUTE_NQ_INVALID_EXPIREOPTION_PARAM = "Input parameter expireoption has not a valid value";
    protected static final String MESSAGE_ERROR_EXECUTE_NQ_INVALID_EXPIREVALUE_PARAM = "Input parameter expirevalue has not a valid value";
    protected static final String MESSAGE_ERROR_EXEC_NQ_FILE_NOT_FOUND = "Could not find the file specified for the upload process.";
    protected static final String MESSAGE_ERROR_NO_ITEM_FOUND = "No pending item with the specified id found to remove";
    protected static final String MESSAGE_ERROR_PARAM_NAME_MISSING = "Parameter name is missing";
    protected static final String MESSAGE_ERROR_PARAM_VALUE_MISSING = "Parameter value is missing";
    protected static final String MESSAGE_ERROR_ID_EXISTS = "%s error: id already exists";
    protected static final String MESSAGE_ERROR_INVALID_ACTION = "Invalid action";
    /**
     * These two are public rather than protected, so they can be referenced outside Action
     * subclasses. The first is a template that takes one %s argument.
     */
    public static final String MESSAGE_ERROR_NO_CURRENT_PAGE_FOUND = "%s error: No available current page found";
    public static final String MESSAGE_ERROR_PROCESS_ACTION = "An error has occured while processing the action.";


    protected static final String MESSAGE_ERROR_MAKE_DIR_INVALID_PATH = "Directory creation failed. Path is invalid.";
    protected static final String MESSAGE_ERROR_MAKE_DIR_GENERIC = "Directory creation failed. An error occured. Please make sure path is in correct format and does not exist.";
    protected static final String MESSAGE_ERROR_MAKE_DIR_FILE_EXISTS = "Directory creation failed. Directory or file already exists.";
    protected static final String MESSAGE_ERROR_DELETE_DIR_CANNOT_DELETE = "Directory deletion failed. You cannot delete the directory specified.";
    protected static final String MESSAGE_ERROR_DELETE_DIR_NOT_EXISTS = "Directory deletion failed. Directory does not exist.";
    protected static final String MESSAGE_ERROR_DELETE_DIR_FILE_PATH = "Directory deletion failed. Path leads to a file not a directory.";
    protected static final String MESSAGE_ERROR_DELETE_DIR_NOT_EMPTY = "Directory deletion failed. Folder is not empty.";
    protected static final String MESSAGE_ERROR_DELETE_DIR_INVALID_PATH = "Directory deletion failed. Path is invalid.";
    protected static final String MESSAGE_ERROR_GET_DIRS_INVALID_PATH = "Get directories failed. Path is invalid or does not exist.";
    protected static final String MESSAGE_ERROR_GET_DIRS_DIR_NOT_EXISTS = "Get directories failed. Directory does not exist.";
    protected static final String MESSAGE_ERROR_GET_DIRS_FILE_PATH = "Get directories failed. Path leads to a file not a directory.";
    protected static final String MESSAGE_ERROR_GET_FILES_INVALID_PATH = "Get files failed. Path is invalid or does not exist.";
    protected static final String MESSAGE_ERROR_GET_FILES_DIR_NOT_EXISTS = "Get files failed. Directory does not exist.";
    protected static final String MESSAGE_ERROR_GET_FILES_FILE_PATH = "Get files failed. Path leads to a file not a directory.";
    protected static final String MESSAGE_ERROR_GET_DIR_CONTENTS_INVALID_PATH = "Get directory contents failed. Path is invalid or does not exist.";
    protected static final String MESSAGE_ERROR_GET_DIR_CONTENTS_FILE_PATH = "Get directory contents failed. Path leads to a file not a directory.";
    protected static final String MESSAGE_ERROR_GET_DIR_CONTENTS_DIR_NOT_EXISTS = "Get directory contents failed. Directory does not exist.";
    protected static final String MESSAGE_ERROR_FILE_ATTR_FILE_NOT_EXISTS = "Get file attributes failed. File does not exist.";
    protected static final String MESSAGE_ERROR_FILE_ATTR_DIR_PATH = "Get file attributes failed. Path leads to a directory not a file.";
    protected static final String MESSAGE_ERROR_FILE_ATTR_INVALID_PATH = "Get file attributes failed. Path is invalid.";
    protected static final String MESSAGE_ERROR_DIR_EXISTS_INVALID_PATH = "Directory exists check failed. Path is invalid.";
    protected static final String MESSAGE_ERROR_DIR_EXISTS_FILE_PATH = "Directory exists check failed. Path leads to a file not a directory.";
    protected static final String MESSAGE_ERROR_FILE_EXISTS_INVALID_PATH = "File exists check failed. Path is invalid.";
    protected static final String MESSAGE_ERROR_FILE_EXISTS_DIRECTORY_PATH = "File exists check failed. Path leads to a directory not a file.";
    protected static final String MESSAGE_ERROR_DELETE_PATH_INVALID = "Delete failed. File path is invalid.";
    /**
     * MESSAGE_ERROR_CANCELED, MESSAGE_ERROR_UNKNOWN_METHOD_TYPE and MESSAGE_ERROR_GENERIC each
     * take one %s. MESSAGE_ERROR_GENERIC is the text invoke uses for every execution failure.
     */
    protected static final String MESSAGE_ERROR_CANCELED = "Action %s was canceled";
    protected static final String MESSAGE_ERROR_UNKNOWN_METHOD_TYPE = "execServer - Unknown method type: %s";
    protected static final String MESSAGE_ERROR_GENERIC = "An error occurred while trying to execute action %s";
    /**
     * Takes two arguments: String.format(MESSAGE_ERROR_GENERIC_MESSAGE, "system.readFile", "bad
     * path") gives "system.readFile error: bad path".
     */
    protected static final String MESSAGE_ERROR_GENERIC_MESSAGE = "%s error: %s";
    protected static final String MESSAGE_ERROR_NOT_SUPPORTED_STANDALONE_ACTION = "Standalone App doesn't support this method...";

    /**
     * Action name used in invoke's log line and generic error text. It is protected and not final,
     * so a subclass that reassigns it changes both.
     */
    protected String mAction;

    /**
     * Subclasses call this with their action name. Nothing here checks it, so a null name ends up
     * in messages as the text "null".
     */
    protected Action(String action) {
        this.mAction = action;
    }

    /**
     * Runs the action and turns any exception thrown during its execution
     * into a generic error response.
     *
     * Subclasses should implement the execute(Properties, String, Properties)
     * method instead of overriding this one.
     *
     * @param input      Parameters for the action
     * @param callerID   Id of the caller which requested the action execution
     * @param extras     Extra properties that are needed for some of the actions
     * @return           Response of the action
     */
    public Response invoke(final Properties input, final String callerID, final Properties extras) {
        // Declared without a value because both the try and the catch branch assign it before the
        // return.
        Response response;
        try {
            // Whatever execute returns, null included, is passed back unchanged when no exception
            // occurs.
            response = this.execute(input, callerID, extras);
        } catch (Exception e) {
            Timber.d(e, "Error while executing v2 action " + mAction);
            // The subclass's typed response is lost here: the caller gets a plain Response with
            // status "error". For mAction "readFile" its message is "An error occurred while
            // trying to execute action readFile".
            response = composeResponse(false, composeGenericErrorMessage(mAction));
        }

        return response;
    }

    /**
     * Accepts two callerID forms. An "appid::" prefix carries the id inline, so "appid::myApp"
     * yields "myApp" with no page lookup. Any other id is treated as a page key for
     * ActionManager.getCallerPage, and the result is that page's _applicationId, or null when no
     * page matches.
     */
    protected String getCallerApplicationId(String callerID) {
        String applicationId;
        // This prefix literal is repeated in isOnApplicationContext. Both must change together or
        // the two methods disagree on which ids are application-context ids.
        if (StringUtils.startsWith(callerID, "appid::")) {
            applicationId = StringUtils.removeStart(callerID, "appid::");
        } else {
            HTMLHostPage htmlPage = ActionManager.getCallerPage(callerID);
            applicationId = htmlPage != null ? htmlPage._applicationId : null;
        }
        return applicationId;
    }

    /**
     * The argument is used as the caller lookup key, just like a callerID in
     * getCallerApplicationId. Returns null when no page is found, so callers must check before
     * using the map.
     */
    protected HashMap<String, ArrayList<String>> getCallerFunctionMapping(String pageScope) {
        final HTMLHostPage htmlPage = ActionManager.getCallerPage(pageScope);
        return htmlPage != null ? htmlPage.getFunctionMapping() : null;
    }

    /**
     * True exactly when getCallerApplicationId would strip the prefix instead of looking up a
     * page.
     */
    protected boolean isOnApplicationContext(String callerID) {
        return StringUtils.startsWith(callerID, "appid::");
    }

    /**
     * Fills the single %s of MESSAGE_ERROR_GENERIC with the given name.
     */
    protected String composeGenericErrorMessage(String action) {
        return String.format(MESSAGE_ERROR_GENERIC, action);
    }


    /**
     * Builds the same response as the seven-argument composeResponse, but without row counts. Data
     * and raw data are attached whether or not the call succeeded, and errorMessage is ignored
     * when successful is true.
     */
    protected DataResponse composeDataResponse(String data, String rawData, boolean successful, String errorMessage) {
        Status status = new Status();
        if (successful) {
            status.setComplete("success");
        } else {
            status.setComplete("error");
            status.setError(errorMessage);
        }

        Results results = new Results();
        results.setData(data);

        DataResponse response = new DataResponse();
        response.setStatus(status);
        response.setResults(results);
        response.setRawData(rawData);

        return response;
    }

    /**
     * Unlike composeDataResponse, the results string is stored directly on the response rather
     * than wrapped in a Results object.
     */
    protected DataRawResponse composeResponse(String results, String rawData, boolean successful, String errorMessage) {
        Status status = new Status();
        if (successful) {
            status.setComplete("success");
        } else {
            status.setComplete("error");
            status.setError(errorMessage);
        }
        DataRawResponse response = new DataRawResponse();
        response.setStatus(status);
        response.setResults(results);
        response.setRawData(rawData);
        return response;
    }

    /**
     * The four file attributes go into an IOResults payload and are attached even on failure. No
     * raw data field is set on this response type.
     */
    protected FileDataResponse composeResponse(String type, String size, String modificationDate, String creationDate, boolean successful, String errorMessage) {
        Status status = new Status();
        if (successful) {
            status.setComplete("success");
        } else {
            status.setComplete("error");
            status.setError(errorMessage);
        }
        IOResults results = new IOResults();
        results.setType(type);
        results.setSize(size);
        results.setModificationDate(modificationDate);
        results.setCreationDate(creationDate);

        FileDataResponse response = new FileDataResponse();
        response.setStatus(status);
        response.setResults(results);
        return response;
    }

    /**
     * Only this builder makes the payload depend on success. The web response, url, request method
     * and body are attached only when successful is true. On failure those fields stay unset and
     * only the status carries errorMessage.
     */
    protected WebDataResponse composeResponse(StandAloneWebResponse webResponse, String url, String requestMethod, String body,
                                              boolean successful, String errorMessage) {
        WebDataResponse response = new WebDataResponse();

        Status status = new Status();
        if (successful) {
            status.setComplete("success");

            response.setStandAloneWebResponse(webResponse);
            response.setUrl(url);
            response.setRequestMethod(requestMethod);
            response.setBody(body);
        } else {
            status.setComplete("error");
            status.setError(errorMessage);
        }
        response.setStatus(status);
        return response;

    }

    /**
     * The network data string is wrapped in NetworkResults and set through setNetworkResults, not
     * setResults.
     */
    protected NetworkDataResponse composeResponse(String netData, boolean successful, String errorMessage) {
        Status status = new Status();
        if (successful) {
            status.setComplete("success");
        } else {
            status.setComplete("error");
            status.setError(errorMessage);
        }
        NetworkResults results = new NetworkResults();
        results.setData(netData);
        NetworkDataResponse response = new NetworkDataResponse();
        response.setStatus(status);
        response.setNetworkResults(results);
        return response;
    }

    /**
     * Row counts are turned into strings and attached to the Status, not the results. For example,
     * added=3, deleted=0, changed=1 give "3", "0" and "1". Rows are set on failure too, so a
     * failing call should pass zeros unless partial counts are meant.
     */
    protected DataResponse composeResponse(String data, String rawData, boolean successful, String errorMessage, int added, int deleted, int changed) {
        Status status = new Status();
        if (successful) {
            status.setComplete("success");
        } else {
            status.setComplete("error");
            status.setError(errorMessage);
        }

        Rows rows = new Rows();
        rows.setAdded(String.valueOf(added));
        rows.setDeleted(String.valueOf(deleted));
        rows.setChanged(String.valueOf(changed));
        status.setRows(rows);

        Results results = new Results();
        results.setData(data);

        DataResponse response = new DataResponse();
        response.setStatus(status);
        response.setResults(results);
        response.setRawData(rawData);

        return response;
    }

    /**
     * Status-only response with no payload, used by invoke's catch and by actions that only report
     * an outcome.
     */
    protected Response composeResponse(boolean successful, String errorMessage) {
        Status status = new Status();
        if (successful) {
            status.setComplete("success");
        } else {
            status.setComplete("error");
            status.setError(errorMessage);
        }

        Response response = new Response();
        response.setStatus(status);
        return response;
    }

    /**
     * The isContactArray flag tells consumers whether results holds one contact or an array of
     * them.
     */
    protected ContactResponse composeContactResponse(String results, String rawData, boolean successful, String errorMessage, boolean isContactArray) {
        Status status = new Status();
        if (successful) {
            status.setComplete("success");
        } else {
            status.setComplete("error");
            status.setError(errorMessage);
        }

        ContactResponse response = new ContactResponse();

        // Both branches together amount to passing isContactArray straight through.
        if (isContactArray) {
            response.setIsArrayOfContacts(true);
        } else {
            response.setIsArrayOfContacts(false);
        }
        response.setStatus(status);
        response.setResults(results);


        // The only builder that skips a null rawData. The other builders set raw data
        // unconditionally, so here the field keeps the ContactResponse default when none is given.
        if (rawData != null)
            response.setRawData(rawData);

        return response;

    }

    protected JSONObject createJSONCallBackResponse() throws JSONException {

        JSONObject dataRoot = new JSONObject();

        JSONObject map = new JSONObject();
        map.put("complete", "@@STATUS@@");
        map.put("error", "@@ERRORMSG@@");

        dataRoot.put("status", map);

        return dataRoot;
    }


    /**
     * Subclasses do their work here and return the response. They may throw any Exception, because
     * invoke catches it and replaces the result with the generic error Response.
     */
    protected abstract Response execute(Properties input, String callerID, Properties extras) throws Exception;

}
