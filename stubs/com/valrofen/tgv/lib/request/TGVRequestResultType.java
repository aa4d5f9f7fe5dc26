// Stand-in for the document engine's TGVRequestResultType codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.request;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVRequestResultType implements TGVEnum {
    ACCEPTED(0),
    REJECTED(1),
    ERROR(2);

    private final int code;

    TGVRequestResultType(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
