// Stand-in for the document engine's control channel: hands zoom changes to its listeners on the main thread.
package com.valrofen.tgv.lib.control;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;

public final class TGVControl {
    private static TGVControl instance;
    private final CopyOnWriteArraySet<TGVControlListener> listeners = new CopyOnWriteArraySet<TGVControlListener>();

    private TGVControl() {
    }

    public static synchronized TGVControl getInstance() {
        if (instance == null) {
            instance = new TGVControl();
        }
        return instance;
    }

    public boolean addControlListener(TGVControlListener l) {
        return listeners.add(l);
    }

    public boolean removeControlListener(TGVControlListener l) {
        return listeners.remove(l);
    }

    public void fireZoom(long zoom, long minZoom, long maxZoom) {
        final TGVControlZoomEvent event = new TGVControlZoomEvent(this, zoom, minZoom, maxZoom);
        for (final TGVControlListener l : listeners) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    l.onZoom(event);
                }
            });
        }
    }
}
