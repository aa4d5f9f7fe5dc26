package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnumMap;

/**
 * A map for mapping from native enum values to
 * TGVAppShutdownType constants
 */
public final class TGVAppShutdownTypeMap extends TGVEnumMap<TGVAppShutdownType>
{
    private static TGVAppShutdownTypeMap instance = null;
    
    private TGVAppShutdownTypeMap ()
    {
        super (TGVAppShutdownType.class);
    }
    
    /**
     * Returns the one shared map, built on first use. The lock ensures concurrent callers never
     * create duplicates.
     */
    public static synchronized TGVAppShutdownTypeMap getInstance ()
    {
        if (instance == null)
            instance = new TGVAppShutdownTypeMap ();
       
        return instance;
    }
}
