/*
 * A named variable holding a single string that a pool can own. Setting the value notifies every
 * attached listener. The copy constructor carries over the name, owner pool, listeners and value.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables;

public class ConstantValue extends  NamedVariable
{
	private  String  _value;
	
	public ConstantValue( String name,  NamedVariablePool  namedVariablePool)
	{
		super(name,namedVariablePool);
	}
	
	public ConstantValue(ConstantValue other) {
		super(other);
    	// A null source leaves the value null, whereas StringVariable starts from "".
    	if(other!=null) {
    		this._value=other._value;
    	}
	}
	
	
	public void  setStringValue(String  value)
	{
		_value=value;
		notifyListeners();
	}

	public  String getStringValue()
	{
		return  _value;
	}
	
    @Override
    public ConstantValue createCopy() {
    	return new ConstantValue(this);
    }
}
