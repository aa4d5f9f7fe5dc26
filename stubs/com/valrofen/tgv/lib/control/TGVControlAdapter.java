// Stand-in for the document engine's empty control listener.
package com.valrofen.tgv.lib.control;

public class TGVControlAdapter implements TGVControlListener {
    @Override
    public void onZoom(TGVControlZoomEvent event) {
    }
}
