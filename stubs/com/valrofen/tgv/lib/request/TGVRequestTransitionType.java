// Stand-in for the document engine's TGVRequestTransitionType codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.request;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVRequestTransitionType implements TGVEnum {
    LINK(0),
    FORM(1);

    private final int code;

    TGVRequestTransitionType(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
