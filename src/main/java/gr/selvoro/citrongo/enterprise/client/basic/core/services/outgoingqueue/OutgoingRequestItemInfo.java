/*
 * Mutable record of one outgoing request: target URL, payload, retry settings, error text and a
 * Status. Status converts to and from fixed integer codes for storage. setStatus rewrites a server
 * failure as a connectivity failure unless connectivity was recorded as available.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue;

import java.util.UUID;

public class OutgoingRequestItemInfo {

	private String _uuid;
	private String _url;
	private String _data;
	private String _displayLabel;
	private String _postActionJSRunnable;
	private boolean _isVisibleOnQueue;
	private boolean _shouldRetry;
	private int _totalRetries;
	private String _errorMessage;
	/**
	 * Starts false, so setConnectivity(true) must run before setStatus(FailedOnServer) if that
	 * status is to be kept.
	 */
	private boolean _connectivityWasAvailable;

	public static enum Status {
		OnWire, FailedOnServer, FailedDueToNoConnectivity, UserCancelled, ReScheduled, Unknown, WaitingForDependencies, ReadyforProcessing,
	}

	private Status _status;

	public OutgoingRequestItemInfo() {
		super();
		_uuid = UUID.randomUUID().toString();
		_status = Status.OnWire;
		_displayLabel = "";
		_isVisibleOnQueue = false;
		_shouldRetry = false;
		// The count starts at 1, not 0, so a fresh item already reports one attempt.
		_totalRetries = 1;
		_errorMessage = "";
	}

	public void setUUID(String uuid) {
		_uuid = uuid;
	}

	public void setTargetURL(String url) {
		_url = url;
	}

	public void setData(String data) {
		_data = data;
	}

	public void setDisplayLabel(String displayLabel) {
		_displayLabel = displayLabel;
	}

	public void setVisible(boolean visible) {
		_isVisibleOnQueue = visible;
	}

	public void setRetryFlag(boolean retryFlag) {
		_shouldRetry = retryFlag;
	}

	public void setTotalNumberOfRetries(int retries) {
		_totalRetries = retries;
	}

	public void incrementNumberOfRetries() {
		_totalRetries++;
	}

	public void setConnectivity(boolean isAvailable) {
		_connectivityWasAvailable = isAvailable;
	}

	public void setStatus(Status state) {
		// Example: with _connectivityWasAvailable still false, setStatus(FailedOnServer) stores
		// FailedDueToNoConnectivity, and getStatusValue returns 1 rather than 2.
		if (state == Status.FailedOnServer && !_connectivityWasAvailable) {
			_status = Status.FailedDueToNoConnectivity;
		} else {
			_status = state;
		}
	}

	public String getUUID() {
		return _uuid;
	}

	public String getTargetURL() {
		return _url;
	}

	public String getData() {
		return _data;
	}

	public boolean getVisible() {
		return _isVisibleOnQueue;
	}

	public boolean shouldRetry() {
		return _shouldRetry;
	}

	public int getTotalNumberOfRetries() {
		return _totalRetries;
	}

	/**
	 * Fixed integer code for each status; any enum value not listed, currently Unknown, maps to
	 * -2.
	 */
	public static int translateStatusValue(Status rawStatusValue) {
		int translatedValue;

		switch (rawStatusValue) {
		case OnWire:
			translatedValue = 0;
			break;
		case FailedOnServer:
			translatedValue = 2;
			break;
		case ReScheduled:
			translatedValue = -1;
			break;
		case FailedDueToNoConnectivity:
			translatedValue = 1;
			break;
		case UserCancelled:
			translatedValue = 3;
			break;
		case ReadyforProcessing:
			translatedValue = 4;
			break;
		case WaitingForDependencies:
			translatedValue = -3;
			break;
		default:
			translatedValue = -2;
			break;
		}
		return translatedValue;
	}

	public int getStatusValue() {
		return translateStatusValue(_status);
	}

	public void setStatusValue(int rawStatus) {
		// Inverse of translateStatusValue: each listed code restores its status, and any other
		// integer, -2 included, becomes Unknown.
		switch (rawStatus) {
		case 0:
			_status = Status.OnWire;
			break;
		case 2:
			_status = Status.FailedOnServer;
			break;
		case -1:
			_status = Status.ReScheduled;
			break;
		case 1:
			_status = Status.FailedDueToNoConnectivity;
			break;
		case 4:
			_status = Status.ReadyforProcessing;
			break;
		case 3:
			_status = Status.UserCancelled;
			break;
		case -3:
			_status = Status.WaitingForDependencies;
			break;
		default:
			_status = Status.Unknown;
			break;
		}
	}

	public String getDisplayLabel() {
		return _displayLabel;
	}

	public void setPostActionJSRunnable(String jsRunnable) {
		_postActionJSRunnable = jsRunnable;
	}

	public String getPostActionJSRunnable() {
		return _postActionJSRunnable;
	}

	public void setErrorMessage(String errMsg) {
		_errorMessage = errMsg;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}
}
