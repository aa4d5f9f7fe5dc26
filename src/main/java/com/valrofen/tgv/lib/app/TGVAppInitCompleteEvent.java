/*
 * Immutable event reporting that initialisation finished. It holds two int handle values exactly
 * as they were passed in, and the class neither reads nor checks them itself.
 */
package com.valrofen.tgv.lib.app;

import java.util.EventObject;

public class TGVAppInitCompleteEvent extends EventObject
{
    private final int appHandlePtr;
    private final int initFnPtr;

    public TGVAppInitCompleteEvent (Object source, int appHandlePtr, int initFnPtr)
    {
        super (source);
        this.appHandlePtr = appHandlePtr;
        this.initFnPtr = initFnPtr;
    }

    public int getAppHandlePtr ()
    {
        return appHandlePtr;
    }

    public int getInitFnPtr ()
    {
        return initFnPtr;
    }
}
