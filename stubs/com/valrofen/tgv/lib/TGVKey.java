// Stand-in for the document engine's key codes: NONE is below 0x20 (TGVBase drops it), the others are private-use characters.
package com.valrofen.tgv.lib;

public enum TGVKey {
    NONE(0),
    UP(0xE100),
    DOWN(0xE101),
    LEFT(0xE102),
    RIGHT(0xE103),
    BACKSPACE(0x08),
    SEARCH(0xE104),
    BACK(0xE105),
    HOME(0xE106),
    END(0xE107),
    PAGEUP(0xE108),
    PAGEDOWN(0xE109),
    DED_ZOOM_IN(0xE10A),
    DED_ZOOM_OUT(0xE10B),
    DED_SELECT(0xE10C),
    SOFT_KEY_1(0xE10D);

    private final int value;

    TGVKey(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static TGVKey fromValue(int value) {
        for (TGVKey k : values()) {
            if (k.value == value) {
                return k;
            }
        }
        return NONE;
    }
}
