// Stand-in for the document engine's TGVAppInputType codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVAppInputType implements TGVEnum {
    NONE(0),
    TEXT(1);

    private final int code;

    TGVAppInputType(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
