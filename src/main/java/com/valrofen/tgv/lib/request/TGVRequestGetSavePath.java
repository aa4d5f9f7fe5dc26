package com.valrofen.tgv.lib.request;

/**
 * Call-back event for get save path request.
 */
public class TGVRequestGetSavePath extends TGVRequestResultEvent {
    /** The returned file path. */
    private String returnedFilePath;
    /** The suggested file name. */
    private String suggestedFileName;

    /**
     * Constructor.
     * 
     * @param source
     *            event source
     * @param userRequest
     *            user request event cause
     * @param suggestedFileName
     *            suggested name of the file to save
     */
    TGVRequestGetSavePath(final Object source, final TGVUserRequest userRequest, final String suggestedFileName) {
        super(source, userRequest);
        // The suggested name is never reassigned after construction, even though the field is not
        // final.
        this.suggestedFileName = suggestedFileName;
    }

    /**
     * Gets the returned file path.
     * 
     * @return The returned file path
     */
    public String getResponse() {
        // Null until a handler calls setResponse; the suggested name is not used as a fallback.
        return returnedFilePath;
    }

    /**
     * Sets the returned file path.
     * 
     * @param filepath
     *            the file path
     */
    public void setResponse(String filepath) {
        this.returnedFilePath = filepath;
    }

    /**
     * Gets the suggested file name.
     * 
     * @return The suggested file name
     */
    public String getSuggestedFileName() {
        return suggestedFileName;
    }
}
