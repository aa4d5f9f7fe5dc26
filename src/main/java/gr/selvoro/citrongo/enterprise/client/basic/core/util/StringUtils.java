package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The project's string helpers: those of commons-lang3, plus escaping and the
 * character counts the passphrase and password policies check.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils
{
    public static String escapeJava(String value)
    {
        return StringEscapeUtils.escapeJava(value);
    }

    public static int countNumericCharacters(String value)
    {
        int count = 0;
        for (int i = 0; value != null && i < value.length(); i++) {
            if (Character.isDigit(value.charAt(i))) count++;
        }
        return count;
    }

    public static int countSpecialCharacters(String value)
    {
        int count = 0;
        for (int i = 0; value != null && i < value.length(); i++) {
            if (!Character.isLetterOrDigit(value.charAt(i))) count++;
        }
        return count;
    }
}
