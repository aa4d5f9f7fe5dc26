// Stand-in for the document engine's configuration store: keeps the settings the host writes.
package com.valrofen.tgv.lib.config;

import android.os.Handler;
import android.os.Looper;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public final class TGVConfig {
    private static TGVConfig instance;

    private final Map<TGVConfigKeyString, Object> values = new EnumMap<TGVConfigKeyString, Object>(TGVConfigKeyString.class);
    private final CopyOnWriteArraySet<TGVConfigEventListener> listeners = new CopyOnWriteArraySet<TGVConfigEventListener>();

    private TGVConfig() {
    }

    public static synchronized TGVConfig getInstance() {
        if (instance == null) {
            instance = new TGVConfig();
        }
        return instance;
    }

    public boolean addConfigEventListener(TGVConfigEventListener l) {
        return listeners.add(l);
    }

    public boolean removeConfigEventListener(TGVConfigEventListener l) {
        return listeners.remove(l);
    }

    public synchronized void setInt(TGVConfigKeyString key, int value) {
        values.put(key, value);
    }

    public synchronized void setString(TGVConfigKeyString key, String value) {
        values.put(key, value);
    }

    public synchronized int getInt(TGVConfigKeyString key, int fallback) {
        Object v = values.get(key);
        return v instanceof Integer ? (Integer) v : fallback;
    }

    public synchronized String getString(TGVConfigKeyString key) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : null;
    }

    /** Called by the engine when it is ready to take settings; listeners run on the main thread. */
    public void fireConfigReady() {
        for (final TGVConfigEventListener l : listeners) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    l.onConfigReady();
                }
            });
        }
    }
}
