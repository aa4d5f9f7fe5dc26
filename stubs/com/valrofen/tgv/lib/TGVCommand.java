// Stand-in for the document engine's command codes: NONE is below 0x20 (TGVBase drops it), the others are private-use characters.
package com.valrofen.tgv.lib;

public enum TGVCommand {
    NONE(0),
    COPY(0xE000),
    CUT(0xE001),
    PASTE(0xE002),
    UNDO(0xE003),
    REDO(0xE004),
    SAVE(0xE005),
    SEARCH(0xE006),
    DocStart(0xE007),
    DocEnd(0xE008),
    SelectionDocStart(0xE009),
    SelectionDocEnd(0xE00A),
    SelectionLineUp(0xE00B),
    SelectionLineDown(0xE00C),
    SelectionCharForward(0xE00D),
    SelectionCharBack(0xE00E),
    SelectionLineStart(0xE00F),
    SelectionLineEnd(0xE010);

    private final int value;

    TGVCommand(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static TGVCommand fromValue(int value) {
        for (TGVCommand c : values()) {
            if (c.value == value) {
                return c;
            }
        }
        return NONE;
    }
}
