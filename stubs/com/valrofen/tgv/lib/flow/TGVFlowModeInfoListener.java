// Stand-in for the document engine's flow-mode listener.
package com.valrofen.tgv.lib.flow;

public interface TGVFlowModeInfoListener {
    void onSuccess(TGVFlowModeInfoEvent event);

    void onFailure(TGVFlowModeInfoEvent event);

    void onUnsupportedFileType(TGVFlowModeInfoEvent event);
}
