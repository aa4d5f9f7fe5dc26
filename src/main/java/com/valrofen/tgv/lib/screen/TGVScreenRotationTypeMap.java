package com.valrofen.tgv.lib.screen;

import com.valrofen.tgv.lib.TGVEnumMap;

/**
 * This class maps the native enumerates {@code TGVScreenRotationType} definitions with Java Enumerates
 */
public final class TGVScreenRotationTypeMap extends TGVEnumMap<TGVScreenRotationType> {
    /** The singleton instance. */
    private static TGVScreenRotationTypeMap instance;

    /**
     * Instantiates a new TGV screen rotation type map.
     * 
     */
    private TGVScreenRotationTypeMap() {
        super(TGVScreenRotationType.class);
    }

    /**
     * Gets the singleton instance of this map.
     * 
     * @return The instance
     */
    public synchronized static TGVScreenRotationTypeMap getInstance() {
        // Created lazily under the class lock; concurrent first calls share the single map that
        // results.
        if (instance == null) {
            instance = new TGVScreenRotationTypeMap();
        }
        return instance;
    }
}
