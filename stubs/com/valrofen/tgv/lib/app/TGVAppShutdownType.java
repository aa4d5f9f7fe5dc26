// Stand-in for the document engine's TGVAppShutdownType codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVAppShutdownType implements TGVEnum {
    NONE(0),
    SHUTDOWN_HOST_APPLICATION(1);

    private final int code;

    TGVAppShutdownType(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
