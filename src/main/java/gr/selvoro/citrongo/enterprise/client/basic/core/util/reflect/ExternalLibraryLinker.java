/*
 * Forwards activity lifecycle events to one static IEventHandler and runs named module methods by
 * reflection. Each of the four lifecycle methods does nothing while the handler field is null.
 * Otherwise it calls the matching handler method and swallows any exception, printing the stack
 * trace only in debug builds. moduleExec loads a class by name, invokes a static method on it with
 * the same handler passed along, and reports the outcome as an ExecResult instead of throwing.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util.reflect;

import android.content.Context;

import com.selvoro.plugin.library.util.ExecResult;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;

import java.lang.reflect.Method;

@Deprecated
public class ExternalLibraryLinker {
    /**
     * Shared by the lifecycle forwarders and by moduleExec, which hands it to every module method
     * it invokes; it may be null.
     */
    private static IEventHandler _IEventHandlerImpl;
    private static ExternalLibraryLinker _instance;

    private ExternalLibraryLinker() {
        init();
    }

    /**
     * Creates the instance lazily on the first call and returns that same one afterwards;
     * construction runs init.
     */
    public static ExternalLibraryLinker getInstance() {
        if (_instance == null) {
            _instance = new ExternalLibraryLinker();
        }
        return _instance;
    }

    public static void init() {
    }

    public void onCreateActivity(Context context) {
        if (_IEventHandlerImpl != null) {
            try {
                _IEventHandlerImpl.onCreateActivity(context);
            } catch (Exception ignore) {
                if (CompilationConfiguration.isDebugBuild()) {
                    ignore.printStackTrace();
                }
            }
        }
    }

    public void onResumeActivity(Context context) {
        if (_IEventHandlerImpl != null) {
            try {
                _IEventHandlerImpl.onResumeActivity(context);
            } catch (Exception ignore) {
                if (CompilationConfiguration.isDebugBuild()) {
                    ignore.printStackTrace();
                }
            }
        }
    }

    public void onPauseActivity(Context context) {
        if (_IEventHandlerImpl != null) {
            try {
                _IEventHandlerImpl.onPauseActivity(context);
            } catch (Exception ignore) {
                if (CompilationConfiguration.isDebugBuild()) {
                    ignore.printStackTrace();
                }
            }
        }
    }

    public void onDestroyActivity(Context context) {
        if (_IEventHandlerImpl != null) {
            try {
                _IEventHandlerImpl.onDestroyActivity(context);
            } catch (Exception ignore) {
                if (CompilationConfiguration.isDebugBuild()) {
                    ignore.printStackTrace();
                }
            }
        }
    }


    /**
     * The target must be a public static method of the class named by modulename that takes
     * (Context, IEventHandler, String, String, String). getMethod finds only public methods, and
     * invoke with a null receiver works only for a static one; the invoked method's return value
     * is discarded.
     */
    public static ExecResult moduleExec(String method, String modulename, Context context, String params, String callback, String pageScope) {
        ExecResult execResult = new ExecResult();
        // success starts true and is cleared only in the catch, so any failure yields false with
        // that exception's message. Failures include an unknown class, a missing method, or an
        // exception thrown by the module and wrapped by invoke.
        execResult.success = true;
        try {
            Class<?> moduleClass = Class.forName(modulename);
            final Method methodToExec = moduleClass.getMethod(method, Context.class, IEventHandler.class, String.class, String.class, String.class);
            methodToExec.invoke(null, context, _IEventHandlerImpl, params, callback, pageScope);
        } catch (Exception e) {
            if (CompilationConfiguration.isLoggingEnabled()) {
                e.printStackTrace();
            }
            execResult.success = false;
            execResult.errorMessage = e.getMessage();
        }
        return execResult;
    }

}
