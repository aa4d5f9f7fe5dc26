// Stand-in for the document engine's TGVFlowMode codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.flow;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVFlowMode implements TGVEnum {
    NORMAL(0),
    FLOW(1);

    private final int code;

    TGVFlowMode(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
