package gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption;

import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Data encryption to prevent user string values from getting easily (not realistically) polished.
 * This is only a tool for delaying harm at different cryptographic levels.
 */

public class FileProtector {

	/**
	 * Create encryption key for string values with 20 iterations
	 * @return encryption key object
	 */
	private static SecretKey generateStringEncryptionKey(){
		int NUM_OF_ITERATIONS = 20;
		int KEY_SIZE = 192;
		return generateKey(NUM_OF_ITERATIONS, KEY_SIZE);
	}
	
	/**
	 * Create encryption key for file operations with 135 iterations
	 * @return encryption key object
	 */
	private static SecretKey generateFileEncryptionKey(){
		int NUM_OF_ITERATIONS = 135;
		int KEY_SIZE = 256;
		return generateKey(NUM_OF_ITERATIONS, KEY_SIZE);
	}
	
	/**
	 * Generate encryption key value
	 * @param NUM_OF_ITERATIONS
	 * @param KEY_SIZE
	 * @return encryption key object
	 */
	private static SecretKey generateKey(int NUM_OF_ITERATIONS, int KEY_SIZE) {
		final String PBE_ALGORITHM = "PBEWithSHA256And256BitAES-CBC-BC";	
		String password = DeviceProperties.getAndroidId();
		final byte [] salt = DeviceProperties.getAndroidId().getBytes();
		SecretKeySpec secretKey = null;	
		SecretKeyFactory keyFactory;
		try {
			PBEKeySpec pbeKeySpecification = new PBEKeySpec(password.toCharArray(), salt, NUM_OF_ITERATIONS, KEY_SIZE);
			keyFactory = SecretKeyFactory.getInstance(PBE_ALGORITHM);
			SecretKey temporaryKey = keyFactory.generateSecret(pbeKeySpecification);
			secretKey = new SecretKeySpec(temporaryKey.getEncoded(), "AES");
		} catch (Exception ex) {
			throw new IllegalStateException("Key derivation failed", ex);
		}
		return secretKey;
	}
	
	/**
	 * Encrypt string value
	 * @param clearText
	 * @return the encrypted string value 
	 */
	public static String encryptStringValue(String clearText){
		String encryptedString = null;
		byte[] encryptedText = null;
		final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";	
		
		String ivString = "1234567890abcdef";
		try {
			SecretKey secretKey = generateStringEncryptionKey();	
			byte[] iv = ivString.getBytes();		
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			Cipher encCipher = Cipher.getInstance(CIPHER_ALGORITHM);
			encCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
			
			encryptedText = encCipher.doFinal(clearText.getBytes());
			encryptedString = new String(Base64.encode(encryptedText, Base64.NO_WRAP));
		} catch (Exception ex) {			
		}
		return encryptedString;
	}
	
	/**
	 * Decrypt string value
	 * @param encryptedText - The base64 encrypted text to be decrypted
	 * @return The string value
	 */
	public static String decryptStringValue(String encryptedText){
		if (encryptedText == null || encryptedText.isEmpty()) {
			return "";
		}

		String clearTextString = null;
		byte[]      clearText  = null;
		final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";	
		String ivString = "1234567890abcdef" ;	
		try {
			SecretKey secretKey = generateStringEncryptionKey();	
			byte[] iv = ivString.getBytes();
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			Cipher decCipher = Cipher.getInstance(CIPHER_ALGORITHM);
			decCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
			
			clearText = decCipher.doFinal(Base64.decode(encryptedText, Base64.DEFAULT));
			clearTextString = new String(clearText);
		} catch (Exception ex) {
			Timber.w(ex, "Expected value, but found null.");
		}
		return clearTextString;
	}
	/**
	 * Encrypt file 
	 * @param in The incoming resource
	 * @param out The encrypted resource
	 */
	public static void encryptFileB(InputStream in,OutputStream out){
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		bos = new BufferedOutputStream(out, 4096);
		bis = new BufferedInputStream(in, 4096);
		encryptFile(bis, bos);
	}
	
	/**
	 * Initialize encryption cipher
	 * @return The encryption cipher object
	 */
	public static Cipher getFileEncryptionCipher() {		
		final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";
		String ivString = "1234567890abcdef" ;	
		Cipher encryptionCipher = null;		
		try {	            	
             SecretKey secretKey = generateFileEncryptionKey();
             byte[] iv = ivString.getBytes(); 
             IvParameterSpec ivSpecification = new IvParameterSpec(iv);
             encryptionCipher = Cipher.getInstance(CIPHER_ALGORITHM);
        	 encryptionCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpecification);
        }  catch (Exception e) {
        	Timber.d("getFileEncryptionCipher()" + e.getMessage()); 
        	encryptionCipher = null;
        }	
		
