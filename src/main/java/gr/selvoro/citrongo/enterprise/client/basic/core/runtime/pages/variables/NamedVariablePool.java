/*
 * Maps variable names to NamedVariable instances for one scope. prepareVariable and
 * changeVariableType allocate typed variables, and each new allocation replaces the map entry and
 * attaches pending listeners whose watched name matches. Variable listeners added before their
 * variable exists wait in a pending list. Pool listeners hear about type changes, and
 * getValuesSnapshot flattens the string-valued variables into a single shared ContentValues.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.HashMap;

public class NamedVariablePool 
{
	private  HashMap<String,NamedVariable>  _variablesPool;
	/**
	 * Holds listeners whose watched variable did not exist when they were added. Entries stay in
	 * this list, so every later allocation of a matching name attaches them again.
	 */
	private  ArrayList<VariableListener>    _variablesListeners;
	/**
	 * Created lazily by addPoolListener.
	 */
	private  ArrayList<NamedVariablePoolListener>  _variablePoolListeners;
	private  String  _scope;
	
	
	/**
	 * A single map that every getValuesSnapshot call reuses and returns.
	 */
	private  ContentValues   _variablePoolContentSnapshot;

	
	
	public  NamedVariablePool(  String  scope)
	{
		_scope=scope;
		
		_variablesPool=new HashMap<String,NamedVariable>();
		_variablesListeners=new ArrayList<VariableListener>();
		
		
		_variablePoolContentSnapshot=new ContentValues();
	}

	/**
	 * Adds an empty StringVariable only when the name is free, so an existing variable is kept.
	 * Pending listeners are not attached on this path.
	 */
	public void  add(String  variableName)
	{
	   if(!_variablesPool.containsKey(variableName))
	    	_variablesPool.put(variableName, new StringVariable(   variableName, this   ));
	}
	
	public void  add(NamedVariable  variableInstance)
	{
	   if(!_variablesPool.containsKey(variableInstance.getName()))
	    	_variablesPool.put(variableInstance.getName(), variableInstance);
	}
	
	
	/**
	 * The same instance may be stored under several keys, and its own name is left unchanged.
	 */
	public void  addWithAliasName(NamedVariable  variableInstance, String  aliasName)
	{
	   if(!_variablesPool.containsKey(aliasName))
	    	_variablesPool.put(aliasName, variableInstance);
	}
	
	
	public  void  remove(String  variableName)
	{
	   if(_variablesPool.containsKey(variableName))
	    	_variablesPool.remove(variableName);
	}
	
	
	
	public boolean hasVariable(String variableName)
	{
	   return _variablesPool.containsKey(variableName);
	}
	
	
	public NamedVariable getVariable(String variableName)
	{
	  if(_variablesPool.containsKey(variableName))
	  {
		  return _variablesPool.get(variableName);
	  }
	  return  null;
	}
	
	public String  getScope()
	{
		return _scope;
	}
	
	
	
	/**
	 * Empties the variables and the snapshot. Pending variable listeners and pool listeners are
	 * kept.
	 */
	public void  clear()
	{
		_variablesPool.clear();
		_variablePoolContentSnapshot.clear();
	}
	
	
	public void   addPoolListener(NamedVariablePoolListener  l)
	{
		if(_variablePoolListeners==null)
		{
			_variablePoolListeners=new  ArrayList<NamedVariablePoolListener>();
		}
		
		_variablePoolListeners.add(l);
	}
	
	
	public void  removeListener(NamedVariablePoolListener l)
	{
		if(_variablePoolListeners!=null)
		{
			_variablePoolListeners.remove(l);
		}
	}
	
	
	
	/**
	 * An existing variable is returned whatever its type, and asType only matters when a new
	 * variable has to be created.
	 */
	public NamedVariable prepareVariable(String  variableName,NamedVariableType  asType)
	{
		 NamedVariable  nv=getVariable(variableName);
		 
		 if(nv==null)
		 {
			  nv=allocateVariable(variableName, asType);
		 }
		 
		 return  nv;
	}
	
	
	
	
	/**
	 * Each branch drops any existing entry under the name, stores the new instance, and then
	 * attaches matching pending listeners. A null asType matches no branch and returns null
	 * without touching the map.
	 */
	private  NamedVariable allocateVariable(String  variableName,NamedVariableType  asType)
	{
		NamedVariable nv=null;
		
		if(asType==NamedVariableType.UnknownType)
		 {
			 nv=new NamedVariable(variableName,this);
			 
			 _variablesPool.remove(variableName);
		     _variablesPool.put(variableName, nv);
		     
		     assignListenersToVariable(nv);
			 
		 }else  if(asType==NamedVariableType.StringType)
		 {
			 StringVariable  stringVariable=new StringVariable(variableName,this);
			 nv=stringVariable;
			 
			 _variablesPool.remove(variableName);
		     _variablesPool.put(variableName, nv);
		     // This runs before any listener is attached, so the fresh variable's notification
		     // reaches no one.
		     stringVariable.setStringValue("");
		     
		     assignListenersToVariable(nv);
			 
		 }else  if(asType==NamedVariableType.ContentValuesType)
		 {
			 nv=new ContentValueVariable(variableName,this);
			 
			 _variablesPool.remove(variableName);
		     _variablesPool.put(variableName, nv);
		     
		     assignListenersToVariable(nv);
		 }
		
		return  nv;
	}
	
	
	/**
	 * Attaches the listener at once when its variable exists. Otherwise it is queued until
	 * allocateVariable creates a variable with that name.
	 */
	public void   addVariableListener(VariableListener  vl)
	{
		NamedVariable  nv=this.getVariable(vl.getWatchedVariable());
		
		if(nv!=null)
		{
			nv.addListener(vl);
		}else
		{
			_variablesListeners.add(vl);
		}
	}
	
	
	private  void assignListenersToVariable(NamedVariable  nv)
	{
		for(VariableListener   v:this._variablesListeners)
		{
			// The match ignores case while map lookups do not, so a listener watching "Total"
			// attaches to a variable allocated as "total".
			if(v.getWatchedVariable().equalsIgnoreCase(nv.getName()))
			{
				nv.addListener(v);
			}
		}
	}
	
	
	/**
	 * For example, a StringVariable asked to become ContentValuesType is replaced by a new, empty
	 * ContentValueVariable. Listeners attached to the old instance are not carried over; only
	 * pending ones are attached.
	 */
	public  NamedVariable  changeVariableType(NamedVariable  namedVariable,  NamedVariableType  targetType)
	{
		
		 // A ConstantValue is not a StringVariable, so asking for StringType replaces it with a
		 // new StringVariable.
		 if(targetType==NamedVariableType.StringType && namedVariable instanceof StringVariable)
		 {
			 return namedVariable;
		 }
		 
		 if(targetType==NamedVariableType.ContentValuesType && namedVariable instanceof ContentValueVariable)
		 {
			 return namedVariable;
		 }
		
		 // Pool listeners are notified only after the replacement is already in the map.
		 NamedVariable  newVariableInstance=allocateVariable(namedVariable.getName(),targetType);
		 
		 notifyPoolListenersOfTypeChange(newVariableInstance);
		 
		 return  newVariableInstance;
	}
	
	
	private  void notifyPoolListenersOfTypeChange(NamedVariable  nv)
	{
		if(_variablePoolListeners!=null)
		{
			for(NamedVariablePoolListener  nvpl:_variablePoolListeners)
			{
				nvpl.notifyVariableTypeChanged(nv);
			}
		}
	}
	
	
	
	/**
	 * Only StringVariable and ConstantValue entries appear in the result, keyed by their map key,
	 * so aliases appear too. Because the same map is cleared and returned on each call, a result
	 * held by a caller is overwritten by the next call.
	 */
	public  ContentValues   getValuesSnapshot()
	{
	   _variablePoolContentSnapshot.clear();
	   
	   for(String  key:_variablesPool.keySet())
	   {
		   NamedVariable  nv=_variablesPool.get(key);
		   
		   if(nv instanceof StringVariable)
		   {
			   StringVariable  sv=(StringVariable)nv;
			   
			   _variablePoolContentSnapshot.put(key, sv.getStringValue());
		     
		   }else  if(nv instanceof ConstantValue)
		   {
			   ConstantValue  sv=(ConstantValue)nv;
			   
			   _variablePoolContentSnapshot.put(key, sv.getStringValue());
		     
		   }
	   }
	   
	   return  _variablePoolContentSnapshot;
		
	}
	
	
	public  enum  NamedVariableType
	{
		UnknownType,
		StringType,
		ContentValuesType
	}
	
}
