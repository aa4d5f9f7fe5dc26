/*
 * Checked exception with a message; getColumnDefinition throws it for a column without a name.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.storage.vmutils;

public class VMDBException extends Exception {

	private static final long serialVersionUID = 5662564348365834504L;

	public VMDBException(String message) {
		super(message);
	}
}
