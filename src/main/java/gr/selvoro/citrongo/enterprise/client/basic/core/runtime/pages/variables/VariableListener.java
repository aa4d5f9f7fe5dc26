/*
 * Watches one variable by name. When notified of a change, it runs a named action in its own scope
 * through the VirtualMachine execution context. NamedVariablePool matches it to variables through
 * getWatchedVariable.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

public class  VariableListener 
{
	   
	private  String   _watchedVariable;
	private  String   _onChangeAction;
	private  String   _scope;
	
	/**
	 * Only the scope is kept, and listenerId is not stored.
	 */
	public  VariableListener(String  listenerId, String  scope)
	{
	  _scope=scope;
	}
	
	
	public void setWatchedVariable(String  var)
	{
	   _watchedVariable=var;
	}
	
	
	/**
	 * NamedVariablePool calls equalsIgnoreCase on this value, so it must be set before the
	 * listener is queued in the pending list.
	 */
	public  String  getWatchedVariable()
	{
		return  _watchedVariable;
	}
	
	
	public  void  setOnChangeAction(String onChangeAction)
	{
		_onChangeAction=onChangeAction;
	}

	public  String  getOnChangeAction()
	{
		return  _onChangeAction;
	}
	
	
	
	/**
	 * The action runs in the listener's scope with a null third argument, and the changed variable
	 * passed in plays no part. With no action set, the call does nothing.
	 */
	public  void  notifyChange(NamedVariable  nv)
	{
		if(_onChangeAction!=null){
			VirtualMachine
					.getVMExecutionContext()
					.executeAction(_scope , _onChangeAction, null);
		}
	}
}
