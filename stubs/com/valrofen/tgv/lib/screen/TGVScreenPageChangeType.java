// Stand-in for the document engine's TGVScreenPageChangeType codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.screen;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVScreenPageChangeType implements TGVEnum {
    TURNED(0),
    JUMPED(1);

    private final int code;

    TGVScreenPageChangeType(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
