package gr.selvoro.citrongo.enterprise.client.basic.core.application.variables;

import android.content.ContentValues;

import java.util.HashMap;

/*
 * Implements the {@link DataPool} abstraction for variables that resolve from an Android ContentValues object
 * 
 */
public class ContentValuesPool implements DataPool {

	// TODO this is not a very performant implementation
	// we may try to group all content values into a single hashmap
	// with a scoped name like "namespace:variable"
	HashMap<String,ContentValues> _scopedContentValues;
	
	public ContentValuesPool(){
		_scopedContentValues = new HashMap<String,ContentValues>();
	}

	/**
	 * A second call with the same namespace replaces the earlier values. A null ContentValues is
	 * accepted and later treated as an empty set of variables.
	 */
	public void addContentValues(String namespace, ContentValues contentValues){
		_scopedContentValues.put(namespace, contentValues);
	}
	
	@Override
	public DataPool.VariableLookUpSet getVariableValue(String namespace, String variableName, String defaultValue) {
		DataPool.VariableLookUpSet lookUpSet = null;
		
		// containsKey is used instead of get so that a namespace mapped to null counts as present.
		// It then reports VariableNameNotFound rather than NameSpaceNotFound.
		if(_scopedContentValues.containsKey(namespace)){
			ContentValues currentScopedContentValue = _scopedContentValues.get(namespace);
			
			if(currentScopedContentValue != null){ // the content values might be null, this would signal an empty contentValues
				
				if(currentScopedContentValue.containsKey(variableName)){ // value exists
					// A key stored with a null value counts as VariableEmpty and falls back to the
					// default.
					if(currentScopedContentValue.get(variableName) != null){ // but might be empty
						// getAsString converts non-string values through toString, so an Integer 5
						// resolves as "5".
						lookUpSet = new DataPool.VariableLookUpSet(currentScopedContentValue.getAsString(variableName), VariableLookUpSet.VariableLookUpResult.Resolved);
					}else{ // so set the value to the default value
						lookUpSet = new DataPool.VariableLookUpSet(defaultValue, VariableLookUpSet.VariableLookUpResult.VariableEmpty);	
					}
				}else{
					lookUpSet = new DataPool.VariableLookUpSet(defaultValue, VariableLookUpSet.VariableLookUpResult.VariableNameNotFound);
				}
			}else{
				// null content values are treated as an empty set of variables
				lookUpSet = new DataPool.VariableLookUpSet(defaultValue, VariableLookUpSet.VariableLookUpResult.VariableNameNotFound);
			}			
		}else{
			lookUpSet = new DataPool.VariableLookUpSet(defaultValue, VariableLookUpSet.VariableLookUpResult.NameSpaceNotFound);
		}
		
		return lookUpSet;
	}

	public void clear() {
		 _scopedContentValues.clear();
	}

	
	
}
