package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.util.ArrayList;

public class EmailAddress {
    // Represent the Empty Address Array as a Constant
    private static final EmailAddress[] EmptyAddressArray = new EmailAddress[0];

    private String _displayName;
    private String _emailAddress;
    
    /**
     * Initializes a new instance of the EmailAddress class.
     * 
     * @param emailAddress  the E-mail address.
     * @param displayName   the DisplayName (can be null).
     */
    public EmailAddress(String emailAddress, String displayName)
    {
        _emailAddress = emailAddress;
        _displayName = displayName;
    }
    
    //region Accessors
    /** Get the Display Name for this E-mail Address. */
    public String getDisplayName()
    {
        return _displayName;
    }

    /** Get the E-mail Address. */
    public String getEmailAddress()
    {
        return _emailAddress;
    }
    //endregion
    
    /**
     * Parse a string for one or more e-mail addresses.
     * 
     * @param addressList a string containing one or more e-mail addresses.
     *                    <p>Empty, null or invalid addresses will be ignored.</p>
     * 
     * @return an array of EmailAddress objects identified in the list.
     */
    public static EmailAddress[] parse(String addressList)
    {
        if ((addressList == null) || (addressList.length() == 0))
        {
            // Null or empty input returns this shared zero-length array, so callers never receive
            // null.
            return EmptyAddressArray;
        }

        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(addressList);
        ArrayList<EmailAddress> addresses = new ArrayList<EmailAddress>();

        for (Rfc822Token token : tokens)
        {
            String address = token.getAddress();
            if (!TextUtils.isEmpty(address) && isValidAddress(address))
            {
                String name = token.getName();
                if (TextUtils.isEmpty(name))
                {
                    // A blank name is stored as null, so callers only need to test for one case.
                    name = null;
                }
                addresses.add(new EmailAddress(address, name));
            }
        }

        return addresses.toArray(new EmailAddress[0]);
    }

    /**
     * Check if an e-mail address is valid.
     * 
     * @param address the e-mail address to check.
     * 
     * @return true if the address passed is considered valid, otherwise false.
     */
    public static boolean isValidAddress(String address)
    {
        int len = address.length();
        int firstAt = address.indexOf('@');
        int lastAt = address.lastIndexOf('@');
        // Only dots after the last @ count, so a dot in the local part cannot satisfy the domain
        // check. With no such dot this is -1 and the check fails.
        int firstDot = address.indexOf('.', lastAt + 1);
        int lastDot = address.lastIndexOf('.');

        return (firstAt > 0) // @ exists and is not the first character
                && (firstAt == lastAt) // only has one @
                && ((lastAt + 1) < firstDot) // has . after @, not directly after it
                && (firstDot <= lastDot)
                && (lastDot < (len - 1)); // has something after last .
    }
}
