/*
 * Immutable event carrying a document's title, URL and MIME type as strings. The constructor
 * stores them once, the getters return them unchanged, and nulls are accepted.
 */
package com.valrofen.tgv.lib.app;

import java.util.EventObject;

public class TGVAppFileInfoResultEvent extends EventObject
{
    private final String title;
    private final String url;
    private final String mime;

    public TGVAppFileInfoResultEvent (Object source, String title, String url, String mime)
    {
        super (source);
        this.title = title;
        this.url = url;
        this.mime = mime;
    }

    public String getTitle ()
    {
        return title;
    }

    public String getUrl ()
    {
        return url;
    }

    public String getMime ()
    {
        return mime;
    }
}
