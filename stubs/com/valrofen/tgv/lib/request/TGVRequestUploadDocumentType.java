// Stand-in for the document engine's TGVRequestUploadDocumentType codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.request;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVRequestUploadDocumentType implements TGVEnum {
    SAVE(0),
    SAVE_AS(1);

    private final int code;

    TGVRequestUploadDocumentType(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
