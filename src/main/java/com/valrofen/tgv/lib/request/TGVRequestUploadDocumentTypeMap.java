package com.valrofen.tgv.lib.request;

import com.valrofen.tgv.lib.TGVEnumMap;

/**
 * This class maps the native enumerates {@code TGVRequestUploadDocumentType} definitions with Java Enumerates
 */
public final class TGVRequestUploadDocumentTypeMap extends TGVEnumMap<TGVRequestUploadDocumentType> {
    /** The singleton instance. */
    private static TGVRequestUploadDocumentTypeMap instance;

    /**
     * Instantiates a new TGVRequest upload document type map.
     * 
     */
    private TGVRequestUploadDocumentTypeMap() {
        super(TGVRequestUploadDocumentType.class);
    }

    /**
     * Gets the singleton instance of this map.
     * 
     * @return The instance
     */
    public synchronized static TGVRequestUploadDocumentTypeMap getInstance() {
        // The class lock makes the first-use check and creation atomic, so all callers get the
        // same map.
        if (instance == null) {
            instance = new TGVRequestUploadDocumentTypeMap();
        }
        return instance;
    }
}
