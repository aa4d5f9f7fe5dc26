package com.valrofen.tgv.lib;

/**
 * Java class that wraps the registered secure file system.
 */
public class TGVFileSecure {
	
	/**
	 * Each wrapper owns its own instance. Open, read, seek and close must therefore use the same
	 * wrapper, as AssetStream does.
	 */
	private TGVSecureFS secureObject = null;
	private Class<? extends TGVSecureFS> secureClass = null;
	    
	    /**
	     * Reflection failures are turned into a plain Exception with a message. A null class,
	     * meaning nothing is registered, surfaces as the NullPointerException case. newInstance
	     * needs an accessible no-argument constructor.
	     */
	    public TGVFileSecure(Class<? extends TGVSecureFS> secClass) throws Exception {
	    	try {
	        	secureObject = secClass.newInstance(); // get the type prescribed secure fs object
	        	secureClass = secClass; // save the class pointer
			} catch (InstantiationException e) {
				throw new Exception ("Cannot instantiate Secure FS class.");
			}
			catch (IllegalAccessException e) {
				throw new Exception ("Secure FS class Cannot be accessed.");
				}
			catch (ExceptionInInitializerError e) {
				throw new Exception ("Secure FS class cannot be initialised.");
			}
			catch (SecurityException e) {
				throw new Exception ("Secure FS class security exception.");
			} catch (NullPointerException e) {
				throw new Exception ("Secure FS class not registered.");
			}
	    }
	    
	    /**
	     * Returns whether a supplied path is belonging to the secure zone.
	     * The string handed over must refer to the full path of the file.
	     * 
	     * @param path	The full path name to the file
	     * @return	true if the path given is a part of the secure paths
	     */
	    public boolean isSecurePath(String path){
	    	
	        return secureObject.isSecurePath(path);
	    }
	    
	    /**
	     * Returns the (base) path of the secure zone.
	     * 
	     * @return the secure base path
	     */
	    public String getSecurePath() {
	    	
	    	return secureObject.getSecurePath();
	    }
	    

	    /**
	     * Lists the contents of a specific directory.
	     * 
	     * @param pFilename	the directory to look at
	     * 
	     * @return the list containing the filenames below the given directory
	     */
	    public String[] getDirectoryListing(String pFilename) {
	    	
	        return secureObject.getDirectoryListing(pFilename);
	    }
	    
	    
	    /**
	     * Returns FileProperties for a file name.
	     * 
	     * @param pFileName
	     * @return fileProperties object
	     */
	    public TGVSecureFS.fileProperties getFileProperties(String pFileName) {
	    	
	        return secureObject.getFileProperties(pFileName);
	    }
	    
	    /**
	     * Copies a file to a new filename using the security policy specified.
	     * @param pFilename
	     * @param pNewFilename
	     * @return true = success
	     */
	    public boolean fileCopy(String pFilename, String pNewFilename){
	    	
	        return secureObject.fileCopy(pFilename, pNewFilename);
	    }
	    
	    /**
	     * Deletes a file.
	     * @param pFilename
	     * @return true = success
	     */
	    public boolean fileDelete(String pFilename){
	    	
	        return secureObject.fileDelete(pFilename);
	    }
	    
	    /**
	     * Checks to see if a file exists.
	     * @param pFilename
	     * @return true if the file exists
	     */
	    public boolean fileExists(String pFilename){
	    	
	        return secureObject.fileExists(pFilename);
	    }
	    
	    /**
	     * Open a file with the specified filename using the given mode.
	     * @param pFilename
	     * @param mode
	     * @return true = success
	     */
	    public boolean fileOpen(String pFilename, int mode) {
	    	
	    	return secureObject.fileOpen(pFilename, mode);
	    }
	    
	    /**
	     * Closes the currently open secure file.
	     */
	    public boolean fileClose() {
	    	
	    	return secureObject.fileClose();
	    }

	    /**
	     * Read a buffer from a file descriptor
	     * @param pbuf
	     * @param count_to_read
	     * @return 
	     */
	    public int fileRead(byte[] pbuf, int count_to_read) {
	    	
	    	return secureObject.fileRead(pbuf, count_to_read);
	    }
	    
	    /**
	     * Write a buffer to a file descriptor
	     * @param pbuf
	     * @param count
	     * @return
	     */
	    public int fileWrite(byte[] pbuf, int count) {
	    	
	    	return secureObject.fileWrite(pbuf, count);
	    }
	    
	    /**
	     * Seeks to a particular point in a file.
	     * @param offset
	     * @param whence
	     * @return
	     */
	    public int fileSeek(int offset, int whence) {
	    	
	    	return secureObject.fileSeek(offset, whence);
	    }
	    
	    /**
	     * Flush the current file contents to disk.
	     */
	    public boolean fileFlush() {
	    	
	    	return secureObject.fileFlush();
	    }
	    
	    /**
	     * Truncate the current file contents to the given size on disk.
	     */
	    public boolean fileTruncate(int pSize) {
	    	
	    	return secureObject.fileTruncate(pSize);
	    }

	    /**
	     * Returns size of the file.
	     * @return file size
	     */
	    public int fileSize() {
	    	
	    	return secureObject.fileSize();
	    }
}
