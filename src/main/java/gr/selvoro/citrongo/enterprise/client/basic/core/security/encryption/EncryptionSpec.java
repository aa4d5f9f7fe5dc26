/*
 * Derives the AES key and IV from the device identifier and server token held by SessionData. The
 * same inputs always give the same key and IV, so ciphers built for encrypting and for decrypting
 * agree. Each method returns null if anything fails.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.security.MessageDigest;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Encryption specification keys and initialization vector
 */

public class EncryptionSpec {
	    
    /**
     * Generate encryption key
     * @return encryption key using Advance Encryption Standard
     */
    public static SecretKey generateKey() {
    	SecretKeySpec secretKey = null;
    	try {
    		String _deviceId = SessionData.getInstance().getDeviceUniqueIdentifier();
    		String _serverToken = SessionData.getInstance().getServerToken();
    		
    		final byte[] salt = _serverToken.getBytes("ASCII");
    		final MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update((_deviceId + _serverToken).getBytes("ASCII"));
            // digest(salt) adds the salt and then finishes, so the key is SHA-256 of deviceId,
            // then token, then token again: 32 bytes, which makes an AES-256 key.
            final byte digest[] = md.digest(salt);
            secretKey =  new SecretKeySpec(digest, "AES");
    	} catch(Exception ex){
        	// An exception, such as a null token failing on getBytes, is logged and null is
        	// returned, so the caller's cipher init then fails.
        	Timber.d("generateKey " + ex.getMessage());    		
    	}
    	return secretKey;	
    }
	
    /**
     * Generate Initialization Vector
     * @return IV parameters
     */
    public static IvParameterSpec generateIV() {
    	IvParameterSpec iv = null;
    	try {
    		String _deviceId = SessionData.getInstance().getDeviceUniqueIdentifier();
    		String _serverToken = SessionData.getInstance().getServerToken();
    		// An AES block is 16 bytes, so the IV takes the first 16 characters of token followed
    		// by device id; ASCII gives one byte per character.
    		byte[] ivString = StringUtils.substring((_serverToken + _deviceId), 0, 16).getBytes("ASCII");
    		iv = new IvParameterSpec(ivString); 
    	} catch(Exception ex){
        	Timber.d("generateIV " + ex.getMessage());    		
    	}
    	return iv;
    }

}
