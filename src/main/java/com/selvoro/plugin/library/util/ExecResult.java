package com.selvoro.plugin.library.util;

/**
 * Outcome of running a plugin action: whether it ran, and why not.
 */
public class ExecResult {
    public boolean success;
    public String errorMessage;
}
