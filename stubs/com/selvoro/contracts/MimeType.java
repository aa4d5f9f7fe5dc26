// Stand-in for the companion app's contract: the MIME type under which it accepts a file that is encrypted.
package com.selvoro.contracts;

public final class MimeType {
    public static final String ENCRYPTED_PREFIX = "application/vnd.selvoro.encrypted.";

    private MimeType() {
    }

    public static String getEncryptedMimeType(String mimeType) {
        return ENCRYPTED_PREFIX + mimeType;
    }
}
