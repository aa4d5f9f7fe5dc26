package com.valrofen.tgv.lib.screen;

import java.util.EventObject;

/**
 * Event indicating a rotation or a resize of the WebView component has occurred.
 */
public class TGVScreenResizedEvent extends EventObject {
    /** The x coordinate of the top left corner. */
    private final int topLeftX;
    /** The y coordinate of the top left corner. */
    private final int topLeftY;
    /** Width of the resized WebView component. */
    private final int width;
    /** Height of the resized WebView component. */
    private final int height;
    /** The type of the rotation. */
    private final TGVScreenRotationType rotationType;
    /** The result of the resize. */
    private final boolean result;

    /**
     * Instantiates a new resized event object.
     * 
     * @param source
     *            the event source
     * @param topLeftX
     *            the x coordinate of the top left corner
     * @param topLeftY
     *            the y coordinate of the top left corner
     * @param width
     *            width of the resized WebView component
     * @param height
     *            height of the resized WebView component
     * @param rotationType
     *            type of the current rotation type
     * @param result
     *            the result of the resize
     */
    TGVScreenResizedEvent(Object source, int topLeftX, int topLeftY, int width, int height,
            TGVScreenRotationType rotationType, boolean result) {
        // The same event serves both rotations and resizes, so width and height describe the
        // component after either change.
        super(source);
        this.topLeftX = topLeftX;
        this.topLeftY = topLeftY;
        this.width = width;
        this.height = height;
        this.rotationType = rotationType;
        // result is stored as given. Listeners must check it, since the event carries whatever
        // outcome was reported, not only successes.
        this.result = result;
    }

    /**
     * Gets the x coordinate of the top left corner.
     * 
     * @return The x coordinate
     */
    public int getTopLeftX() {
        return topLeftX;
    }

    /**
     * Gets the y coordinate of the top left corner.
     * 
     * @return The y coordinate
     */
    public int getTopLeftY() {
        return topLeftY;
    }

    /**
     * Gets the width of the resized WebView component.
     * 
     * @return The width of the WebView component
     */
    public int getWidth() {
        return width;
    }

    /**
     * Gets the height of the resized WebView component.
     * 
     * @return The height of the WebView component
     */
    public int getHeight() {
        return height;
    }

    /**
     * Gets the rotation type.
     * 
     * @return The type of the rotation
     */
    public TGVScreenRotationType getRotationType() {
        // Never null when built by TGVScreen, which rejects unknown rotation codes before creating
        // the event.
        return rotationType;
    }

    /**
     * Gets the result of the resize.
     * 
     * @return The result
     */
    public boolean getResult() {
        return result;
    }
}
