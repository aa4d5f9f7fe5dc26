package com.valrofen.tgv.lib.request;

/**
 * Call-back event for excel cell edit request.
 **/
public class TGVRequestExcelCellEdit extends TGVRequestResultEvent {
    /** The default string. */
    private final String stringDefault;
    /** The caption. */
    private final String caption;
    /** The maximum number of chars. */
    private final int maxChar;
    /** True to multiline. */
    private final boolean multiline;
    /** The categories. */
    private final ExcelFormulaCategory[] categories;
    /** Type of the cell. */
    private final TGVRequestExcelCellCategory cellCategory;
    /** The response. */
    private String response;

    /**
     * Constructor with the specified event source, user request event cause, default string, dialog caption, maximum
     * number of chars, whether to multiline (true) or not (false), formula categories and cell category.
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
     * @param categories
     *            the formula categories, copied into this event
     * @param cellType
     *            the category of the cell
     */
    TGVRequestExcelCellEdit(final Object source, final TGVUserRequest userRequest, final String stringDefault,
            final String caption, final int maxChar, final boolean multiline, final Object[] categories,
            final TGVRequestExcelCellCategory cellType) {
        // Constructors are package-private, so only code in this package creates these events.
        // stringDefault and caption are both strings, so swapping those two arguments compiles
        // without complaint.
        super(source, userRequest);
        this.stringDefault = stringDefault;
        // The response starts as the default string, so a handler that never calls setResponse
        // hands back the default unchanged.
        this.response = stringDefault;
        this.caption = caption;
        this.maxChar = maxChar;
        this.multiline = multiline;
        this.cellCategory = cellType;
        // categories must not be null, since its length is read here. Elements are copied into a
        // new array, so later changes to the caller's array do not reach this event. An element
        // that is not an ExcelFormulaCategory makes arraycopy throw ArrayStoreException.
        this.categories = new ExcelFormulaCategory[categories.length];
        if (this.categories != null)
            System.arraycopy(categories, 0, this.categories, 0, categories.length);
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
     * Gets the categories.
     * 
     * @return The categories
     */
    public ExcelFormulaCategory[] getCategories() {
        // Returns this event's own array, so changes made through it are seen by every later
        // caller.
        return categories;
    }

    /**
     * Gets the type of the cell.
     * 
     * @return The type of the cell
     */
    public TGVRequestExcelCellCategory getCellCategory() {
        return cellCategory;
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
        this.response = response;
    }
}
