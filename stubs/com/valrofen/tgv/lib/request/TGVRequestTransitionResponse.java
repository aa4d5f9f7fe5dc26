// Stand-in for the document engine's TGVRequestTransitionResponse codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.request;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVRequestTransitionResponse implements TGVEnum {
    ACCEPT(0),
    REJECT(1);

    private final int code;

    TGVRequestTransitionResponse(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
