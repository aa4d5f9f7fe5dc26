package gr.selvoro.citrongo.enterprise.client.basic.smartoffice;

import android.content.Context;

/**
 * This class will be responsible for providing the secure (on disk) location of the decrypted
 * attachemtn, and a reference to the application context.
 * 
 *
 */
public class SecureLocationProvider{
	/**
	 * Holds the single instance; it is assigned only by createInstance and stays null until then.
	 */
	public static SecureLocationProvider _instance;
	
	private String _securePath;
	private Context context;
	/**
	 * Unset values read as 0, false or null until their setters run.
	 */
	private long fileSizeOfPlain;
	private boolean isEncrypted;
	private String nameOfTheFile;
	private boolean attachmentEncryption;
	
	private SecureLocationProvider(String securePath) {
		_securePath = securePath;
	}
	
	/**
	 * Only the first call takes effect. Later calls are ignored, even with a different path, so
	 * the first path stays for the life of the process.
	 */
	public static void createInstance(String securePath) {
		
		if (_instance == null) {
			_instance = new SecureLocationProvider(securePath);
		}
	}
	
	/**
	 * Returns null if createInstance has not been called yet.
	 */
	public static SecureLocationProvider getInstance() {
		return _instance;
	}
	
	public String getSecureLocation() {
		return _securePath;
		
	}
	
	/**
	 * Just in case we need to get the context
	 * 
	 * @return
	 */
	public Context getContext() {
		return this.context;
	}
	
	public long getFileSize() {
		return fileSizeOfPlain;
	}
	
	public boolean isEncrypted() {
		return isEncrypted;
	}
	
	public String getFileName() {
		return nameOfTheFile;
	}
	
	public void setContext(Context con) {
		this.context = con;
	}
	
	public void setFileSize(long size) {
		this.fileSizeOfPlain = size;
	}
	
	public void setIsEncrypted(boolean isEnc) {
		this.isEncrypted = isEnc;
	}
	
	public void setFileName(String name) {
		this.nameOfTheFile = name;
	}
	
	public boolean getEncryptedFileForAttachement() {
		return attachmentEncryption;
	}
	
	public void setencryptedFileForAttachement(boolean enc) {
		this.attachmentEncryption = enc;
		
	}
}
