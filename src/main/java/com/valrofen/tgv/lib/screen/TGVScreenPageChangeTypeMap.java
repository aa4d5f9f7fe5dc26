package com.valrofen.tgv.lib.screen;

import com.valrofen.tgv.lib.TGVEnumMap;

/**
 * This class maps the native enumerates {@code TGVScreenPageChangeType} definitions with Java Enumerates
 */
public final class TGVScreenPageChangeTypeMap extends TGVEnumMap<TGVScreenPageChangeType> {
    /** The singleton instance. */
    private static TGVScreenPageChangeTypeMap instance;

    /**
     * Instantiates a new TGV screen page change type map.
     * 
     */
    private TGVScreenPageChangeTypeMap() {
        super(TGVScreenPageChangeType.class);
    }

    /**
     * Gets the singleton instance of this map.
     * 
     * @return The instance
     */
    public synchronized static TGVScreenPageChangeTypeMap getInstance() {
        // Created lazily under the class lock, so concurrent first calls still end with one shared
        // map.
        if (instance == null) {
            instance = new TGVScreenPageChangeTypeMap();
        }
        return instance;
    }
}
