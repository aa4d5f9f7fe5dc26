// Stand-in for the document engine's application listener: what the engine tells its host.
package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVError;

public interface TGVAppEventListener {
    void onInitComplete(TGVAppInitCompleteEvent event);

    void onInitFailed(TGVAppInitFailedEvent event);

    void onSplashScreenDone();

    void onRequestShutdown(TGVAppRequestShutdownEvent event);

    void onFileProgressResult(TGVAppFileProgressResultEvent event);

    void onDocumentLoaded(TGVAppDocumentLoadedEvent event);

    void onDocumentClosed();

    void onFileInfoResult(TGVAppFileInfoResultEvent event);

    void onTitleInfo(String title);

    void onDocumentOnScreen(String url);

    void onDocumentLoadCancel(String url);

    void onScreenPagesChanged(int currentPage, int numPages);

    void onError(TGVError error, boolean outOfMemory);

    void onFatal();

    void onInlineTextEntry(boolean sendText, boolean secret, boolean reset);

    void onSetFullScreen(boolean enable);

    void onSetRequestedOrientation(int orientation);

    void onSetClipboardText(String text);

    void onStartActivityWithIntent(String action, boolean enableHistory, String url);

    void onMenuItemSelected(int menuItemId);

    void onUe2FileviewerViewChanged(int newView);

    void onUe2FileviewerTopbarStatusChanged(int visible);

    void onUe2FileviewerDocEditStateChanged(int edited);

    void onSaveToTempFileInfoEvent(TGVAppSaveToTempFileEvent event, String path);
}
