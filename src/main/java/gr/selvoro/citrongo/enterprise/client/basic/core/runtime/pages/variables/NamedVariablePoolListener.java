/*
 * A callback that NamedVariablePool invokes with the replacement instance after changeVariableType
 * swaps a variable for one of another type.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables;

public interface  NamedVariablePoolListener 
{
	void notifyVariableTypeChanged(NamedVariable  namedVariable);
}
