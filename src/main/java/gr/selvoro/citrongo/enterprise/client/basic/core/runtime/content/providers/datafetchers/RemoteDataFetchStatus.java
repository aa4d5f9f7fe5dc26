package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.datafetchers;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDataFetchStatus {

	public enum FetchResult {
		FetchNotPerformed,
		FetchFailed,
		FetchSuccesful,
		ApplicationError,
		ServerError,
		NetworkError,
	}
	
	private static final String SEND_MODE = "sm"; // -> SEND_MODE_FULL_BATCH (ow) ou SEND_MODE_DIFF_BATCH (df)
	private static final String SEND_MODE_FULL_BATCH = "ow";
	private static final String SEND_MODE_DIFF_BATCH = "df";
	private static final String FULL_DELETE_CMD = "fd"; // -> 1 caso seja necessario apagar toda a tabela
	private static final String OBJECTS_FOR_INSERTION = "insert";
	private static final String OBJECTS_FOR_DELETION = "delete";
	private static final String OBJECTS_FOR_EDITING = "edit";
	private static final String EDIT_SELECT_KEYS = "keys"; // chaves primarias para busca objeto local para fazer update
	
	private static final String OBJECTS_FOR_INJECTION = "inject"; // SQL statements to inject as-is
	private static final String DATAMAP = "datamap";
	private static final String STORAGE_PATH = "storage";
	private static final String WSDATA_SESSION_ID = "ltid";
	private static final String BADGE_MENU_ID = "mnid";
	
	private FetchResult _fetchResult;
	private String _errorMessage;
	private JSONObject _responseData;
	private DataBunch _data;

	public RemoteDataFetchStatus() {
		_fetchResult = FetchResult.FetchNotPerformed;
		_errorMessage = "";
	}
	
	public boolean isSuccessful() {
		return _fetchResult == FetchResult.FetchSuccesful;
	}
	
	public void setStatus(FetchResult status) {
		_fetchResult = status;
	}
	
	public void setErrorMessage(String errorMessage) {
		_errorMessage = errorMessage;
	}
	
	public String getErrorMessage() {
		return _errorMessage;
	}

	public FetchResult getStatus() {
		return _fetchResult;
	}

	public void setDataObject(JSONObject responseData) {
		_responseData = responseData;
	}
	
	public boolean isDataFullBatch() {
		boolean response = false;
		try {
			if (_responseData.has(SEND_MODE)) {
				response = _responseData.getString(SEND_MODE).equalsIgnoreCase(SEND_MODE_FULL_BATCH);
			}
		} catch (JSONException e) {
			// Cannot be, since we just tested it the line above
		}
		return response;
	}	

	public boolean isDataDiffBatch() {
		boolean response = false;
		try {
			if (_responseData.has(SEND_MODE)) {
				response = _responseData.getString(SEND_MODE).equalsIgnoreCase(SEND_MODE_DIFF_BATCH);
			}
		} catch (JSONException e) {
			// Cannot be, since we just tested it the line above
		}
		return response;
	}	

	public boolean shouldClearAllData() {
		boolean response = false;
		try {
			if (_responseData.has(FULL_DELETE_CMD)) {
				response = _responseData.getInt(FULL_DELETE_CMD) == 1 ? true : false;
			}
		} catch (JSONException e) {
			// value present but not an integer
		}
		return response;
	}

	public JSONObject getInsertObjects() {
		JSONObject response = null;
		try {
			response = _responseData.getJSONObject(OBJECTS_FOR_INSERTION);
		} catch (JSONException e) {
			// missing or not an object
		}
		return response;
	}
	
	public JSONObject getDeleteObjects() {
		JSONObject response = null;
		try {
       		response = _responseData.getJSONObject(OBJECTS_FOR_DELETION);
		} catch (JSONException e) {
			// missing or not an object
		}
		return response;
	}

	public JSONObject getEditObjects() {
		JSONObject response = null;
		try {
       		response = _responseData.getJSONObject(OBJECTS_FOR_EDITING);
		} catch (JSONException e) {
			// missing or not an object
		}
		return response;
	}
	
	public JSONObject getInjectObjects() {
		JSONObject response = null;
		try {
			// Sometimes, the Inject can be returned as a String or another JSONObject
			if (_responseData.has(OBJECTS_FOR_INJECTION) == false) {
				response = null;
			}
			else if (_responseData.optJSONObject(OBJECTS_FOR_INJECTION) != null) {
				response = _responseData.getJSONObject(OBJECTS_FOR_INJECTION);
			} 
			else if (_responseData.optString(OBJECTS_FOR_INJECTION) != null) {
				String sqlQuery = _responseData.getString(OBJECTS_FOR_INJECTION);
				response = new JSONObject().put("SQLInjection", new JSONObject().put("inject", sqlQuery));
			}
		} catch (JSONException e) {
			// value could not be wrapped into a JSON object
		}
		return response;
	}	
	
	public ArrayList<String> getEditKeys() {
		ArrayList<String> response = null;
		try {
			if (_responseData.has(EDIT_SELECT_KEYS)) {
				String [] commaSeparatedItems = StringUtils.split(_responseData.getString(EDIT_SELECT_KEYS), ',');
				if (commaSeparatedItems.length > 0) {
					response = new ArrayList<String>();
					for (String nextItem : commaSeparatedItems) {
						response.add(nextItem);
					}
				}
			}
		} catch (JSONException e) {
			// Cannot be, since we just tested it the line above
		}
		return response;
	}

	public ArrayList<String> getDeleteKeys() {
		return null;
	}
	
	public boolean hasInsertObjects() {
		return getInsertObjects() != null;
	}
	
	public boolean hasDeleteObjects() {
		return getDeleteObjects() != null;
	}
	
	public boolean hasEditObjects() {
		return getEditObjects() != null;
	}
	
	public boolean hasInjectObjects() {
		return getInjectObjects() != null;
	}
	
	public DataBunch getDataBunch() {
		return _data;
	}
	
	public void setDataBunch(DataBunch data) {
		_data = data;
	}
	
	public boolean hasData() {
		return (_responseData != null && _responseData.length() > 0) ;
	}
	
	public boolean hasTransactionId() {
		return (_responseData != null && _responseData.has(WSDATA_SESSION_ID)) ;
	}
	
	public String getTransactionId() {
		String response = null;
		try {
			if (_responseData.has(WSDATA_SESSION_ID)) {
				response = _responseData.getString(WSDATA_SESSION_ID);
			}
		} catch (JSONException e) {
			// Cannot be, since we just tested it the line above
		}		
		return response;
	}
	
	public boolean hasStoragePath() {
		return (_responseData != null && _responseData.has(STORAGE_PATH)) ;
	}
	
	public String getStoragePath() {
		String response = null;
		try {
			if (_responseData.has(STORAGE_PATH)) {
				response = _responseData.getString(STORAGE_PATH);
			}
		} catch (JSONException e) {
			// Cannot be, since we just tested it the line above
		}		
		return response;
	}	
	
	public boolean hasDataMapping() {
		return (_responseData != null && _responseData.has(DATAMAP)) ;
	}
	
	public String getDataMapping() {
		String response = null;
		try {
			if (_responseData.has(DATAMAP)) {
				response = _responseData.getString(DATAMAP);
			}
		} catch (JSONException e) {
			// Cannot be, since we just tested it the line above
		}		
		return response;
	}
	
	public boolean hasBadgeUpdate() {
		return _responseData != null && _responseData.has(BADGE_MENU_ID) && hasInsertObjects();
	}
	
	public String getBadgeUpdateId() {
		String response = null;
		try {
			if (_responseData.has(BADGE_MENU_ID)) {
				response = _responseData.getString(BADGE_MENU_ID);
			}
		} catch (Exception e) {
			// ignored, no badge id available
		}		
		return response;
		
	}
	
}
