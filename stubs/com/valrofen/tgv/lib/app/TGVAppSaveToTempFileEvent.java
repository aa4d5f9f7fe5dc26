// Stand-in for the document engine's TGVAppSaveToTempFileEvent codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVAppSaveToTempFileEvent implements TGVEnum {
    SAVED(0),
    FAILED(1);

    private final int code;

    TGVAppSaveToTempFileEvent(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
