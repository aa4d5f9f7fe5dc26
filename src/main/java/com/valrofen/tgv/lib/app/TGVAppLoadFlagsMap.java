package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnumMap;

/**
 * A map for mapping from native enum values to
 * TGVAppLoadFlags constants
 */
public final class TGVAppLoadFlagsMap extends TGVEnumMap<TGVAppLoadFlags>
{
    /**
     * Holds the one shared map. It is created lazily, and read and written only inside the
     * synchronized getInstance.
     */
    private static TGVAppLoadFlagsMap instance = null;
    
    private TGVAppLoadFlagsMap ()
    {
        super (TGVAppLoadFlags.class);
    }
    
    public static synchronized TGVAppLoadFlagsMap getInstance ()
    {
        if (instance == null)
            instance = new TGVAppLoadFlagsMap ();
       
        return instance;
    }
}
