package com.valrofen.tgv.lib.screen;

import java.util.EventObject;

/**
 * Event indicating that the contents of the destinations buffer has been written with captured screen image.
 */
public class TGVScreenCaptureEvent extends EventObject {
    /** The number of bytes written to the destination buffer. */
    private final int bytesWritten;
    /** The width of the screen buffer (image). */
    private final int width;
    /** The height of the screen buffer (image). */
    private final int height;
    /** The destination buffer object. */
    private final byte[] dest;

    /**
     * Instantiates a new screen capture event object.
     * 
     * @param source
     *            event source
     * @param bytesWritten
     *            the number of bytes written to the destination buffer
     * @param width
     *            the width of the screen buffer (image)
     * @param height
     *            the height of the screen buffer (image)
     * @param dest
     *            the destination buffer to which the contents have been captured and written to
     */
    TGVScreenCaptureEvent(Object source, int bytesWritten, int width, int height, byte[] dest) {
        super(source);
        this.bytesWritten = bytesWritten;
        this.width = width;
        this.height = height;
        // Keeps the caller's array itself, not a copy, so getDest returns the very buffer passed
        // in, and later writes to it show through.
        this.dest = dest;
    }

    /**
     * Gets the number of bytes written to the destination buffer.
     * 
     * @return The number of bytes
     */
    public int getBytesWritten() {
        // Only the first bytesWritten bytes of dest hold captured data; the array may be longer.
        return bytesWritten;
    }

    /**
     * Gets the width of the screen buffer (image).
     * 
     * @return The width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Gets the height of the screen buffer (image).
     * 
     * @return The height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Gets the destination buffer to which the contents have been written.
     * 
     * @return The destination buffer
     */
    public byte[] getDest() {
        return dest;
    }
}
