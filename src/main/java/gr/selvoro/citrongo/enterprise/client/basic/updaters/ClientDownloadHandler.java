/*
 * Callback contract through which ClientDownloadWorker reports a finished download or the kind of
 * failure.
 */
package gr.selvoro.citrongo.enterprise.client.basic.updaters;

public interface ClientDownloadHandler {
    enum ClientDownloadError {
        CommunicationError,
        ApplicationError
    }

    void onClientDownloadCompleted();
    void onClientDownloadError(ClientDownloadError error);
}
