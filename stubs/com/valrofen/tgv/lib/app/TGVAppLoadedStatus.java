// Stand-in for the document engine's TGVAppLoadedStatus codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVAppLoadedStatus implements TGVEnum {
    COMPLETE(0),
    FAILED(1);

    private final int code;

    TGVAppLoadedStatus(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
