package com.selvoro.plugin.library.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selvoro.plugin.library.model.IAccessor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Links the host to its plugins. A plugin is a class named by its fully qualified name; it is
 * built once (with a Context constructor if it has one, else a no-argument one) and kept.
 * An action is a public method of the plugin taking (String params, IAccessor accessor,
 * String callback); the plugin sends its result back through accessor.executeCallback.
 * A plugin with a public onStateChange(LifecycleState, Activity) method is told of the host's
 * lifecycle.
 */
public final class GoPluginLinker {
    private static final String TAG = "GoPluginLinker";
    private static GoPluginLinker instance;

    private final Map<String, Object> plugins = new LinkedHashMap<String, Object>();
    private Activity activity;
    private Context context;

    private GoPluginLinker() {
    }

    public static synchronized GoPluginLinker getInstance() {
        if (instance == null) {
            instance = new GoPluginLinker();
        }
        return instance;
    }

    public synchronized void setActivity(Activity activity) {
        this.activity = activity;
    }

    public synchronized Activity getActivity() {
        return activity;
    }

    /** Keeps the context that plugins are built with; plugins already built stay loaded. */
    public synchronized void initPlugins(Context context) {
        this.context = context;
    }

    /** Passes a lifecycle step of the host activity to every loaded plugin that listens for it. */
    public void onStateChange(LifecycleState state, Activity host) {
        List<Object> loaded;
        synchronized (this) {
            loaded = new ArrayList<Object>(plugins.values());
        }
        for (Object plugin : loaded) {
            try {
                Method m = plugin.getClass().getMethod("onStateChange", LifecycleState.class, Activity.class);
                m.invoke(plugin, state, host);
            } catch (NoSuchMethodException ignore) {
                // this plugin does not follow the lifecycle
            } catch (Exception e) {
                Log.e(TAG, "onStateChange failed for " + plugin.getClass().getName(), e);
            }
        }
    }

    /**
     * Runs the action methodName of the plugin pluginClassName with the given JSON parameters.
     * Never returns null.
     */
    public ExecResult executePlugin(String pluginClassName, String methodName, String paramsJson,
                                    IAccessor accessor, String jsCallback, String pageId) {
        ExecResult result = new ExecResult();
        try {
            Object plugin = loadPlugin(pluginClassName);
            Method action = plugin.getClass().getMethod(methodName, String.class, IAccessor.class, String.class);
            action.invoke(plugin, paramsJson, accessor, jsCallback);
            result.success = true;
        } catch (ClassNotFoundException e) {
            result.success = false;
            result.errorMessage = "Plugin not found: " + pluginClassName;
        } catch (NoSuchMethodException e) {
            result.success = false;
            result.errorMessage = "Plugin " + pluginClassName + " has no action " + methodName;
        } catch (InvocationTargetException e) {
            result.success = false;
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            result.errorMessage = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        } catch (Exception e) {
            result.success = false;
            result.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return result;
    }

    /** The loaded plugins with their actions: [{"name": class name, "actions": [method names]}]. */
    public synchronized JSONArray getAvailablePlugins() {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Object> entry : plugins.entrySet()) {
            JSONObject info = new JSONObject();
            JSONArray actions = new JSONArray();
            for (Method m : entry.getValue().getClass().getMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (p.length == 3 && p[0] == String.class && p[1] == IAccessor.class && p[2] == String.class) {
                    actions.put(m.getName());
                }
            }
            try {
                info.put("name", entry.getKey());
                info.put("actions", actions);
            } catch (org.json.JSONException e) {
                continue;
            }
            list.put(info);
        }
        return list;
    }

    private synchronized Object loadPlugin(String className) throws Exception {
        Object plugin = plugins.get(className);
        if (plugin != null) {
            return plugin;
        }
        Class<?> cls = Class.forName(className);
        if (Modifier.isAbstract(cls.getModifiers())) {
            throw new InstantiationException("Plugin " + className + " cannot be built");
        }
        Context ctx = context != null ? context : activity;
        try {
            plugin = cls.getConstructor(Context.class).newInstance(ctx);
        } catch (NoSuchMethodException e) {
            plugin = cls.getConstructor().newInstance();
        }
        plugins.put(className, plugin);
        return plugin;
    }
}
