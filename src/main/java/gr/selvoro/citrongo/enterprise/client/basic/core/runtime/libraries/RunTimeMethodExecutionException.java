/*
 * Checked exception with only a message; RunTimeMethod.withParams declares it for failures while a
 * method runs.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries;

public class RunTimeMethodExecutionException extends Exception {

	private static final long serialVersionUID = -8799439831358622199L;

	public RunTimeMethodExecutionException(String detailMessage) {
		super(detailMessage);
	}
	
}
