package com.valrofen.tgv.lib.screen;

import java.util.EventObject;

/**
 * Event indicating a page change has occurred.
 */
public class TGVScreenPageChangeEvent extends EventObject {
    /** The type of the source of page change. */
    private final TGVScreenPageChangeType source;
    /** The page number of the page change. */
    private final int page;

    /**
     * Instantiates a new screen page-change event.
     * 
     * @param sourceObject
     *            the event source
     * @param source
     *            the source of the page change
     * @param page
     *            the page number
     */
    TGVScreenPageChangeEvent(Object sourceObject, TGVScreenPageChangeType source, int page) {
        super(sourceObject);
        // This private field hides EventObject's source field. getSource still returns the event
        // source object, while getChangeSource returns the page-change type.
        this.source = source;
        this.page = page;
    }

    /**
     * Gets the source of the page change.
     * 
     * @return The source of the page change
     */
    public TGVScreenPageChangeType getChangeSource() {
        return source;
    }

    /**
     * Gets the current page number.
     * 
     * @return current page number
     */
    public int getCurrentPage() {
        return page;
    }
}
