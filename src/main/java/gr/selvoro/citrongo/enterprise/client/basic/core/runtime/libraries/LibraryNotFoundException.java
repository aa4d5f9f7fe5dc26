/*
 * Checked exception that carries only a message; it is thrown when a library namespace lookup
 * fails.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries;

public class LibraryNotFoundException extends Exception {

	private static final long serialVersionUID = 6321854337681918402L;

	public LibraryNotFoundException(String detailMessage) {
		super(detailMessage);
	}
	
}
