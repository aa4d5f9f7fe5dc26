// Stand-in for the document engine's TGVAppPdfExportResult codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVAppPdfExportResult implements TGVEnum {
    SUCCESS(0),
    FAILURE(1);

    private final int code;

    TGVAppPdfExportResult(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
