package com.valrofen.tgv.lib.request;

/**
 * Call-back event for input string request.
 **/
public class TGVRequestString extends TGVRequestResultEvent {
    /** The default string. */
    private final String stringDefault;
    /** The caption. */
    private final String caption;
    /** The maximum number of chars. */
    private final int maxChar;
    /** True to multiline. */
    private final boolean multiline;
    /** True to secret. */
    private final boolean secret;
    /** The response. */
    private String response;

    /**
     * Constructor with the specified event source, user request event cause, default string, dialog caption, maximum
     * number of chars, whether to multiline (true) or not (false) and whether to secret value (true) or not (false).
     * 
     * @param source
     *            event source
     * @param userRequest
     *            user request event cause
     * @param stringDefault
     *            the default string
     * @param caption
     *            the dialog caption
     * @param maxChar
     *            the maximum number of chars
     * @param multiline
     *            True to multiline
     * @param secret
     *            True to secret
     */
    TGVRequestString(final Object source, final TGVUserRequest userRequest, final String stringDefault,
            final String caption, final int maxChar, final boolean multiline, final boolean secret) {
        // Parameter order matters here. stringDefault and caption are both strings, and multiline
        // and secret are both booleans, so swapped arguments compile silently.
        super(source, userRequest);
        this.stringDefault = stringDefault;
        // The response starts as the default string, so if no handler calls setResponse,
        // getResponse returns the default.
        this.response = stringDefault;
        this.caption = caption;
        this.maxChar = maxChar;
        this.multiline = multiline;
        this.secret = secret;
    }

    /**
     * Get the default string.
     * 
     * @return default string
     */
    public String getDefaultString() {
        return stringDefault;
    }

    /**
     * Get the dialog caption.
     * 
     * @return dialog caption
     */
    public String getCaption() {
        return caption;
    }

    /**
     * Get the maximum number of chars.
     * 
     * @return maximum number of chars
     */
    public int getMaxChar() {
        return maxChar;
    }

    /**
     * Gets a value indicating whether the multiline.
     * 
     * @return True if the multiline, false if not
     */
    public boolean getMultiline() {
        return multiline;
    }

    /**
     * Gets a value indicating whether the secret.
     * 
     * @return True if the secret, false if not
     */
    public boolean getSecret() {
        return secret;
    }

    /**
     * Get the response string.
     * 
     * @return response string
     */
    public String getResponse() {
        return response;
    }

    /**
     * Sets the response string.
     * 
     */
    public void setResponse(String response) {
        // Overwrites the default. Passing null clears the response rather than restoring the
        // default.
        this.response = response;
    }
}
