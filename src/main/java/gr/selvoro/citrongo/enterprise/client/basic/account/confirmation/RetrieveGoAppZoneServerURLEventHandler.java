/*
 * A callback pair for retrieving a server URL: one method for a completed retrieval and one for an
 * error, each given the status.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.confirmation;

public interface RetrieveGoAppZoneServerURLEventHandler {
    void onRetrieveGoAppZoneServerURLCompleted(RetrieveGoAppZoneServerURLStatus status);

    void onRetrieveGoAppZoneServerURLError(RetrieveGoAppZoneServerURLStatus status);
}
