package interfaces;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;

/**
 * String and file encryption with the keys of one device.
 */
public interface IFileProtector {
    String encryptStringValue(String clearText);

    String decryptStringValue(String encryptedText);

    void encryptFileB(InputStream in, OutputStream out);

    boolean decryptFile(InputStream in, OutputStream out);

    Cipher getFileDecryptionCipher();
}
