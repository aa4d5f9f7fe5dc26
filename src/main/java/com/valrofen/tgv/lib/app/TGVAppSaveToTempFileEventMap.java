/*
 * Lazily created singleton of TGVEnumMap bound to TGVAppSaveToTempFileEvent. The first getInstance
 * call builds it under the class lock, and every later call returns that same object.
 */
package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnumMap;

/**
 * A map for mapping from native enum values to
 * TGVAppSaveToTempFileEvent constants
 */
public final class TGVAppSaveToTempFileEventMap extends TGVEnumMap<TGVAppSaveToTempFileEvent>
{
    private static TGVAppSaveToTempFileEventMap instance = null;

    private TGVAppSaveToTempFileEventMap ()
    {
        super (TGVAppSaveToTempFileEvent.class);
    }

    public static synchronized TGVAppSaveToTempFileEventMap getInstance ()
    {
        if (instance == null)
            instance = new TGVAppSaveToTempFileEventMap ();

        return instance;
    }
}
