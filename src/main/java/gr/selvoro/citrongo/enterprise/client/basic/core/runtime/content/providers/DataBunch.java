/*
 * Carries one batch of row changes between suppliers, consumers and mappers: lists of
 * ContentValues for insertion, deletion, editing and injection, key lists for editing and
 * deletion, a full-delete flag, and the target storage plus transaction id, request token and
 * mapping string. The target database and table are derived from a storage path of the form
 * db:name/table. The setters store the list references they are given, so cleanUp also empties
 * lists still held by whoever passed them in.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers;

import android.content.ContentValues;
import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;

import timber.log.Timber;

public class DataBunch {
    private ArrayList<ContentValues> _dataForInsertion;
    private ArrayList<ContentValues> _dataForDeletion;
    private ArrayList<ContentValues> _dataForEditing;
    private ArrayList<ContentValues> _dataForInjection;
    /**
     * Column names for matching rows when editing and deleting; they are only stored and returned
     * by this class.
     */
    private ArrayList<String> _keysForEditing;
    private ArrayList<String> _keysForDeletion;
    private boolean _deleteAllData;
    private static final String DB_SCHEMA = "db";
    public String _storagePath;
    public String _dataMappingString;
    public String _transactionId;
    public String _requestToken;
    public String _targetDBName; 
    public String _targetDBTableName;
    
    
    /**
     * All three fields are reset first, so a rejected path leaves the bunch with no target rather
     * than a stale one. For example db:main/events sets name main and table events, DB:main/events
     * is accepted the same way since the schema check ignores case, and files:main/events sets
     * nothing.
     */
    public void setStoragePath(String path) {
    	_targetDBName=null;
    	_targetDBTableName=null;
    	_storagePath=null;
    	//expected format db:myDBId/tableName
    	if (path!=null && path.length()!=0){
    		String elements[] = StringUtils.split(path, ':');
    		//must be 2
    		if (elements.length==2){
    			//must be db
    			if (elements[0].equalsIgnoreCase(DB_SCHEMA)){
    				//must be 2 also
    				String theRest[] = StringUtils.split(elements[1],'/');
    				if (theRest!=null && theRest.length==2){
    					_targetDBName=theRest[0];
    					_targetDBTableName=theRest[1];
    					_storagePath=path;
    				}
    			}
    		}
    	}
    }

    /**
     * Both name and table must be non-empty; setStoragePath sets them together or not at all.
     */
    public boolean hasTargetStorage() {
        return (TextUtils.isEmpty(_targetDBName)==false) && (TextUtils.isEmpty(_targetDBTableName)==false);
    }

    public boolean hasTransctionId() {        
        return ((_transactionId != null) && (_transactionId.length() > 0));
    }

    /**
     * Unlike the transaction id, an empty token still counts as present; only null is rejected.
     */
    public boolean hasRequestToken() {        
        return ((_requestToken != null));
    }

    public boolean hasDataMapping() {        
        return ((_dataMappingString != null) && (_dataMappingString.length() > 0));
    }

    public void setDataForInsertion(ArrayList<ContentValues> dataForInsertion) {
        _dataForInsertion = dataForInsertion;
    }

    public void setDataForDeletion(ArrayList<ContentValues> dataForDeletion) {
        _dataForDeletion = dataForDeletion;
    }

    public void setDataForEditing(ArrayList<ContentValues> dataForEditing) {
        _dataForEditing = dataForEditing;
    }

    public void setDataForInjection(ArrayList<ContentValues> dataForInjection) {
        _dataForInjection = dataForInjection;
    }

    public ArrayList<ContentValues> getDataForInsertion() {
        return _dataForInsertion;
    }

    public ArrayList<ContentValues> getDataForDeletion() {
        return _dataForDeletion;
    }

    public ArrayList<ContentValues> getDataForEditing() {
        return _dataForEditing;
    }

    public ArrayList<ContentValues> getDataForInjection() {
        return _dataForInjection;
    }

    /**
     * The has methods treat a null list and an empty list alike, returning false for both.
     */
    public boolean hasDataForInsertion() {
        return (_dataForInsertion != null && _dataForInsertion.isEmpty() == false);
    }

    public boolean hasDataForDeletion() {
        return (_dataForDeletion != null && _dataForDeletion.isEmpty() == false);
    }

    public boolean hasDataForEditing() {
        return (_dataForEditing != null && _dataForEditing.isEmpty() == false);
    }

    public boolean hasDataForInjection() {
        return (_dataForInjection != null && _dataForInjection.isEmpty() == false);
    }

    public void setEditingKeys(ArrayList<String> keys) {
        _keysForEditing = keys;
    }

    public void setDeletionKeys(ArrayList<String> keys) {
        _keysForDeletion = keys;
    }
    
    public ArrayList<String> getEditingKeys() {
        return _keysForEditing;
    }

    public ArrayList<String> getDeletionKeys() {
        return _keysForDeletion;
    }

    /**
     * Stores the full-delete flag read back by shouldDeleteAllData; nothing in this class acts on
     * it.
     */
    public void setFullDeleteIndicator(boolean value) {
        _deleteAllData = value;
    }

    public boolean shouldDeleteAllData() {
        return _deleteAllData;
    }

    public void print() {
        Timber.d("[DATA BUNCH START]=============>");
        Timber.d("Target storage path: %s",_storagePath);
        Timber.d("Target db name: %s",_targetDBName);
        Timber.d("Target db table: %s",_targetDBTableName);
        Timber.d("Target data mapping: %s", _dataMappingString);
        Timber.d("Target transaction id: %s",_transactionId);
        // A null list is logged as 0 instead of calling size() on null.
        Timber.d("Insert: %d",getDataForInsertion()==null?0:getDataForInsertion().size());
        Timber.d("Delete: %d",getDataForDeletion()==null?0:getDataForDeletion().size());
        Timber.d("Edit: %d",getDataForEditing()==null?0:getDataForEditing().size());
        Timber.d("Inject: %d",getDataForInjection()==null?0:getDataForInjection().size());        
        Timber.d("<=============[DATA BUNCH END]");
    }

    /**
     * The insertion and key lists are cleared before being dropped, which also empties them for
     * any other holder of the same list; the deletion, editing and injection lists are only
     * dropped. Afterwards the list getters return null and the list has methods return false.
     */
    public void cleanUp() {
        if (_dataForInsertion != null) {
            _dataForInsertion.clear();
        }

        if (_dataForDeletion != null) {
            _dataForDeletion = null;
        }

        if (_dataForEditing != null) {
            _dataForEditing = null;
        }

        if (_dataForInjection != null) {
            _dataForInjection = null;
        }

        if (_keysForDeletion != null) {
            _keysForDeletion.clear();
        }

        if (_keysForEditing != null) {
            _keysForEditing.clear();
        }
        
        _dataForInsertion = null;
        _dataForDeletion = null;
        _dataForEditing = null;
        _dataForInjection = null;
        _keysForDeletion = null;
        _keysForEditing = null;
    }
}
