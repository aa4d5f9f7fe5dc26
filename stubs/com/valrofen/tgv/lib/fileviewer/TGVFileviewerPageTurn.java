// Stand-in for the document engine's TGVFileviewerPageTurn codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.fileviewer;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVFileviewerPageTurn implements TGVEnum {
    NEXT(0),
    PREVIOUS(1);

    private final int code;

    TGVFileviewerPageTurn(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
