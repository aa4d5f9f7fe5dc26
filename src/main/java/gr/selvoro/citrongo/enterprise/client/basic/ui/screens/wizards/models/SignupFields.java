package gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.models;

/**
 * Keys of the sign-up bundle that the create-account screen hands to the setup wizard.
 */
public interface SignupFields {
    String KEY_FIRST_NAME = "first_name";
    String KEY_LAST_NAME = "last_name";
    String KEY_EMAIL = "email";
    String KEY_PHONE = "phone";
    String KEY_COUNTRY = "country";
    String KEY_STATE = "state";
    String KEY_COMPANY = "company";
}
