// Stand-in for the document engine's handle on one pending request.
package com.valrofen.tgv.lib.request;

public class TGVUserRequest {
    private final int handle;

    TGVUserRequest(int requestPtr) {
        this.handle = requestPtr;
    }

    public int getHandle() {
        return handle;
    }
}
