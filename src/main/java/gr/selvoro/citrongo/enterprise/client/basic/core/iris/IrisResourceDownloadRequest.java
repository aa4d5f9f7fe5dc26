package gr.selvoro.citrongo.enterprise.client.basic.core.iris;

/**
 * Holds the state of one resource download. The worker sets both success flags, and both must be
 * true for the download to count as completed.
 */
public class IrisResourceDownloadRequest {

    private String _uri;
    private String _destination;
    private boolean _isDownloadedSuccessfully;
    private boolean _isPostOperationCompletedSuccessfully;
    private AdditionalOperation _postDownloadOperation;

    /**
     * Defines additional operations that need to take place after a download succeeds.
     */
    public enum  AdditionalOperation {
        /**
         * With NONE the download alone completes the request. With UNZIP the file is extracted
         * into a folder named after its base name and then deleted.
         */
        NONE,
        UNZIP
    }

    /**
     * Creates a download request.
     *
     * @param uri - the resource uri to download.
     * @param destinationFile - the file that will store the downloaded uri
     * @param postDownloadOperation - the additional operation needed to be completed after successful resource download
     */
    public IrisResourceDownloadRequest(String uri, String destinationFile, AdditionalOperation postDownloadOperation) {

        _uri = uri;
        // The worker resolves this name against the store data directory.
        _destination = destinationFile;
        // Both flags start false, so a request that was never processed reads as failed.
        _isDownloadedSuccessfully = false;
        _isPostOperationCompletedSuccessfully = false;
        _postDownloadOperation = postDownloadOperation;
    }

    public String getUri() {
        return _uri;
    }

    public String getDestinationFile() {
        return _destination;
    }

    public AdditionalOperation getPostOperation() { return _postDownloadOperation; }

    public void setFileDownloadedSuccesfully(boolean isDownloadedSuccessfully) {
        _isDownloadedSuccessfully = isDownloadedSuccessfully;
    }

    public boolean getFileDownloadedSuccesfully() {
        return _isDownloadedSuccessfully;
    }

    public void setPostOperationCompletedSuccesfully(boolean isPostOperationCompletedSuccessfully) {
        _isPostOperationCompletedSuccessfully = isPostOperationCompletedSuccessfully;
    }

    public boolean getPostOperationCompletedSuccesfully() {
        return _isPostOperationCompletedSuccessfully;
    }
}
