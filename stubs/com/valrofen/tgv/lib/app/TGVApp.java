// Stand-in for the document engine's application API: each call goes to the stand-in engine (PicselEngine).
package com.valrofen.tgv.lib.app;

import android.app.Activity;
import android.net.Uri;

import com.valrofen.tgv.lib.PicselEngine;
import com.valrofen.tgv.lib.TGVCommandResult;

public final class TGVApp {
    private static TGVApp instance;

    private TGVApp() {
    }

    public static synchronized TGVApp getInstance() {
        if (instance == null) {
            instance = new TGVApp();
        }
        return instance;
    }

    public TGVCommandResult start(String appName, Uri uri, Activity activity, TGVAppViews view) {
        return PicselEngine.start(this, appName, uri, view) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    public TGVCommandResult loadDocument(Uri uri, Activity activity, TGVAppLoadFlags flags, TGVAppViews view) {
        return PicselEngine.loadDocument(this, uri, view) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    public boolean shutDown() {
        return PicselEngine.shutDown(this);
    }

    public boolean addAppEventListener(TGVAppEventListener l) {
        return PicselEngine.addAppEventListener(l);
    }

    public boolean removeAppEventListener(TGVAppEventListener l) {
        return PicselEngine.removeAppEventListener(l);
    }

    public void keyPress(int key, int modifiers) {
        PicselEngine.keyPress(this, key, modifiers);
    }

    public void keyRelease(int key) {
    }

    public void pointerDown(int id, long timeMs, int x, int y) {
        PicselEngine.pointerDown(id, x, y);
    }

    public void pointerMove(int id, long timeMs, int x, int y) {
    }

    public void pointerUp(int id, long timeMs, int x, int y) {
        PicselEngine.pointerUp(this, id, x, y);
    }

    public void activate() {
    }

    public void deactivate() {
    }

    public void exposed() {
        PicselEngine.redraw();
    }

    public void hidden() {
    }

    public void keyboardVisible(boolean available, boolean visible) {
    }

    public void imeTextComposing(String text) {
    }

    public void imeTextCommitted(String text) {
    }

    /** Holds the engine off the screen buffer while the host reallocates it. */
    public void enterPicsel() {
        PicselEngine.lock();
    }

    public void leavePicsel() {
        PicselEngine.unlock();
    }

    public void setHeapLimit(int kb) {
    }

    public void setExpandingHeap() {
    }
}
