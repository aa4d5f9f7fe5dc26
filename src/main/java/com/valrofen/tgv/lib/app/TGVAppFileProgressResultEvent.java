/*
 * Immutable progress event holding a status code plus loaded and total item counts. Values are
 * stored as given, so itemsLoaded is not checked against itemsTotal, and either count may be zero.
 */
package com.valrofen.tgv.lib.app;

import java.util.EventObject;

public class TGVAppFileProgressResultEvent extends EventObject
{
    private final int status;
    private final int itemsLoaded;
    private final int itemsTotal;

    public TGVAppFileProgressResultEvent (Object source, int status, int itemsLoaded, int itemsTotal)
    {
        super (source);
        this.status = status;
        this.itemsLoaded = itemsLoaded;
        this.itemsTotal = itemsTotal;
    }

    public int getStatus ()
    {
        return status;
    }

    public int getItemsLoaded ()
    {
        return itemsLoaded;
    }

    public int getItemsTotal ()
    {
        return itemsTotal;
    }
}
