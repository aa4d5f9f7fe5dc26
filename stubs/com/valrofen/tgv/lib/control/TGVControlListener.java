// Stand-in for the document engine's control listener.
package com.valrofen.tgv.lib.control;

public interface TGVControlListener {
    void onZoom(TGVControlZoomEvent event);
}
