// Stand-in for the document engine's configuration listener: told when settings may be written.
package com.valrofen.tgv.lib.config;

public interface TGVConfigEventListener {
    void onConfigReady();
}
