// Stand-in for the document engine's display contract, as TGVDisplay and TGVGlDisplay implement it.
package com.valrofen.tgv.lib;

public interface TGVDisplayInterface {
    int screenGetWidth();

    int screenGetHeight();

    int screenGetXdpi();

    int screenGetYdpi();

    void screenSetActiveRectangle(int width, int height, int topLeftX, int topLeftY);

    void notifyDialogVisible(boolean visible);
}
