/*
 * Checked exception carrying only a message, for when root access is denied.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.roottools;

public class RootDeniedException extends Exception {

	private static final long serialVersionUID = -8713947214162841310L;

	public RootDeniedException(String error) {
		super(error);
	}

}
