// Stand-in for the document engine's TGVFlowResult codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.flow;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVFlowResult implements TGVEnum {
    SUCCESS(0),
    FAILURE(1),
    UNSUPPORTED_FILE_TYPE(2);

    private final int code;

    TGVFlowResult(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
