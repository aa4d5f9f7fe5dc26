/*
 * Builds AES/CBC/PKCS7 ciphers from the key and IV in EncryptionSpec. encryptStream runs a stream
 * through the encryptor and returns Base64 text, and FileProtector uses the decryptor for its
 * forced decryption path.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption;

import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Data encryption to prevent user string values from getting easily (not realistically) polished.
 * This is only a tool for delaying harm at different cryptographic levels.
 */
public class OTADataProtector {

	public static Cipher getOTADecryptor() {
		final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding"; 
		Cipher decryptionCipher = null;
		// Any failure, including a null key or IV from EncryptionSpec making init throw, makes
		// this return null, so callers must check before use.
		try {
		   	SecretKey key = EncryptionSpec.generateKey();	
    		IvParameterSpec iv = EncryptionSpec.generateIV();
    		decryptionCipher = Cipher.getInstance(CIPHER_ALGORITHM);
    		decryptionCipher.init(Cipher.DECRYPT_MODE, key, iv );	        		
    	}catch (Exception ex){	    		
    		decryptionCipher = null;
    	} 		
		return decryptionCipher;
	}
	
	public static Cipher getOTAEncryptor() {
		final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding"; 
		Cipher encryptionCipher = null;
		// Same key and IV as the decryptor, so output from this cipher is what getOTADecryptor
		// reverses.
		try {
			SecretKey key = EncryptionSpec.generateKey();	
    		IvParameterSpec iv = EncryptionSpec.generateIV();
    		encryptionCipher = Cipher.getInstance(CIPHER_ALGORITHM);
    		encryptionCipher.init(Cipher.ENCRYPT_MODE, key, iv );	        		
    	}catch (Exception ex){	    		
    		encryptionCipher = null;
    	} 		
		return encryptionCipher;
	}
	
	public static String encryptStream(InputStream is) throws IOException{
		Cipher encCipher = getOTAEncryptor();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Base64OutputStream b64os = new Base64OutputStream(os, android.util.Base64.DEFAULT);
        // Bytes flow through the cipher, then the Base64 encoder, and end up in the in-memory
        // buffer os.
        CipherOutputStream out = new CipherOutputStream(b64os, encCipher) ;
        byte[] buf = new byte[8192];
        int n;
        while ( (n = is.read(buf)) != -1 ) {
                out.write(buf, 0, n);
        }
        // Closing flushes the final padded cipher block and lets the Base64 stream write its last
        // characters; without it the output would be cut short. The input stream is not closed
        // here.
        out.close( ) ; 
               
		// Base64 output is ASCII only, so converting it with the default charset keeps the text as
		// written.
		return os.toString();
	}
	/**
	 * Test methods
	 */
	public static void testDataProtector(){
		
	}  
}
