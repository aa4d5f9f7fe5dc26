/*
 * Immutable event carrying the requested TGVAppShutdownType. TGVAppEventAdapter shuts the app down
 * only when this value equals SHUTDOWN_HOST_APPLICATION.
 */
package com.valrofen.tgv.lib.app;

import java.util.EventObject;

public class TGVAppRequestShutdownEvent extends EventObject
{
    private final TGVAppShutdownType shutdownType;

    public TGVAppRequestShutdownEvent (Object source, TGVAppShutdownType shutdownType)
    {
        super (source);
        this.shutdownType = shutdownType;
    }

    public TGVAppShutdownType getShutdownType ()
    {
        return shutdownType;
    }
}
