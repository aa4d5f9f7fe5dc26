/*
 * Builds AES/CBC ciphers that encrypt and decrypt files with a key derived on the device. The key
 * comes from password-based derivation over the string from PicselViewer.getDeviceIMEI(), with the
 * same bytes as salt, 135 iterations and a 256-bit length. It is then rewrapped as a plain AES
 * key. Each public method derives the key again on every call. If derivation or cipher setup
 * fails, the method returns null rather than throwing, so callers must check for null.
 */
package gr.selvoro.citrongo.enterprise.client.basic.smartoffice;

import android.content.Context;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class FileProtectorSmartOffice {
    private static SecretKey generateFileEncryptionKey(Context context) throws IOException {
        final int NUM_OF_ITERATIONS = 135;
        // Encryption and decryption share these values, so changing either one makes files written
        // earlier undecryptable.
        final int KEY_SIZE = 256;

        return generateKey(context, NUM_OF_ITERATIONS, KEY_SIZE);
    }

    private static SecretKey generateKey(Context context, int NUM_OF_ITERATIONS, int KEY_SIZE) throws IOException {
        SecretKeySpec keySpecification = null;
        final String PBE_ALGORITHM = "PBEWithSHA256And256BitAES-CBC-BC"; // JCE name for the PBE algo with 256 key size
        String password = PicselViewer.getDeviceIMEI();

        byte salt[] = password.getBytes();
        try {
            PBEKeySpec pbeKeySpecification = new PBEKeySpec(password.toCharArray(), salt, NUM_OF_ITERATIONS, KEY_SIZE);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBE_ALGORITHM);
            SecretKey temporaryKey = keyFactory.generateSecret(pbeKeySpecification);
            // The derived bytes are rewrapped as an "AES" key so the AES/CBC cipher accepts them.
            keySpecification = new SecretKeySpec(temporaryKey.getEncoded(), "AES");
        } catch (Exception e) {
            e.printStackTrace();
            // The public methods catch this and return a null cipher.
            throw new IOException("Key derivation failed", e);
        }
        return keySpecification;
    }

    public static Cipher getFileEncryptionCipher(Context context, byte[] initVector) {
        Cipher FileEncryptionCipher = null;
        try {
            final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";

            SecretKey secretKey = generateFileEncryptionKey(context);
            // CBC needs a 16-byte IV; any other length makes init throw, which also gives null.
            IvParameterSpec ivSpecification = new IvParameterSpec(initVector);

            FileEncryptionCipher = Cipher.getInstance(CIPHER_ALGORITHM);
            FileEncryptionCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpecification);
        } catch (Exception e) {
            e.printStackTrace();
            FileEncryptionCipher = null;
        }
        return FileEncryptionCipher;

    }

    public static Cipher getFileDecryptionCipher(Context context,byte[] initVector) {
        Cipher FileDecryptionCipher = null;
        try {
            final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";

            SecretKey secretKey = generateFileEncryptionKey(context);
            IvParameterSpec ivSpecification = new IvParameterSpec(initVector);

            FileDecryptionCipher = Cipher.getInstance(CIPHER_ALGORITHM);
            FileDecryptionCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpecification);

        } catch (Exception e) {
            e.printStackTrace();
            FileDecryptionCipher = null;
        }
        return FileDecryptionCipher;
    }

    public static Cipher getFileDecryptionCipher(Context context) {
        Cipher FileDecryptionCipher = null;
        try {
            final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";

            SecretKey secretKey = generateFileEncryptionKey(context);
            // With this built-in IV, only data encrypted with the same IV bytes decrypts
            // correctly.
            IvParameterSpec ivSpecification = new IvParameterSpec("1234567890abcdef".getBytes());

            FileDecryptionCipher = Cipher.getInstance(CIPHER_ALGORITHM);
            FileDecryptionCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpecification);

        } catch (Exception e) {
            e.printStackTrace();
            FileDecryptionCipher = null;
        }
        return FileDecryptionCipher;
    }
}
