// Stand-in for the document engine's pointer ids: touch pointers are numbered from TOUCHBASE.
package com.valrofen.tgv.lib;

public enum TGVPointer {
    TOUCHBASE(0x100);

    private final int value;

    TGVPointer(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
