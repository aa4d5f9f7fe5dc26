package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnumMap;

/**
 * A map for mapping from native enum values to TGVAppFit
 * constants
 */
public final class TGVAppFitMap extends TGVEnumMap<TGVAppFit>
{
    private static TGVAppFitMap instance = null;
    
    private TGVAppFitMap ()
    {
        super (TGVAppFit.class);
    }
    
    /**
     * Builds the shared map on first call. The lock ensures only one instance is ever created.
     */
    public static synchronized TGVAppFitMap getInstance ()
    {
        if (instance == null)
            instance = new TGVAppFitMap ();
       
        return instance;
    }
}
