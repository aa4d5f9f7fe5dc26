// Stand-in for the document engine's screen listener.
package com.valrofen.tgv.lib.screen;

public interface TGVScreenEventListener {
    void onResized(TGVScreenResizedEvent event);

    void onCaptureComplete(TGVScreenCaptureEvent event);

    void onPageChange(TGVScreenPageChangeEvent event);

    void onLayoutComplete();
}
