package gr.selvoro.citrongo.enterprise.client.basic.core.iris;

/**
 * Receives the outcome of IrisParseWorker on the UI thread.
 */
public interface IrisParseEventHandler {

    /**
     * Parse error enumeration.
     */
	public enum  IrisParseError {
		ParseError,
		ContentError
    }
	
	/**
	 * Callbacks for the IRIS parse worker
	 */
	void onIrisParseCompleted();
	void onIrisParseError(IrisParseError error);
}
