// Stand-in for the document engine's TGVError codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib;

public enum TGVError implements TGVEnum {
    OUT_OF_MEMORY(1),
    DOCUMENT_UNREADABLE(2);

    private final int code;

    TGVError(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
