package gr.selvoro.citrongo.enterprise.client.basic.networking;

import java.io.IOException;

/**
 * This object is used when the server returns with an error for the request we expect a success result.
 */
@SuppressWarnings("serial")
public class InternalGOServerException extends IOException {
    /**
     * Because this extends IOException, any handler that catches IOException also catches it.
     */
    public InternalGOServerException() {
        super();
    }

    public InternalGOServerException(String msg) {
        super(msg);
    }
}
