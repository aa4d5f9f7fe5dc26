package com.valrofen.tgv.lib.request;

/**
 * Call-back event for upload document of computer to browser request.
 */
public class TGVRequestUploadDocument extends TGVRequestResultEvent {
    /** Temporary uri to the document file being uploaded. */
    private final String fileNameTemp;
    /** The path to document file being uploaded on the local file system. */
    private final String fileNameOriginal;
    /** The MIME type of the file being uploaded. */
    private final String mime;
    /** The type of upload. */
    private final TGVRequestUploadDocumentType type;
    /** The uri of the document file that will be sent to the tgv browser process. */
    private String fileNameNew;

    /**
     * Constructor with the specified event source, user request event cause, original file name, temporary file name,
     * mime type of the file being uploaded and the type of upload.
     * 
     * @param source
     *            event source
     * @param userRequest
     *            user request event cause
     * @param fileNameOriginal
     *            the path of the document file on the local file system
     * @param fileNameTemp
     *            the temporary URI of the document file
     * @param mime
     *            the MIME type of the file being uploaded.
     * @param type
     *            the type of the upload
     */
    TGVRequestUploadDocument(final Object source, final TGVUserRequest userRequest, final String fileNameOriginal,
            final String fileNameTemp, final String mime, final TGVRequestUploadDocumentType type) {
        super(source, userRequest);
        // The original path comes before the temporary URI in the parameter list, the reverse of
        // the field order. Both are strings, so a swap compiles silently.
        this.fileNameOriginal = fileNameOriginal;
        this.fileNameTemp = fileNameTemp;
        this.mime = mime;
        this.type = type;
        // Starts null and stays null until a handler calls setFileNameNew, so readers must treat
        // null as no replacement URI given.
        this.fileNameNew = null;
    }

    /**
     * Get the path of the document file to be uploaded on the local file system.
     * 
     * @return local file path
     */
    public String getFileNameOriginal() {
        return fileNameOriginal;
    }

    /**
     * Get the temporary uri of the document file being uploaded.
     * 
     * @return document path
     */
    public String getFileNameTemp() {
        return fileNameTemp;
    }

    /**
     * Get the mime type of the document file being uploaded.
     * 
     * @return document mime type
     */
    public String getMime() {
        return mime;
    }

    /**
     * Gets the type of upload.
     * 
     * @return The type
     */
    public TGVRequestUploadDocumentType getType() {
        return type;
    }

    /**
     * Get the uri of the document file that will be sent to the tgv browser process.
     * 
     * @return document path
     */
    public String getFileNameNew() {
        return fileNameNew;
    }

    /**
     * Sets the uri of the document file that will be sent to the tgv browser process.
     * 
     * @param fileNameNew
     *            the new file name
     */
    public void setFileNameNew(String fileNameNew) {
        // This is the only mutable field. The original path, temporary URI, MIME type and upload
        // type stay as constructed.
        this.fileNameNew = fileNameNew;
    }
}
