package com.valrofen.tgv.lib.request;

/**
 * Call-back event for get clipboard request.
 */
public class TGVRequestGetClipboard extends TGVRequestResultEvent {
    /** The clipboard text. */
    private String clipboardText;

    /**
     * Constructor with the specified event source, and user request event cause.
     * 
     * @param source
     *            event source
     * @param userRequest
     *            user request event cause
     */
    TGVRequestGetClipboard(final Object source, final TGVUserRequest userRequest) {
        super(source, userRequest);
    }

    /**
     * Gets the clipboard text.
     * 
     * @return response clipboard text
     */
    public String getResponse() {
        // Null until a handler calls setResponse; there is no default clipboard text.
        return clipboardText;
    }

    /**
     * Sets the clipboard text.
     * 
     */
    public void setResponse(String text) {
        // Replaces any earlier value; null is stored as given.
        this.clipboardText = text;
    }
}
