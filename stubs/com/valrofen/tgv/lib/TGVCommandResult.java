// Stand-in for the document engine's TGVCommandResult codes (the engine's own values are unknown; these are the stand-in's).
package com.valrofen.tgv.lib;

public enum TGVCommandResult implements TGVEnum {
    COMMAND_FAILED(0),
    COMMAND_QUEUED(1);

    private final int code;

    TGVCommandResult(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
