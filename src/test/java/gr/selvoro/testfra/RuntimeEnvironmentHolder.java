/*
 * Hands package code the Robolectric application of the running test.
 */
package gr.selvoro.testfra;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

final class RuntimeEnvironmentHolder {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
