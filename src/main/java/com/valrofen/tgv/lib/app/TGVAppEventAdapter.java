/*
 * Default implementation of TGVAppEventListener in which most callbacks do nothing, so a subclass
 * overrides only the events it needs. The one exception is the shutdown request, which by default
 * ends the whole app through the TGVApp singleton.
 */
package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVError;

public class TGVAppEventAdapter implements TGVAppEventListener
{
    /**
     * The empty bodies here and in the other callbacks below make each event a no-op unless it is
     * overridden. The adapter keeps no state, so an override need not call super.
     */
    @Override
    public void onInitComplete (TGVAppInitCompleteEvent event)
    {
    }

    @Override
    public void onInitFailed (TGVAppInitFailedEvent event)
    {
    }

    @Override
    public void onSplashScreenDone ()
    {
    }

    /**
     * A subclass that overrides this without calling super loses the automatic host shutdown. It
     * must then call TGVApp.getInstance().shutDown() itself if it still wants that behaviour.
     */
    @Override
    public void onRequestShutdown (TGVAppRequestShutdownEvent event)
    {
        // Only SHUTDOWN_HOST_APPLICATION triggers shutDown, and any other type or a null type is
        // ignored. A null event throws NullPointerException here.
        if (event.getShutdownType () == TGVAppShutdownType.SHUTDOWN_HOST_APPLICATION)
        {
            TGVApp.getInstance ().shutDown ();
        }
    }

    @Override
    public void onFileProgressResult (TGVAppFileProgressResultEvent event)
    {
    }

    @Override
    public void onDocumentLoaded (TGVAppDocumentLoadedEvent event)
    {
    }

    @Override
    public void onDocumentClosed ()
    {
    }

    @Override
    public void onFileInfoResult (TGVAppFileInfoResultEvent event)
    {
    }

    @Override
    public void onTitleInfo (String title)
    {
    }

    @Override
    public void onDocumentOnScreen (String url)
    {
    }

    @Override
    public void onDocumentLoadCancel (String url)
    {
    }

    @Override
    public void onScreenPagesChanged (int currentPage, int numPages)
    {
    }

    @Override
    public void onError (TGVError error, boolean outOfMemory)
    {
    }

    @Override
    public void onFatal ()
    {
    }

    @Override
    public void onInlineTextEntry (boolean sendText, boolean secret, boolean reset)
    {
    }

    @Override
    public void onSetFullScreen (boolean enable)
    {
    }

    @Override
    public void onSetRequestedOrientation (int orientation)
    {
    }

    @Override
    public void onSetClipboardText (String text)
    {
    }

    @Override
    public void onStartActivityWithIntent (String action, boolean enableHistory, String url)
    {
    }

    @Override
    public void onMenuItemSelected (int menuItemId)
    {
    }

    @Override
    public void onUe2FileviewerViewChanged (int newView)
    {
    }

    @Override
    public void onUe2FileviewerTopbarStatusChanged (int visible)
    {
    }

    @Override
    public void onUe2FileviewerDocEditStateChanged (int edited)
    {
    }

    @Override
    public void onSaveToTempFileInfoEvent (TGVAppSaveToTempFileEvent result, String filename)
    {
    }
}
