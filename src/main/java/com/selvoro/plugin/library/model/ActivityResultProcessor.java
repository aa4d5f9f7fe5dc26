package com.selvoro.plugin.library.model;

/**
 * The plugin library's name for the activity-result callback; it is the same interface as the
 * client's own core.system.interfacing.ActivityResultProcessor, joined here by extension.
 */
public interface ActivityResultProcessor
        extends gr.selvoro.citrongo.enterprise.client.basic.core.system.interfacing.ActivityResultProcessor {
}
