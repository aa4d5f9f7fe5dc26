// Stand-in for the document engine's TGVAppLoadFlags codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVAppLoadFlags implements TGVEnum {
    NONE(0),
    STARTUP_FILE(1);

    private final int code;

    TGVAppLoadFlags(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
