// Stand-in for the document engine's GL surface view: Android's GLSurfaceView plus the engine's invalidate and swap hooks.
package com.valrofen.tgv.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

public class TGVGLSurfaceView extends GLSurfaceView {

    public interface Renderer extends GLSurfaceView.Renderer {
        void onInvalidate();
    }

    private Renderer tgvRenderer;

    public TGVGLSurfaceView(Context context) {
        super(context);
    }

    public void setRenderer(Renderer renderer) {
        tgvRenderer = renderer;
        super.setRenderer(renderer);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (tgvRenderer != null) {
            tgvRenderer.onInvalidate();
        }
        super.surfaceDestroyed(holder);
    }

    /** GLSurfaceView swaps after each frame it draws, so there is nothing more to do here. */
    public void swapBuffers() {
    }
}
