// Stand-in for J2V8's V8Object (its native V8 library does not load on a JVM): a JavaScript object of the Rhino engine.
package com.eclipsesource.v8;

import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class V8Object {

    protected V8 v8;
    protected Scriptable object;

    protected V8Object() {
    }

    public V8Object(V8 v8) {
        this.v8 = v8;
        this.object = v8.getContext().newObject(v8.getScope());
    }

    public V8Object add(String key, String value) {
        ScriptableObject.putProperty(object, key, value);
        return this;
    }

    public V8Object add(String key, boolean value) {
        ScriptableObject.putProperty(object, key, value);
        return this;
    }

    public V8Object add(String key, V8Object value) {
        ScriptableObject.putProperty(object, key, value.object);
        return this;
    }

    /**
     * Makes object[jsFunctionName](...) call receiver.methodName(...) with the arguments converted
     * to the given parameter types; the method's result goes back to JavaScript.
     */
    public V8Object registerJavaMethod(final Object receiver, final String methodName, final String jsFunctionName,
                                       final Class<?>[] parameterTypes) {
        final Method method;
        try {
            method = receiver.getClass().getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("No such method: " + methodName, e);
        }
        BaseFunction function = new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                Object[] javaArgs = new Object[parameterTypes.length];
                for (int i = 0; i < parameterTypes.length; i++) {
                    Object arg = i < args.length ? args[i] : null;
                    if (arg == null || arg instanceof Undefined) {
                        javaArgs[i] = null;
                    } else if (parameterTypes[i] == String.class) {
                        javaArgs[i] = Context.toString(arg);
                    } else {
                        javaArgs[i] = Context.jsToJava(arg, parameterTypes[i]);
                    }
                }
                try {
                    Object result = method.invoke(receiver, javaArgs);
                    return result == null ? null : Context.javaToJS(result, scope);
                } catch (Exception e) {
                    throw Context.throwAsScriptRuntimeEx(e);
                }
            }
        };
        ScriptableObject.putProperty(object, jsFunctionName, function);
        return this;
    }

    /** Frees the Java-side handle; the JavaScript object stays reachable from where it was added. */
    public void release() {
        object = null;
    }
}
