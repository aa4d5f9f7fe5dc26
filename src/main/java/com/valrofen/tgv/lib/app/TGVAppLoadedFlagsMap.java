package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnumMap;

/**
 * A map for mapping from native enum values
 * to TGVAppLoadedFlags constants
 */
public final class TGVAppLoadedFlagsMap extends TGVEnumMap<TGVAppLoadedFlags>
{
    private static TGVAppLoadedFlagsMap instance = null;
    
    private TGVAppLoadedFlagsMap ()
    {
        super (TGVAppLoadedFlags.class);
    }
    
    /**
     * Creates the map on first request. Synchronization ensures every caller, on any thread, gets
     * the same instance.
     */
    public static synchronized TGVAppLoadedFlagsMap getInstance ()
    {
        if (instance == null)
            instance = new TGVAppLoadedFlagsMap ();
       
        return instance;
    }
}
