package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnumMap;

/**
 * A map for mapping from native enum values to
 * TGVAppInputType constants
 */
public final class TGVAppInputTypeMap extends TGVEnumMap<TGVAppInputType>
{
    private static TGVAppInputTypeMap instance = null;
    
    private TGVAppInputTypeMap ()
    {
        super (TGVAppInputType.class);
    }
    
    /**
     * Returns the single shared map, creating it on first use. It is synchronized so concurrent
     * callers get one instance.
     */
    public static synchronized TGVAppInputTypeMap getInstance ()
    {
        if (instance == null)
            instance = new TGVAppInputTypeMap ();
       
        return instance;
    }
}
