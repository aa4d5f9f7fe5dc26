package com.valrofen.tgv.lib.screen;

import com.valrofen.tgv.lib.TGVEnumMap;

/**
 * This class maps the native enumerates {@code TGVScreenFormatType} definitions with Java Enumerates
 */
public final class TGVScreenFormatTypeMap extends TGVEnumMap<TGVScreenFormatType> {
    /** The singleton instance. */
    private static TGVScreenFormatTypeMap instance;

    /**
     * Instantiates a new TGV screen format type map.
     * 
     */
    private TGVScreenFormatTypeMap() {
        super(TGVScreenFormatType.class);
    }

    /**
     * Gets the singleton instance of this map.
     * 
     * @return The instance
     */
    public synchronized static TGVScreenFormatTypeMap getInstance() {
        // Built once on the first call under the class lock; every later call returns the same
        // map.
        if (instance == null) {
            instance = new TGVScreenFormatTypeMap();
        }
        return instance;
    }
}
