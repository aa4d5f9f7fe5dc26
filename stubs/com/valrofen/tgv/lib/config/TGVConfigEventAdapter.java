// Stand-in for the document engine's empty configuration listener.
package com.valrofen.tgv.lib.config;

public class TGVConfigEventAdapter implements TGVConfigEventListener {
    @Override
    public void onConfigReady() {
    }
}
