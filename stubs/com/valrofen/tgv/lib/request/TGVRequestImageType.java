// Stand-in for the document engine's TGVRequestImageType codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.request;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVRequestImageType implements TGVEnum {
    CAMERA(0),
    GALLERY(1);

    private final int code;

    TGVRequestImageType(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
