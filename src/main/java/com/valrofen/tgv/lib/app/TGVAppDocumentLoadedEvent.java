/*
 * Immutable event that carries the outcome of a document load to listeners. The constructor copies
 * its nine arguments into final fields once, and each getter returns its field unchanged. No
 * argument is checked, so a null status, char set or flags value passes straight through to
 * handlers.
 */
package com.valrofen.tgv.lib.app;

import java.util.EventObject;

/**
 * Fired when a document has been loaded, containing information about
 * the loaded document
 */
public class TGVAppDocumentLoadedEvent extends EventObject
{
    /**
     * All fields are final and set only in the constructor, so one event can be handed to several
     * listeners without any of them changing what the others see.
     */
    private final TGVAppLoadedStatus status;
    private final int internetImagesDisplayed;
    private final boolean backgroundImageDisplayed;
    private final boolean locationHeader;
    private final boolean bodyExists;
    private final int httpStatus;
    private final TGVAppCharSet charSet;
    private final TGVAppLoadedFlags flags;

    public TGVAppDocumentLoadedEvent (Object source, TGVAppLoadedStatus status, int internetImagesDisplayed,
            boolean backgroundImageDisplayed, boolean locationHeader, boolean bodyExists, int httpStatus,
            TGVAppCharSet charSet, TGVAppLoadedFlags flags)
    {
        // EventObject rejects a null source with IllegalArgumentException, so that check runs
        // before any field is stored.
        super (source);
        this.status = status;
        this.internetImagesDisplayed = internetImagesDisplayed;
        this.backgroundImageDisplayed = backgroundImageDisplayed;
        this.locationHeader = locationHeader;
        this.bodyExists = bodyExists;
        this.httpStatus = httpStatus;
        this.charSet = charSet;
        this.flags = flags;
    }

    public TGVAppLoadedStatus getStatus()
    {
        return status;
    }

    public int getInternetImagesDisplayed()
    {
        return internetImagesDisplayed;
    }

    public boolean getBackgroundImageDisplayed()
    {
        return backgroundImageDisplayed;
    }

    public boolean getLocationHeader()
    {
        return locationHeader;
    }

    public boolean getBodyExists()
    {
        return bodyExists;
    }

    public int getHttpStatus()
    {
        return httpStatus;
    }

    public TGVAppCharSet getCharSet()
    {
        return charSet;
    }

    public TGVAppLoadedFlags getFlags()
    {
        return flags;
    }
}
