// Stand-in for the document engine's TGVScreenRotationType codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.screen;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVScreenRotationType implements TGVEnum {
    ROTATE_0(0),
    ROTATE_90(1),
    ROTATE_180(2),
    ROTATE_270(3);

    private final int code;

    TGVScreenRotationType(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
