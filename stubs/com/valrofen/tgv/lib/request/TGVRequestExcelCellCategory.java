// Stand-in for the document engine's TGVRequestExcelCellCategory codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.request;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVRequestExcelCellCategory implements TGVEnum {
    TEXT(0),
    NUMBER(1),
    FORMULA(2);

    private final int code;

    TGVRequestExcelCellCategory(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
