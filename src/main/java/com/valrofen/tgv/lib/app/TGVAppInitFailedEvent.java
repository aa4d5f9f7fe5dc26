/*
 * Immutable event carrying the TGVAppInitFailedCode for a failed initialisation. The code is
 * stored as given, so it may be null.
 */
package com.valrofen.tgv.lib.app;

import java.util.EventObject;

public class TGVAppInitFailedEvent extends EventObject
{
    private final TGVAppInitFailedCode failedCode;

    public TGVAppInitFailedEvent (Object source, TGVAppInitFailedCode failedCode)
    {
        super (source);
        this.failedCode = failedCode;
    }

    public TGVAppInitFailedCode getFailedCode ()
    {
        return failedCode;
    }
}
