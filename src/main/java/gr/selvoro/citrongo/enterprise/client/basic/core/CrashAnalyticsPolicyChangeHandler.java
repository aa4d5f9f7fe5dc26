package gr.selvoro.citrongo.enterprise.client.basic.core;

/**
 * Told when the server's policy turns crash analytics on or off.
 */
public interface CrashAnalyticsPolicyChangeHandler {
    void onPolicyChange(boolean enableCrashAnalytics);
}
