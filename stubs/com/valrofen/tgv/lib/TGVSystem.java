// Stand-in for the document engine's system-service registration: keeps the context for the engine.
package com.valrofen.tgv.lib;

import android.content.Context;

public class TGVSystem {
    private static Context context;

    public TGVSystem(Context context) {
        TGVSystem.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
