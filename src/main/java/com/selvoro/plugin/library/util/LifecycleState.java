package com.selvoro.plugin.library.util;

/**
 * Lifecycle steps of the host activity that are passed on to the plugins.
 */
public enum LifecycleState {
    CREATE,
    RESUME,
    PAUSE,
    DESTROY
}
