// Stand-in for the document engine's TGVAppLoadedFlags codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVAppLoadedFlags implements TGVEnum {
    NONE(0),
    STARTUP_FILE(1);

    private final int code;

    TGVAppLoadedFlags(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
