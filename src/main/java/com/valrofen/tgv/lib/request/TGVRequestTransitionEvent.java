package com.valrofen.tgv.lib.request;

/**
 * The call-back event for transition request
 */
public class TGVRequestTransitionEvent extends TGVRequestResultEvent {
    /** The target url. */
    private final String targetUrl;
    /** The postbuf sent to the URL. */
    private final String postbuf;
    /** The frame. */
    private final boolean frame;
    /** Transition type. */
    private final TGVRequestTransitionType type;
    /** Response mode. */
    private TGVRequestTransitionResponse response;

    /**
     * Constructor with the specified event source, user request event cause, target URL, postbuf sent to the URL, a
     * flag indicating URL request originated from a frame and the transition type.
     * 
     * @param source
     *            event source
     * @param userRequest
     *            user request event cause
     * @param targetUrl
     *            target URL
     * @param postbuf
     *            postbuf sent to the URL
     * @param frame
     *            a flag indicating URL request originated from frame
     * @param type
     *            the transition type
     */
    TGVRequestTransitionEvent(final Object source, final TGVUserRequest userRequest, final String targetUrl,
            final String postbuf, final boolean frame, final TGVRequestTransitionType type) {
        super(source, userRequest);
        this.targetUrl = targetUrl;
        this.postbuf = postbuf;
        this.frame = frame;
        this.type = type;
        // The transition response defaults to ACCEPT and stays so unless a listener changes it. It
        // is separate from the inherited result, which starts as ACCEPTED and is set
        // independently.
        this.response = TGVRequestTransitionResponse.ACCEPT;
    }

    /**
     * Get the target URL to be matched for.
     * 
     * @return The URL to be matched
     */
    public String getTargetUrl() {
        return targetUrl;
    }

    /**
     * Gets the postbuf sent to the URL.
     * 
     * @return The postbuf
     */
    public String getPostbuf() {
        return postbuf;
    }

    /**
     * Gets the frame flag.
     * 
     * @return The frame flag
     */
    public boolean getFrame() {
        return frame;
    }

    /**
     * Type of transition.
     * 
     * @return type
     */
    public TGVRequestTransitionType getType() {
        return type;
    }

    /**
     * Get the current action to be taken for the URL.
     * 
     * @return The response
     */
    public TGVRequestTransitionResponse getResponse() {
        return response;
    }

    /**
     * Sets the response for the transaction mode of URL.
     * 
     * @param result
     *            the new response
     */
    public void setResponse(TGVRequestTransitionResponse result) {
        // Only the response changes; the URL, postbuf, frame flag and type stay as constructed.
        this.response = result;
    }
}
