// Stand-in for the document engine's zoom event (16.16 fixed-point zoom values).
package com.valrofen.tgv.lib.control;

import java.util.EventObject;

public class TGVControlZoomEvent extends EventObject {
    private final long zoom;
    private final long minZoom;
    private final long maxZoom;

    public TGVControlZoomEvent(Object source, long zoom, long minZoom, long maxZoom) {
        super(source);
        this.zoom = zoom;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public long getZoom() {
        return zoom;
    }

    public long getMinZoom() {
        return minZoom;
    }

    public long getMaxZoom() {
        return maxZoom;
    }
}
