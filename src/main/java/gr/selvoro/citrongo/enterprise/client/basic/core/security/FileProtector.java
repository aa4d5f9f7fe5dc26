package gr.selvoro.citrongo.enterprise.client.basic.core.security;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;

/**
 * Keyed access to the string and file encryption of
 * {@link gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector}, whose
 * keys derive from the device's Android id.
 */
public class FileProtector implements interfaces.IFileProtector {

    private static FileProtector sInstance;

    private final String mAndroidId;

    private FileProtector(String androidId) {
        mAndroidId = androidId;
    }

    /**
     * The keys are those of the given Android id; the encryption class reads the same id from
     * DeviceProperties.
     */
    public static synchronized FileProtector getInstance(String androidId) {
        if (sInstance == null || (androidId != null && !androidId.equals(sInstance.mAndroidId))) {
            sInstance = new FileProtector(androidId);
        }
        return sInstance;
    }

    public String encryptStringValue(String clearText) {
        return gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector.encryptStringValue(clearText);
    }

    public String decryptStringValue(String encryptedText) {
        return gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector.decryptStringValue(encryptedText);
    }

    public void encryptFileB(InputStream in, OutputStream out) {
        gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector.encryptFileB(in, out);
    }

    public boolean decryptFile(InputStream in, OutputStream out) {
        return gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector.decryptFile(in, out);
    }

    public Cipher getFileDecryptionCipher() {
        return gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector.getFileDecryptionCipher();
    }
}
