// Stand-in for the document engine's logger: hands on to android.util.Log.
package com.valrofen.tgv.lib;

import android.util.Log;

public final class TGVLog {
    private TGVLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
