package gr.selvoro.citrongo.enterprise.client.basic.core.iris;

/**
 * Outcome callbacks shared by IrisLocalResourcesWorker and IrisResourcesDownloaderWorker, called
 * on the UI thread.
 */
public interface IrisResourcesDownloadEventHandler {

    /**
     * Resource downloading error enumeration.
     */
	public enum  IrisResourcesDownloadError {
		CommunicationError,
		ApplicationError,
    }
	
	/**
	 * Callbacks for the IRIS resources workers
	 */
	void onIrisResourcesDownloadCompleted();
	void onIrisResourceDownloadError(IrisResourcesDownloadError error);	
}
