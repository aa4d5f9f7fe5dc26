// Stand-in for the document engine's TGVScreenFormatType codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.screen;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVScreenFormatType implements TGVEnum {
    RGB565(0),
    ARGB8888(1);

    private final int code;

    TGVScreenFormatType(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
