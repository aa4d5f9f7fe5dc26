package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities;

import android.widget.AutoCompleteTextView;

/**
 * This class is for validating the email address in the auto completion text view
 *
 */
public class EmailAddressValidator implements AutoCompleteTextView.Validator {
    
    @Override
    public boolean isValid(CharSequence text) {
        // Passes if at least one address parses, even when other entries in the text are invalid.
        return (EmailAddress.parse(text.toString()).length > 0);
    }
    
    @Override
    public CharSequence fixText(CharSequence invalidText) {
        // Invalid text is replaced with nothing, clearing the field.
        return "";
    }

}
