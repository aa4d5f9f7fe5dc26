package com.selvoro.plugin.library.model;

import android.app.Activity;
import android.content.Intent;

/**
 * What a plugin is handed to reach its host: the activity, a way to start another activity for a
 * result, and a way to send a result back to the page's callback.
 */
public interface IAccessor {
    void executeCallback(String data, String callback);

    Activity getActivity();

    void startActivityForResult(Intent intent, ActivityResultProcessor processor);
}
