// Stand-in for the document engine's TGVFlowModeTextSize codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.flow;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVFlowModeTextSize implements TGVEnum {
    SMALL(0),
    MEDIUM(1),
    LARGE(2);

    private final int code;

    TGVFlowModeTextSize(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
