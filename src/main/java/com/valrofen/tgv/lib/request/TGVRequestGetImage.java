package com.valrofen.tgv.lib.request;

/**
 * Call-back event for get image request.
 */
public class TGVRequestGetImage extends TGVRequestResultEvent {
    /** The image type. */
    private final TGVRequestImageType type;
    /** URI of the image file. */
    private String imageuri;

    /**
     * Constructor with the specified event source, user request event cause, and an image type.
     * 
     * @param source
     *            event source
     * @param userRequest
     *            user request event cause
     * @param type
     *            request mode
     */
    TGVRequestGetImage(final Object source, final TGVUserRequest userRequest, final TGVRequestImageType type) {
        super(source, userRequest);
        // The image type is fixed at construction; only the URI is filled in by the handler.
        this.type = type;
    }

    /**
     * Get the user response image URI.
     * 
     * @return response image URI
     */
    public String getResponse() {
        // Null until a handler calls setResponse, so callers must treat null as no image supplied.
        return imageuri;
    }

    /**
     * Sets the user inserted image uri.
     * 
     * @param uri
     *            the image uri to set
     */
    public void setResponse(String uri) {
        this.imageuri = uri;
    }

    /**
     * Gets the image type.
     * 
     * @return the image type.
     */
    public TGVRequestImageType getImageType() {
        return type;
    }
}
