/*
 * Lazily created singleton of TGVEnumMap bound to TGVAppPdfExportResult. getInstance is
 * synchronized, so concurrent first calls still build one instance, and the private constructor
 * blocks any other creation.
 */
package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnumMap;

/**
 * A map for mapping from native enum values to
 * TGVAppPdfExportResult constants
 */
public final class TGVAppPdfExportResultMap extends TGVEnumMap<TGVAppPdfExportResult>
{
    private static TGVAppPdfExportResultMap instance = null;
    
    private TGVAppPdfExportResultMap ()
    {
        super (TGVAppPdfExportResult.class);
    }
    
    public static synchronized TGVAppPdfExportResultMap getInstance ()
    {
        if (instance == null)
            instance = new TGVAppPdfExportResultMap ();
       
        return instance;
    }
}
