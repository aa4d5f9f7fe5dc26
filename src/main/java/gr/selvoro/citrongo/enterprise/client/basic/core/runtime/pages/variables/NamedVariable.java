/*
 * The base type for variables kept in a NamedVariablePool. Each variable holds a name, a reference
 * to its owner pool and a lazily built list of listeners. Subclasses change their value and then
 * call notifyListeners. Type changes are handed to the owner pool, which may return a different
 * instance that the caller must use from then on.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables;

import java.util.ArrayList;

public class NamedVariable 
{
	private  String  _name;
	
	
	/**
	 * Supplies getScope and performs the type changes, so both fail with NullPointerException when
	 * no pool is set.
	 */
	private  NamedVariablePool  _ownerVariablePool;
	
	/**
	 * Stays null until the first addListener call. A null list means there are no listeners.
	 */
	private  ArrayList<VariableListener>  _listeners;
	
	
	
	public NamedVariable(String name, NamedVariablePool namedVariablePool)
	{
		_name=name;
		_ownerVariablePool=namedVariablePool;
	}
	
	
	/**
	 * The copy shares the same pool and the same listener objects, so both instances trigger the
	 * same actions. A null source leaves every field null.
	 */
	public NamedVariable(NamedVariable other) {
    	if(other!=null) {
        	this._name=other._name;
        	this._ownerVariablePool=other._ownerVariablePool;
        	if(other._listeners!=null) {
        		for (VariableListener vl : other._listeners) {
        			addListener(vl);
        		}
        	}
        }
	}
	
	
	
    public   String  getName()
    {
    	return _name;
    }
    
    public void setName(String  name)
    {
    	_name=name;
    }
    
    
    public   String  getScope()
    {
    	return _ownerVariablePool.getScope();
    }
    
    
    public  NamedVariablePool getOwnerPool()
    {
    	return  _ownerVariablePool;
    }
    
    public void  setOwnerPool(NamedVariablePool  pool)
    {
    	_ownerVariablePool = pool;
    }
    
    
    public void  addListener(VariableListener  l)
    {
    	if(_listeners==null)
    	{
    		_listeners=new ArrayList<VariableListener>();
    	}
    	
    	_listeners.add(l);
    }
    
    
    /**
     * Resetting the list to null lets the next addListener create it afresh.
     */
    public void removeListeners()
    {
    	if(_listeners!=null) {
    		_listeners.clear();
    		_listeners = null;
    	}
    }
    
    /**
     * Listeners run in the order they were added, and each receives this instance.
     */
    protected void  notifyListeners()
    {
        if(_listeners!=null)
        {
            for(VariableListener  l:_listeners)
            {
            	l.notifyChange(this);
            }
        }
    }
    
    /**
     * If this is already a ContentValueVariable it is returned unchanged. Otherwise the pool
     * registers a new instance under the same name and returns that one.
     */
    public  NamedVariable   changeTypeToArray()
    {
    	return  this._ownerVariablePool.changeVariableType(this, NamedVariablePool.NamedVariableType.ContentValuesType);
    }
    
    public  NamedVariable   changeTypeToString()
    {
    	return  this._ownerVariablePool.changeVariableType(this, NamedVariablePool.NamedVariableType.StringType);
    }
    
    public NamedVariable createCopy() {
    	return new NamedVariable(this);
    }
}
