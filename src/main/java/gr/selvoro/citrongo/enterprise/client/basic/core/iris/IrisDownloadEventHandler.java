/*
 * Callback pair reporting a download's result as a string, or one of two error kinds.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.iris;

public interface IrisDownloadEventHandler {
	
	public enum IrisDownloadError{
		CommunicationError,
		ApplicationError
	}

	void onIrisDownloadCompleted(String irisContents);
	
	void onIrisDownloadError(IrisDownloadError error);
}
