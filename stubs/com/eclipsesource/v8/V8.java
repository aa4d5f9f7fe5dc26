// Stand-in for J2V8's V8 runtime (its native V8 library does not load on a JVM): a Rhino context and global scope, bound to the thread that creates it.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class V8 extends V8Object {

    private Context context;
    private ScriptableObject scope;

    private V8() {
        context = Context.enter();
        // interpreted mode: no class generation, as on Android
        context.setOptimizationLevel(-1);
        scope = context.initStandardObjects();
        this.v8 = this;
        this.object = scope;
    }

    public static V8 createV8Runtime() {
        return new V8();
    }

    Context getContext() {
        return context;
    }

    ScriptableObject getScope() {
        return scope;
    }

    public void executeVoidScript(String script) {
        context.evaluateString(scope, script, "script", 1, null);
    }

    @Override
    public void release() {
        if (context != null) {
            Context.exit();
            context = null;
            scope = null;
            object = null;
        }
    }
}
