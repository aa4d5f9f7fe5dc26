// Stand-in for the document engine's TGVAppFit codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVAppFit implements TGVEnum {
    PAGE(0),
    WIDTH(1);

    private final int code;

    TGVAppFit(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
