/*
 * Lazily created singleton with calls to register, query and complete requests by transaction ID;
 * the query returns false for every ID, and the other two calls store nothing.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services;

public class UniqueRequestGuard {
    private static UniqueRequestGuard _instance;

    private UniqueRequestGuard() {

    }

    public static UniqueRequestGuard getInstance() {
        if (_instance == null) {
            _instance = new UniqueRequestGuard();
        }

        return _instance;
    }

    public void addTransactionId(String tId) {

    }

    public boolean isInProgressRequestWithId(String tId) {
        return false;
    }

    public void completedRequestWithId(String tId) {

    }
}
