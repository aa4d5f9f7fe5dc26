package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries;

import android.content.ContentValues;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

/**
 * A parameter whose value is a map of string elements. The raw value given to the constructor is
 * kept, but getValue ignores it.
 */
public class RunTimeMethodArrayParameter extends RunTimeMethodParameter {
	private ContentValues _elements;
	
	public RunTimeMethodArrayParameter(Object value) {
		super(value);
		_elements = new ContentValues();
	}

	/**
	 * Adds an element to the parameter
	 * @param key Key of the element
	 * @param value Value of the element
	 */
	public void putElement(String key, String value) {
		// An existing key is overwritten.
		_elements.put(key, value);
	}
	
	/**
	 * Get all values of the array
	 * @return ContentValues The map with all element parameters
	 */
	public ContentValues getElements() {
		return _elements;
	}
	
	/**
	 * Returns the value of the parameter when executing the runtime method.
	 * @param vmec Not used in this class.
	 * @return The map with all element parameters.
	 */
	@Override
	public Object getValue(VirtualMachineExecutionContext vmec) {
		// Returns the live map, not a copy.
		return _elements;
	}
}
