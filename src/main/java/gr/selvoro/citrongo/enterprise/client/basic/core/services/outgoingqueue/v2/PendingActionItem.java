package gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2;

import com.selvoro.jobqueue.Job;

import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.networking.StandAloneConnector;
import gr.selvoro.citrongo.enterprise.client.basic.networking.StandAloneWebResponse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A queued REST request that runs as a job. It implements Serializable, so serialVersionUID must
 * stay fixed for items that were already stored to keep loading.
 */
public class PendingActionItem extends Job implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String TAG = "PendingActionItem";

    /**
     * getStatusString maps these codes to text. Any other value shows as "Unknown". onExecute
     * refuses to run an item in STATUS_STALL.
     */
    public static final int STATUS_WAITING = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_STALL = 2;
    public static final int STATUS_WAITING_FOR_DEPENDENCIES = 3;

    /**
     * getRequiredNetworkStr reports any unlisted value as "cell". shouldRunOnNetwork returns false
     * for an unlisted value on every network.
     */
    public static final int NETWORK_CELL = 0;
    public static final int NETWORK_WIFI = 1;

    private String _url;
    private String _inputData;
    private String _type;
    private String _requestData;
    private JSONObject _requestHeaders;
    private boolean _visible;
    private boolean _retry;
    private String _callback;
    private boolean _isSuccessful;
    private String _errorMessage;
    private String _pageScope;
    /**
     * New items start as waiting and need only a cellular network, so by default they can run on
     * any network.
     */
    private int _status = STATUS_WAITING;
    private StandAloneWebResponse _webResponse;
    private boolean _keepInQueueAtCriteriaMet = false;
    private int _requiredNetwork = NETWORK_CELL;
    private boolean _serverDepended = false;
    private String _responseData;

    public PendingActionItem() {
    }

    /**
     * Sets the URL of the web request
     */
    public void setURL(String url) {
        _url = url;
    }

    /**
     * Formats a JSON object with all the data from the provided REST request
     */
    public void formatInputData(JSONObject options) {
        // Takes a snapshot of the current fields, so the setters must be called before this. With
        // options, only options and callback are stored. Without options, only the request fields
        // are stored. In org.json, putting a null value removes the key, so unset fields are
        // absent.
        JSONObject inputdata = new JSONObject();
        try {
            if (options != null) {
                inputdata.put("options", options);
                inputdata.put("callback", _callback);
            } else {
                inputdata.put("url", _url);
                inputdata.put("type", _type);
                inputdata.put("data", _requestData);
                inputdata.put("headers", _requestHeaders);
                inputdata.put("headers", _requestHeaders);
            }
        } catch (Exception e) {
            // If a put fails, _inputData still receives the keys that were added before the
            // failure.
            Timber.d(e, "Could not format input data");
        }
        _inputData = inputdata.toString();
    }

    /**
     * Sets the type of the web request
     */
    public void setType(String type) {
        _type = type;
    }

    /**
     * Sets the data of the REST request
     */
    public void setRequestData(String requestData) {
        _requestData = requestData;
    }

    /**
     * Sets the headers of the REST request
     */
    public void setRequestHeaders(JSONObject requestHeaders) {
        _requestHeaders = requestHeaders;
    }

    /**
     * Sets if the generated pending action is visible
     */
    public void setVisible(boolean isVisible) {
        _visible = isVisible;
    }

    /**
     * Sets if the pending action should be retried if failure occurs
     */
    public void setRetry(boolean retry) {
        _retry = retry;
    }

    /**
     * Sets the callback of the REST request
     */
    public void setCallback(String callback) {
        _callback = callback;
    }

    /**
     * Sets if the pending action is successfully executed
     */
    public void isSuccessful(boolean isSuccessful) {
        _isSuccessful = isSuccessful;
    }

    /**
     * Sets the error message in case of failure
     */
    public void setErrorMessage(String errorMessage) {
        _errorMessage = errorMessage;
    }

    /**
     * Sets the scope of the page where the new action was added
     */
    public void setPageScope(String pageScope) {
        _pageScope = pageScope;
    }

    /**
     * Sets the stand alone web response
     */
    public void setStandAloneWebResponse(StandAloneWebResponse webResponse) {
        _webResponse = webResponse;
    }

    /**
     * Sets the current item's status. Should be one of the constanst STATUS_*
     */
    public void setStatus(int status) {
        _status = status;
    }

    /**
     * Sets if on failure, we should keep in the queue the current element if normal criteria have been met
     */
    public void shouldKeepInQueueAtFailureCriteriaMet(boolean keep) {
        _keepInQueueAtCriteriaMet = keep;
    }

    /**
     * Sets the required network to run the current pending item
     */
    public void setRequiredNetwok(int requiredNetwork) {
        _requiredNetwork = requiredNetwork;
    }

    /**
     * Sets whether the current pending action should execute on the service side
     */
    public void isServerDepended(boolean serverDepended) {
        _serverDepended = serverDepended;
    }

    /**
     * Sets the response data of the current pending action. This field is used when the action
     * is executed on the service side.
     */
    public void setResponseData(String responseData) {
        _responseData = responseData;
    }

    /**
     * Returns the URL of the created pending item
     */
    public String getURL() {
        return _url;
    }

    /**
     * Returns the input data of this item, or an empty string if it has not been set.
     */
    public String getInputData() {
        // Never returns null, so callers can use the result without checking.
        return _inputData == null ? "" : _inputData;
    }

    /**
     * Returns the type of the pending action
     */
    public String getType() {
        return _type;
    }

    /**
     * Returns the data of the REST request
     */
    public String getRequestData() {
        return _requestData;
    }

    /**
     * Returns the headers of the REST request
     */
    public JSONObject getRequestHeaders() {
        return _requestHeaders;
    }

    /**
     * Returns whether the pending action is visible
     */
    public boolean getVisible() {
        return _visible;
    }

    /**
     * Returns if this pending action will be retried
     */
    public boolean getRetry() {
        return _retry;
    }

    /**
     * Returns the callback of the current pending action. This is a JS function
     */
    public String getCallback() {
        return _callback;
    }

    /**
     * Says whether the pending action was executed successfully
     */
    public boolean isSuccessful() {
        return _isSuccessful;
    }

    /**
     * Returns the error message of the current pending action
     */
    public String getErrorMessage() {
        return _errorMessage;
    }

    /**
     * Returns the scope of the current pending action
     */
    public String getPageScope() {
        return _pageScope;
    }

    /**
     * Returns the stand alone web response
     */
    public StandAloneWebResponse getStandAloneWebResponse() {
        return _webResponse;
    }

    /**
     * Returns the status of the current item. See STATUS_* constants
     */
    public int getStatus() {
        return _status;
    }

    /**
     * Converts a PendingItem object into a JSON and returns the result.
     */
    public synchronized JSONObject toJSONObject() {
        // Uses the same keys as PendingActionJobQueue.toJSONArray; change both together.
        JSONObject itemJObject = new JSONObject();
        try {
            itemJObject.put("id", getId());
            itemJObject.put("status", getStatusString());
            itemJObject.put("dateAdded", getTimeOfCreation());
            itemJObject.put("dateLastRun", getLastRun());
            itemJObject.put("attempts", getRetries());
            itemJObject.put("description", getLabel());
        } catch (JSONException e) {
            Timber.d(e, "Could not create json object");
            // Returns null instead of a partial object, so callers must handle null.
            itemJObject = null;
        }
        return itemJObject;
    }

    /**
     * Converts the current status into a string representation and returns the result.
     */
    public String getStatusString() {
        String statusText;
        switch (_status) {
            case STATUS_WAITING_FOR_DEPENDENCIES:
                statusText = "Waiting For Dependencies";
                break;
            case PendingActionItem.STATUS_RUNNING:
                statusText = "Running";
                break;
            case PendingActionItem.STATUS_STALL:
                statusText = "Stall";
                break;
            case PendingActionItem.STATUS_WAITING:
                statusText = "Waiting";
                break;
            default:
                statusText = "Unknown";
                break;
        }
        return statusText;
    }

    /**
     * Returns whether on failure, we should keep in queue the curent pending item if normal criteria
     * have been met.
     */
    public boolean shouldKeepInQueueAtFailureCriteriaMet() {
        return _keepInQueueAtCriteriaMet;
    }

    /**
     * Returns the network that is required to run the pending request
     */
    public int getRequiredNetwork() {
        return _requiredNetwork;
    }

    /**
     * Returns the network that is required to run the pending request in a string representation
     */
    public String getRequiredNetworkStr() {
        String networkText;
        // Any value other than NETWORK_WIFI is reported as "cell".
        switch (_requiredNetwork) {
            case PendingActionItem.NETWORK_WIFI:
                networkText = "wifi";
                break;
            case PendingActionItem.NETWORK_CELL:
                networkText = "cell";
                break;
            default:
                networkText = "cell";
                break;
        }
        return networkText;
    }

    /**
     * Returns whether the current pending item can be run on the provided network type
     */
    public boolean shouldRunOnNetwork(int networkType) {
        // A cell item runs on any network. A wifi item runs only on wifi. For example, required
        // NETWORK_WIFI on a NETWORK_CELL connection gives false. Any other required value never
        // runs.
        return (_requiredNetwork == PendingActionItem.NETWORK_CELL ||
                _requiredNetwork == PendingActionItem.NETWORK_WIFI && networkType == PendingActionItem.NETWORK_WIFI);
    }

    /**
     * Returns whether the current pending item should execute on the service side
     */
    public boolean isServerDepended() {
        return _serverDepended;
    }

    /**
     * Returns the response data of the current pending action. This field is used when the action
     * is executed on the service side.
     */
    public String getResponseData() {
        return _responseData;
    }

    /**
     * Returns true if the item has expired and is on stall status
     */
    public boolean isExpiredAndStalled() {
        // Both conditions are needed. An expired item that is not stalled returns false.
        return super.isExpired() && _status == PendingActionItem.STATUS_STALL;
    }

    @Override
    public Object onExecute() throws Exception {

        // Stall is checked before expiry. Both checks abort by throwing and leave _status
        // unchanged. The service's onFailure treats a stalled item differently from an expired
        // one.
        if (_status == PendingActionItem.STATUS_STALL) {
            Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() +
                    "): Executing web request.. Pending item is in status stall. Will not be executed");
            throw new Exception("Pending item is in stall status");
        }

        if (isExpired()) {
            Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() +
                    "): Executing web request.. Pending item has expired");
            throw new Exception("expired");
        }

        // RUNNING is set only after both checks pass. PendingActionsService.onFailure later resets
        // it to WAITING or STALL, and onSuccess removes the item.
        _status = PendingActionItem.STATUS_RUNNING;
        Object result;
        // The result type depends on this branch. The service reads a String for server-depended
        // items and a StandAloneWebResponse otherwise, so both sides must change together.
        if (_serverDepended) {
            Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() +
                    "): Executing server depended web request.. URL: " + _url + "   Body: " + getRequestData());
            result = CitronGoServicesProvider.getInstance().postDataToService(this);
        } else {
            Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() +
                    "): Executing web request.. URL: " + _url + "   Type: " + _type + "   Body: " + _requestData);
            result = StandAloneConnector.execWebRequest(_url, _type, _requestData, _requestHeaders);
        }
        return result;
    }
}
