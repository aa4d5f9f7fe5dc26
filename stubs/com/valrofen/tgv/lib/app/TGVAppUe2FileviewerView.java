// Stand-in for the document engine's TGVAppUe2FileviewerView codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib.app;

import com.valrofen.tgv.lib.TGVEnum;

public enum TGVAppUe2FileviewerView implements TGVEnum {
    HOME(0),
    DOCUMENT(1);

    private final int code;

    TGVAppUe2FileviewerView(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
