package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnumMap;

/**
 * A map for mapping from native enum values
 * to TGVAppLoadedStatus constants
 */
public final class TGVAppLoadedStatusMap extends TGVEnumMap<TGVAppLoadedStatus>
{
    private static TGVAppLoadedStatusMap instance = null;
    
    private TGVAppLoadedStatusMap ()
    {
        super (TGVAppLoadedStatus.class);
    }
    
    /**
     * Creates the map on first request. Synchronization ensures callers on every thread share one
     * instance.
     */
    public static synchronized TGVAppLoadedStatusMap getInstance ()
    {
        if (instance == null)
            instance = new TGVAppLoadedStatusMap ();
       
        return instance;
    }
}
