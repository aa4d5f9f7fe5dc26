// Stand-in for the document engine's TGVAppCharSet codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVAppCharSet implements TGVEnum {
    UNKNOWN(0),
    UTF8(1);

    private final int code;

    TGVAppCharSet(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
