package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries;

/**
 * A string-valued parameter. It adds no behaviour to the base class.
 */
public class RunTimeMethodReferenceParameter extends RunTimeMethodParameter {

	/**
	 * Class constructor that defines the parameter raw value.
	 * @param value The raw value of the parameter.
	 */
	public RunTimeMethodReferenceParameter(String value) {
		super(value);
	}
}
