package com.valrofen.tgv.lib.request;

import java.util.EventObject;

/**
 * Super class for call-back event for various requests.
 */
public class TGVRequestResultEvent extends EventObject {
    /** The user's request. */
    private final TGVUserRequest userRequest;
    /** The result of handling this type of request. */
    private TGVRequestResultType result;

    /**
     * Constructor with the specified event source, and user request event cause.
     * 
     * @param source
     *            event source
     * @param userRequest
     *            user request event cause
     */
    TGVRequestResultEvent(final Object source, final TGVUserRequest userRequest) {
        super(source);
        this.userRequest = userRequest;
        // Every request starts out ACCEPTED, so a listener that never calls setResult leaves the
        // request accepted.
        result = TGVRequestResultType.ACCEPTED;
    }

    /**
     * Get the user request leading to this event.
     * 
     * @return user request
     */
    protected TGVUserRequest getUserRequest() {
        // Protected, so only subclasses and classes in this package can read the originating
        // request. It is fixed at construction.
        return userRequest;
    }

    /**
     * Gets the result of handling this request.
     * 
     * @return The result
     */
    public TGVRequestResultType getResult() {
        return result;
    }

    /**
     * Sets the result of the handled request.
     * 
     * @param result
     *            the result to set
     */
    public void setResult(TGVRequestResultType result) {
        this.result = result;
    }
}
