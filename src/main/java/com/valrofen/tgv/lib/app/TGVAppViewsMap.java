package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnumMap;

/**
 * A map for mapping from native enum values to TGVAppViews
 * constants
 */
public final class TGVAppViewsMap extends TGVEnumMap<TGVAppViews>
{
    private static TGVAppViewsMap instance = null;
    
    private TGVAppViewsMap ()
    {
        super (TGVAppViews.class);
    }
    
    /**
     * Creates the shared map on first call. It is synchronized so every thread receives the same
     * instance.
     */
    public static synchronized TGVAppViewsMap getInstance ()
    {
        if (instance == null)
            instance = new TGVAppViewsMap ();
       
        return instance;
    }
}
