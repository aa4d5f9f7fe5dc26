package com.valrofen.tgv.lib.request;

import com.valrofen.tgv.lib.TGVEnumMap;

/**
 * This class maps the native enumerates {@code TGVRequestImageType} definitions with Java Enumerates
 */
public final class TGVRequestImageTypeMap extends TGVEnumMap<TGVRequestImageType> {
    /** The singleton instance. */
    private static TGVRequestImageTypeMap instance;

    /**
     * Instantiates a new TGVRequest image type map.
     * 
     */
    private TGVRequestImageTypeMap() {
        super(TGVRequestImageType.class);
    }

    /**
     * Gets the singleton instance of this map.
     * 
     * @return The instance
     */
    public synchronized static TGVRequestImageTypeMap getInstance() {
        // Created lazily under the class lock, so concurrent first calls still build just one map
        // and every caller shares it.
        if (instance == null) {
            instance = new TGVRequestImageTypeMap();
        }
        return instance;
    }
}
