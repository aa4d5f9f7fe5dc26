/*
 * Checked exception that can carry a message; both of its constructors are package-private.
 */
package gr.selvoro.citrongo.enterprise.client.basic.crypto.ssl;

public class PinEntryException extends Exception {
    PinEntryException()
    {

    }
    PinEntryException(String s)
    {
        super(s);
    }
}
