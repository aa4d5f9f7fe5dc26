/*
 * Groups ContentValuesPool objects under string ids. Each id holds a list in insertion order, and
 * every pool in it wraps one namespace and its ContentValues. Callers add pools, then count them
 * and fetch them by id and index.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.variables;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.HashMap;

public class ContentValuesPoolContainer {

private HashMap<String, ArrayList<ContentValuesPool>> _contentPools;
	
	public ContentValuesPoolContainer(){
		_contentPools = new HashMap<String, ArrayList<ContentValuesPool>>();
	}
	
	/**
	 * Adding the same namespace twice under one id appends a second pool rather than replacing the
	 * first.
	 */
	public void addContentPool(String id, String namespace, ContentValues contentValues){
		
		if(!_contentPools.containsKey(id)){
			_contentPools.put(id, new ArrayList<ContentValuesPool>());
		}
		
		ContentValuesPool contentPool = new ContentValuesPool();
		contentPool.addContentValues(namespace, contentValues);
		
		ArrayList<ContentValuesPool> poolsArray = _contentPools.get(id);
		poolsArray.add(contentPool);
	}
	
	public boolean hasContentPool(String id){
		if(_contentPools.containsKey(id) && _contentPools.get(id).size() > 0){
			return true;
		}else{
			return false;
		}
	}
	
	public int getNumberOfContentPools(String id){
		return hasContentPool(id) ? _contentPools.get(id).size() : 0;
	}
	
	public ContentValuesPool getContentPool(String id, int poolIndex){
		ContentValuesPool contentPool = null;
		
		if(_contentPools.containsKey(id)){
			ArrayList<ContentValuesPool> poolsArray = _contentPools.get(id);
			
			// Valid indices run from 0 to size-1; an unknown id or a larger index gives null.
			if(poolsArray.size() != 0 && poolIndex <= poolsArray.size() -1){
				contentPool = poolsArray.get(poolIndex);
			}
		}
		
		return contentPool;
	}

	public void clearAll() {
		_contentPools.clear();		
	}
	
	

}
