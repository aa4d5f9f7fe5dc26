/*
 * A pool variable holding a key/value map instead of a single string. Entries are added one at a
 * time without any notification, and callers signal the change afterwards through
 * notifyDataChanged. Copies get their own ContentValues filled from the source's entries.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables;

import android.content.ContentValues;

import java.util.Map;

public class ContentValueVariable extends  NamedVariable
{
	private  ContentValues  _values;
	
	public ContentValueVariable( String name,  NamedVariablePool  namedVariablePool)
	{
	   super(name,namedVariablePool);
	   
	   _values=new  ContentValues() ;
	}
	
	public ContentValueVariable(ContentValueVariable other) {
		super(other);
    	this._values=new ContentValues();
    	if(other!=null) {
    		// Each stored value is cast to String before being put again, so copying needs every
    		// value in the map to be a String.
    		for (Map.Entry<String, Object> s : other._values.valueSet()) {
            	this.addContent(s.getKey(), (String) s.getValue());
    		}
    	}
	}
    
    /**
     * No listener is notified here, so a batch of puts followed by one notifyDataChanged fires
     * actions once.
     */
    public void  addContent(String key,String value)
    {
    	_values.put(key, value);
    	
    }
    
    /**
     * This returns the live map held by the variable, so edits made through it change this
     * variable directly.
     */
    public ContentValues getContent()
    {
    	return _values;
    }
    
    public  void  notifyDataChanged()
    {
    	notifyListeners();
    }
    
    @Override
    public ContentValueVariable createCopy() {
    	return new ContentValueVariable(this);
    }

	/**
	 * Clearing does not notify listeners either.
	 */
	public void clearValues() {
		_values.clear();
		
	}
}
