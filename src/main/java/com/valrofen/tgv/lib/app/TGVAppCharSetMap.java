package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnumMap;

/**
 * A map for mapping from native enum values to TGVAppCharSet constants
 */
public final class TGVAppCharSetMap extends TGVEnumMap<TGVAppCharSet>
{
    private static TGVAppCharSetMap instance = null;
    
    private TGVAppCharSetMap ()
    {
        super (TGVAppCharSet.class);
    }
    
    /**
     * Creates the shared map on first call. It is synchronized so concurrent first callers cannot
     * build two instances.
     */
    public static synchronized TGVAppCharSetMap getInstance ()
    {
        if (instance == null)
            instance = new TGVAppCharSetMap ();
        
        return instance;
    }
}
