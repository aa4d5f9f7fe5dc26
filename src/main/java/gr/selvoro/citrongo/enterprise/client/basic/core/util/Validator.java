/*
 * Static checks for user-entered names, e-mail addresses, phone numbers, servers, domains,
 * usernames, passwords and file names, each returning true when the input is accepted.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Pattern;

public class Validator
{

    /**
     * A domain is 1 to 80 ASCII letters, digits or hyphens, with nothing else allowed.
     */
    private static Pattern PATTERN_DOMAIN = Pattern.compile("^[a-zA-Z0-9-]{1,80}$");
    private static Pattern PATTERN_USERNAME = Pattern.compile("^[a-zA-Z0-9.\\-]{1,30}$");
    private static Pattern PATTERN_PASSWORD = Pattern.compile("^[a-zA-Z0-9!@#$%&()\\*+,.<>?\\\\/;\\[\\]\\^_'{|}~-\\\u0392\u00a3\\$\\:\\=\"]{6,30}$");
    /**
     * A file name is one or more characters, none of which is \ / : * " ? < > |.
     */
    private static Pattern PATTERN_FILE_NAME = Pattern.compile("^[^\\\\/:*\"?<>|]+$");

    public static boolean isValidName(String name)
    {
        // Length is measured after trimming, so a name must be 1 to 29 characters; null or blank
        // input fails.
        return (name != null) && (name.trim().length() > 0) && (name.trim().length() < 30);
    }
    
    public static boolean isValidEmail(String email)
    {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    
    public static boolean isValidPhone(String phone)
    {
        return PhoneNumberUtils.isGlobalPhoneNumber(phone);
    }

    public static boolean isValidServer(String server)
    {
        // Accepts any non-null, non-empty string; no format is checked.
        return !TextUtils.isEmpty(server);
    }

    public static boolean isValidDomain(String domain)
    {
        return PATTERN_DOMAIN.matcher(domain).matches();
    }

    public static boolean isValidUsername(String username)
    {
    	// Username and password checks reject only null or empty text, so any other value passes,
    	// even one made only of whitespace.
    	return !TextUtils.isEmpty(username);
    }

    public static boolean isValidPassword(String password)
    {
    	return !TextUtils.isEmpty(password);
    }
    
    public static boolean isValidFileName(String fileName)
    {
        return PATTERN_FILE_NAME.matcher(fileName).matches();
    }
}
