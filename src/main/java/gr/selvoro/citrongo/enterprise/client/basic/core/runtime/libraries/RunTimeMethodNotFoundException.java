/*
 * Checked exception with only a message; DynamicLibrary.function declares it for when a function
 * name cannot be resolved.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries;

public class RunTimeMethodNotFoundException extends Exception {

	private static final long serialVersionUID = -5108544516875288899L;

	public RunTimeMethodNotFoundException(String detailMessage) {
		super(detailMessage);
	}
	
}
