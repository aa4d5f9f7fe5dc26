package gr.selvoro.citrongo.enterprise.client.basic.core.security;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;
import timber.log.Timber;

/**
 * MD5 helpers that return the digest as lowercase hex.
 */
public class HashingUtilities {

    /**
     * Hashes a String using MD5
     *
     * @param stringToHash    : the String to be hashed
     * @return the String hashed value
     */
    public static String hashString(final String stringToHash) {
        String strHashValue = null;

        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.reset();
            messageDigest.update(stringToHash.getBytes());

            final byte[] resultByte = messageDigest.digest();
            final int len = resultByte.length;
            // Two hex characters per byte, so a 16-byte MD5 digest becomes 32 characters.
            final StringBuilder sb = new StringBuilder(len << 1);

            for (int i = 0; i < len; i++) {
                // Masking keeps the nibbles unsigned; byte 0xAB (-85 as a Java byte) gives 'a'
                // then 'b'.
                sb.append(Character.forDigit((resultByte[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(resultByte[i] & 0x0f, 16));
            }
            strHashValue = sb.toString();
        } catch (NoSuchAlgorithmException ignored) {
        }

        return strHashValue;
    }

    /**
     * Returns MD5 value for the content of a specific file
     *
     * @param filePath path of the file
     * @return the MD5 value for the content of a specific file
     */
    public static String hashFileContents(String filePath) {
        return hashFileContents(new File(filePath));
    }

    /**
     * This method hashes contents of a file using MD5
     *
     * @param contentFile file for which hash is computed
     * @return the Hashed string
     */
    public static String hashFileContents(File contentFile) {
        // Returned unchanged when any exception occurs while opening, reading or hashing the file.
        String mdHashString = "DEADCOFFEEBEAF";           //default value

        BufferedInputStream bis = null;

        try {
            FileInputStream fin = new FileInputStream(contentFile);
            bis = new BufferedInputStream(fin, 4096);

            byte[] buffer = new byte[4096];
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.reset();
            Timber.d("hashFileContents() start MD5 hashing on file "
                    + contentFile.getAbsolutePath());

            int noBytes = 0;
            while ((noBytes = bis.read(buffer)) != -1) {
                messageDigest.update(buffer, 0, noBytes);
            }
            bis.close();
            Timber.d("hashFileContents - MD5 hashing done.");

            final byte[] resultByte = messageDigest.digest();
            final int len = resultByte.length;

            final StringBuilder sb = new StringBuilder(len << 1);

            for (int i = 0; i < len; i++) {
                sb.append(Character.forDigit((resultByte[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(resultByte[i] & 0x0f, 16));
            }
            mdHashString = sb.toString();
            Timber.d("hashFileContents -MD5 hashing value [" + mdHashString + "]");

        } catch (Exception e) {
        } finally {
            IOUtils.closeQuietly(bis);
        }

        return mdHashString;
    }
}
