package com.valrofen.tgv.lib.request;

/**
 * Call-back event for search next page request.
 */
public class TGVRequestSearchNextPageEvent extends TGVRequestResultEvent {
    /** The page to be loaded. */
    private final int page;

    /**
     * Constructor with the specified event source, user request event cause and page number of the search result.
     * 
     * @param source
     *            event source
     * @param userRequest
     *            user request event cause
     * @param page
     *            page number of search result
     */
    TGVRequestSearchNextPageEvent(final Object source, final TGVUserRequest userRequest, final int page) {
        super(source, userRequest);
        // The page number is stored without a range check, so zero or negative values pass through
        // unchanged.
        this.page = page;
    }

    /**
     * Get the page of the browser for which the search result must be loaded.
     * 
     * @return page number of search result
     */
    public int getPage() {
        return page;
    }
}
