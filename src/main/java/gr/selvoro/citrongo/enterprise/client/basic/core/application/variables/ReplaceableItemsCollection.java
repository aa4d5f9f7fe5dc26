/*
 * Holds three separate string-to-string maps, for parameter, variable and other items; the getters
 * hand out the maps themselves, so callers fill and read them directly.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.variables;

import java.util.HashMap;

public class ReplaceableItemsCollection {

	private HashMap<String, String> _itemsFromParameters;
	private HashMap<String, String> _itemsFromVariables;
	private HashMap<String, String> _otherItems;
	
	public ReplaceableItemsCollection(){
		_itemsFromParameters = new HashMap<String,String>();
		_itemsFromVariables = new HashMap<String,String>();
		_otherItems = new HashMap<String,String>();
	}
	
	public HashMap<String, String> getStorageForVariables(){
		return _itemsFromVariables;
	}
	
	public HashMap<String, String> getStorageForParameters(){
		return _itemsFromParameters;
	}
	
	public HashMap<String, String> getStorageForOthers(){
		return _otherItems;
	}
	
	public void clear(){
		_itemsFromParameters.clear();
		_itemsFromVariables.clear();
		_otherItems.clear();
	}
	
	/**
	 * Counts each map separately, so a key stored in two maps adds 2; clear empties all three.
	 */
	public int size(){
		return _itemsFromParameters.size() + _itemsFromVariables.size() + _otherItems.size();
	}
	
}
