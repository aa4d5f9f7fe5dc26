// Stand-in for the document engine's TGVAppViews codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVAppViews implements TGVEnum {
    DEFAULT_VIEW(0),
    DOCUMENT_INFO_VIEW(1),
    PRINT_VIEW(2),
    SLIDESHOW_VIEW(3),
    VISUAL_EXPLORER_VIEW(4);

    private final int code;

    TGVAppViews(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
