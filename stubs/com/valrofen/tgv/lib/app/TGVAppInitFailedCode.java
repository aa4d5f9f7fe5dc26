// Stand-in for the document engine's TGVAppInitFailedCode codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVAppInitFailedCode implements TGVEnum {
    LICENSE(1),
    PICSEL_CONTEXT(2),
    THREAD_MODEL(3),
    APP(4),
    UNKNOWN(5);

    private final int code;

    TGVAppInitFailedCode(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
