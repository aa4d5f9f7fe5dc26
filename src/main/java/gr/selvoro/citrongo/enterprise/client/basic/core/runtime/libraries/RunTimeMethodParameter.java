package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;

/**
 * A raw parameter value plus flags for lazy evaluation and SQL escaping.
 */
public class RunTimeMethodParameter {

	/**
	 * The raw value of the parameter
	 */
	private Object _value;
	
	/**
	 * Defines if the action is dependent on runtime values
	 */
	protected boolean _performLazyEvaluation;
	
	/**
	 * The list of items that need lazy evaluation
	 */
	protected ArrayList<String> _dependencies;
	
	/**
	 * Defines if the action requires that the result value is SQL escaped.
	 */
	protected boolean _requiresSQLEscaping;
	
	/**
	 * Default class constructor. Initializes the parameter data structure
	 * @param value The raw value of the parameter.
	 */
	public RunTimeMethodParameter(Object value) {
		// This constructor never flags lazy evaluation or escaping.
		_value = value;
		_performLazyEvaluation = false;
		_requiresSQLEscaping = false;
	}
	
	/**
	 * Class constructor that defines the parameter raw value, tells if the parameter 
	 * requires lazy evaluation and if it requires SQL Escaping.
	 * @param value The raw value of the parameter.
	 * @param containsLazyEvaluatedItems Tells if the parameter has lazy evaluated items. 
	 * @param escapeRequired Defines if the parameter requires SQL escaping.
	 */
	public RunTimeMethodParameter(Object value, boolean containsLazyEvaluatedItems, boolean escapeRequired) {
		_value = value;
		// Setting the flag here does not create the dependency list, so getLazyEvaluationItems
		// still returns null.
		_performLazyEvaluation = containsLazyEvaluatedItems;
		_requiresSQLEscaping = escapeRequired;
	}
	
	/**
	 * Returns the value of the parameter when executing the runtime method. This method can be overwritten
	 * by derived parameter classes.
	 * @param vmec The runtime environment on which the parameter is evaluated.
	 * @return The value of the parameter.
	 */
	public Object getValue(VirtualMachineExecutionContext vmec) {
		// The base class ignores vmec and returns the raw value.
		return _value;
	}
	
	/**
	 * Replaces the raw parameter value with a new one.
	 * @param newValue The new value of the parameter.
	 */
	public void replaceValue(Object newValue) { _value = newValue; }
	
	/**
	 * Marks the parameter for lazy evaluation and records the dependency
	 * @param dependency The name of the dependency
	 */
	public void performLazyEvaluation(String dependency) {
		// The list is created on first use. Each call appends, so duplicates are kept.
		if(_dependencies == null) _dependencies = new ArrayList<String>();
		
		_performLazyEvaluation = true;
		_dependencies.add(dependency);
	}
	
	/**
	 * Boolean value that signifies if the runtime method depends on runtime values
	 * @return True or false
	 */
	public boolean shouldBeLazyEvaluated() {
		return _performLazyEvaluation;
	}
	
	/**
	 * Returns the list of runtime dependencies
	 * @return The array of runtime dependencies
	 */
	public ArrayList<String> getLazyEvaluationItems() {
		// Null until performLazyEvaluation has been called.
		return _dependencies;
	}
	
	/**
	 * Defines if a parameter requires SQL escaping.
	 * 
	 * @param escapeRequired If true the result value requires processing.
	 */
	public void requiresSQLEscaping(boolean escapeRequired) {
		_requiresSQLEscaping = escapeRequired;
	}
	
	/**
	 * Returns true if the result of this method has to be SQL escaped.
	 * @return True or false.
	 */
	public boolean shouldBeSQLEscaped() {
		return _requiresSQLEscaping;
	}
}