		return encryptionCipher;	
	}
	/**
	 * Create encrypted file
	 * @param in The incoming resource to be encrypted
	 * @param out The encrypted result
	 */
	public static void encryptFile(InputStream in,OutputStream out) {
		try {
        	final int blockSize = 16;            	
        	Cipher encCipher = getFileEncryptionCipher(); 
        	byte[] buffer = new byte[blockSize]; 
            byte[] cipherBlock = new byte[encCipher.getOutputSize(buffer.length)];      	
            int noBytes = 0;                     
            int cipherBytes = 0;                 
            while ((noBytes = in.read(buffer)) != -1) {
                cipherBytes = encCipher.update(buffer, 0, noBytes, cipherBlock); 
                out.write(cipherBlock, 0, cipherBytes);
            }
            cipherBytes = encCipher.doFinal(cipherBlock, 0); 

            out.write(cipherBlock, 0, cipherBytes);
            out.flush();
            out.close();
            in.close();
	   	}  catch (Exception e) {
	   		Timber.d("encryptFile()" + e.getMessage()); 
		}         
	}
	/**
	 * Decrypt file buffered
	 * @param in The encrypted incoming resource
	 * @param out The plain text resource
	 */
	public static void decryptFileB(InputStream in,OutputStream out){
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		bos = new BufferedOutputStream(out, 4096);
		bis = new BufferedInputStream(in, 4096);
		decryptFile(bis, bos);
	}
	
	/**
	 * Initialize decryption cipher
	 * @return The decryption cipher object
	 */
	public static Cipher getFileDecryptionCipher() {	
               
		final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";
		String ivString = "1234567890abcdef" ;
		Cipher decryptionCipher = null;		
		try {	  
			SecretKey secretKey = generateFileEncryptionKey();
			byte[] iv = ivString.getBytes();
			IvParameterSpec ivSpecification = new IvParameterSpec(iv);
			decryptionCipher = Cipher.getInstance(CIPHER_ALGORITHM);
			decryptionCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpecification);
		}
		catch (Exception e) {
			Timber.d("getFileDencryptionCipher()" + e.getMessage()); 
			decryptionCipher = null;
        }
		return decryptionCipher;
	}
	
	/**
	 * Create decrypted file
	 * @param in The encrypted incoming resource to be decrypted
	 * @param out The plain text resource to be created
	 * @return Returns true if the file has been decrypted
	 */
	public static boolean decryptFile(InputStream in,OutputStream out) 
	{
        boolean decrypted = false;           		
        try 
        {  
        	final int blockSize = 16;            	
        	Cipher decCipher = getFileDecryptionCipher(); 
        	byte[] buffer = new byte[blockSize];      	
            // Room for the block read and the one the cipher holds back until it sees the next.
            byte[] cipherBlock = new byte[decCipher.getOutputSize(buffer.length) + blockSize];
            int noBytes = 0;                    
            int cipherBytes = 0;              
            while ((noBytes = in.read(buffer)) != -1) {
                cipherBytes = decCipher.update(buffer, 0, noBytes, cipherBlock); 
                out.write(cipherBlock, 0, cipherBytes);
            }
            cipherBytes = decCipher.doFinal(cipherBlock, 0); 

            out.write(cipherBlock, 0, cipherBytes);
            out.flush();
            out.close();
            in.close();
            decrypted = true;

        } catch (Exception e) {
        	e.printStackTrace();
        	Timber.d("decryptFile()" + e.getMessage());	        	
        }
		return decrypted;                
	}	
	/**
	 * Decrypt force decryption mechanism
	 * @param in The encrypted incoming resource
	 * @param out The decrypted resource
	 */
	public static void decryptFileC(InputStream in,OutputStream out) 
	{    	             	
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		bos = new BufferedOutputStream(out, 4096);
		bis = new BufferedInputStream(in, 1024/4);	
		decryptCorruptedFile(bis, bos);
	
	}
	
	/**
	 * Force decryption of corrupted resources 
	 * @param in The incoming encrypted resource
	 * @param out The plain text output resource
	 */
	private static void decryptCorruptedFile(InputStream in,OutputStream out) 
	{    	
    	try 
        {  
        	final int blockSize = 16;            	
        	Cipher decCipher = OTADataProtector.getOTADecryptor(); 
        	byte[] buffer = new byte[blockSize];      	
            byte[] cipherBlock = new byte[decCipher.getOutputSize(buffer.length)];       	
            int noBytes = 0;                    
            int cipherBytes = 0;              
            while ((noBytes = in.read(buffer)) != -1) {
                cipherBytes = decCipher.update(buffer, 0, noBytes, cipherBlock); 
                out.write(cipherBlock, 0, cipherBytes);
                out.flush();
                
            }
            cipherBytes = decCipher.doFinal(cipherBlock, 0); 

            out.write(cipherBlock, 0, cipherBytes);
            out.flush();
            out.close();
            in.close();
           
        } catch (Exception e) {
        }
			               
	}	
}
