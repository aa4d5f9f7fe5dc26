/*
 * A pool variable holding one string, which starts as "". Setting the value normally notifies
 * listeners, but one overload can skip the notification. Copies keep the name, pool, listeners and
 * value.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables;

public class StringVariable extends    NamedVariable
{
	private  String  _value;
	
	
	public StringVariable(StringVariable other) {
		super(other);
		// A null source keeps the "" default instead of null.
		this._value="";
	   	if(other!=null) {
	   		this._value=other._value;
	   	}
	}
	
	public StringVariable( String name,  NamedVariablePool  namedVariablePool)
	{
	   super(name,namedVariablePool);
	   
	   _value="";
	}
	
	
	public void  setStringValue(String  value)
	{
		_value=value;
		
		notifyListeners();
	}
	
	
	/**
	 * Passing false updates the value without running any listener action.
	 */
	public void  setStringValue(String  value,boolean notify)
	{
		_value=value;
		
		if (notify) {
			notifyListeners();
		}
	}
	
	public  String getStringValue()
	{
		return  _value;
	}
	
    @Override
    public StringVariable createCopy() {
    	return new StringVariable(this);
    }
}
