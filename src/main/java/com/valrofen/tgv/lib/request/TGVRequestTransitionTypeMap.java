package com.valrofen.tgv.lib.request;

import com.valrofen.tgv.lib.TGVEnumMap;

/**
 * This class maps the native enumerates {@code TGVRequestTransitionType} definitions with Java Enumerates
 */
public final class TGVRequestTransitionTypeMap extends TGVEnumMap<TGVRequestTransitionType> {
    /** The singleton instance. */
    private static TGVRequestTransitionTypeMap instance;

    /**
     * Instantiates a new TGVRequest transaction type map.
     * 
     */
    private TGVRequestTransitionTypeMap() {
        super(TGVRequestTransitionType.class);
    }

    /**
     * Gets the singleton instance of this map.
     * 
     * @return The instance
     */
    public synchronized static TGVRequestTransitionTypeMap getInstance() {
        // Created on first use under the class lock, so concurrent callers share one instance of
        // the map.
        if (instance == null) {
            instance = new TGVRequestTransitionTypeMap();
        }
        return instance;
    }
}
