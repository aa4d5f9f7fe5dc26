package gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.models;

/**
 * Keys of the login bundle that the login screen hands to the setup wizard.
 */
public interface LoginFields {
    String KEY_SERVER = "server";
    String KEY_USERNAME = "username";
    String KEY_PASSWORD = "password";
    String KEY_USE_APPZONE_SERVER = "use_appzone_server";
}
