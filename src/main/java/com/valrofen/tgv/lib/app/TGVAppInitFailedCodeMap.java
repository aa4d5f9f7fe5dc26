/*
 * Lazily created singleton of TGVEnumMap bound to TGVAppInitFailedCode. The private constructor
 * makes getInstance the only way to obtain it, and synchronized ensures concurrent first calls
 * build a single instance.
 */
package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnumMap;

/**
 * A map for mapping from native enum values to
 * TGVAppInitFailedCode constants
 */
public final class TGVAppInitFailedCodeMap extends TGVEnumMap<TGVAppInitFailedCode>
{
    private static TGVAppInitFailedCodeMap instance = null;
    
    private TGVAppInitFailedCodeMap ()
    {
        super (TGVAppInitFailedCode.class);
    }
    
    public static synchronized TGVAppInitFailedCodeMap getInstance ()
    {
        if (instance == null)
            instance = new TGVAppInitFailedCodeMap ();
       
        return instance;
    }
}
