// Stand-in for the document engine's display listener: told once the view has its first size.
package com.valrofen.tgv.lib;

public interface TGVDisplayListener {
    void onViewReady();
}
