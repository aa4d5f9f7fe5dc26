package com.valrofen.tgv.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Java class that handles file management for the native code.
 */
public final class TGVFile {
	
	
	 	private static final String debugTag = "TGVFile.java";
	    private Context context;

		private static final String contentScheme = "content://";
		private static final String contentPrefix = "/content/";
		private static final int BUFFERED_STREAM_SIZE = 4096;

		/**
		 * seek seek starts from beginning of the file.
		 */
		public static final int SEEK_SET = 0;
		/**
		 * seek seek starts from current offset of the file.
		 */
		public static final int SEEK_CUR = 1;
		/**
		 * seek seek starts from end of the file.
		 */
		public static final int SEEK_END = 2;

	    /**
	     * Constructor for TGVFile class. Initialises the context and the native
	     * file support.
	     * 
	     * @param context
	     *            Context for the application.
	     */
	    public TGVFile(final Context context) {
	        this.context = context;
	        initFile();
	    }

	    /**
	     * Opens a content, secure or asset file with the given name and mode.
	     * 
	     * @param name
	     *            Name of the file.
	     * @param mode
	     *            Mode in which the file needs to be opened.
	     * @return the opened stream, or null on failure.
	     */
	    public AssetStream fileOpen(String name, int mode) {
	        AssetStream as = null;

	        try {
	        	as = new AssetStream();
				InputStream is;
				if (name.startsWith(contentPrefix)) {
					String enschemedName = contentScheme
	                        + name.substring(contentScheme.length() - 1,
	                                name.lastIndexOf('/'));
	                final Uri uri = Uri.parse(enschemedName);

	                final ContentResolver cr = context.getContentResolver();
	                final ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r");
	                final int statSize = pfd == null ? -1 : (int) pfd.getStatSize();
	                if (pfd != null) {
	                    pfd.close();
	                }
	                
	                as.setType(cr.getType(uri));
	                
	                TGVLog.d(debugTag, "opening as a content file:" + enschemedName);
	                is = new BufferedInputStream(cr.openInputStream(uri), statSize > 0 ? statSize : BUFFERED_STREAM_SIZE);
				}
				else if (as.secureObject.isSecurePath(name)) {
	        		// call to the secure filesystem.
	        		if (as.secureObject.fileOpen(name, mode)) {
	        			as.filePath = name;
	        			as.isSecureFile = true; // set file type
	        		}
	        		else
	        		{
	        			return null;
	        		}
	        		return as;
	        	} else if (name.contains(".mcf") || name.contains(".jpg") || name.contains (".bks") || name.contains(".vcf") || name.contains(".png")) {
					// asset
	        		TGVLog.d(debugTag, "opening as an asset");
	        		is = context.getAssets().open(name, AssetManager.ACCESS_RANDOM);
	        	} else {
					return null;
	        	}

	            as.setStream(is);
	            // The size is taken as the bytes available straight after opening. It is the bound
	            // for seek clamping and SEEK_END.
	            as.setSize(is.available());
	            // This must follow setSize, because the mark limit is the file size. The mark at
	            // offset 0 is the point every backward seek resets to.
	            as.setMark();
	            TGVLog.d(debugTag, "is.markSupported():" + is.markSupported());
	            TGVLog.d(debugTag, "File length is " + as.getSize());
	        } catch (Exception e) {
	            TGVLog.d(debugTag, "Error in Resource open: " + e);
	            return null;
	        }
	        return as;
	    }

	    /**
	     * Close a file descriptor corresponding to an opened file.
	     * 
	     * @return 0 in case of success, -1 in case of failure.
	     */
	    public int fileClose(AssetStream as) {
	        int retValue = 0;
	        
	        if (as.isSecureFile) {
	        	// call to secure filesystem
	        	if(!as.secureObject.fileClose())
	        		retValue = -1;
	        } else {
	        	InputStream is = as.getStream();
	        	try {
	        		is.close();
	        	} catch (IOException e) {
	        		TGVLog.d(debugTag, "Error in Resource Close");
	        		retValue = -1;
	        	}
	        }
	        return retValue;
	    }

	    /**
	     * Reads data from an opened file.
	     * 
	     * @param pbuf
	     *            Buffer to read the data into.
	     * @param count_to_read
	     *            No of bytes to be read.
	     * @return The actual number of bytes read from the file into the
	     *         buffer. In case of error, -1 is returned.
	     */
	    public int fileRead(final AssetStream as, byte[] pbuf, int count_to_read) {
	        int bytesRead = -1;
	        
	        if (as.isSecureFile) {
	        	// call to secure filesystem
	        	bytesRead = as.secureObject.fileRead(pbuf, count_to_read);
	        } else {
	        	InputStream stream = as.getStream();
	        	try {
	        		bytesRead =  stream.read(pbuf, 0, count_to_read);
	        		// The tracked offset advances only by bytes actually read, so later SEEK_CUR
	        		// and backward seeks start from the true position.
	        		if (bytesRead > 0) {
	        			int currentOffset = as.getCurrentOffset();
	        			currentOffset += bytesRead;
	        			as.setCurrentOffset(currentOffset);
	        		} else {
	        			bytesRead = 0;
	        		}
	        	} catch (IOException e) {
	        		TGVLog.d(debugTag, "Read Error in Resource: ");
	        		bytesRead = -1;
	        	}
	        }
	        
	        return bytesRead;
	    }

	    /**
	     * Return the type of the file corresponding to the file descriptor.
	     * 
	     * @return The MIME type of the file, else return null;
	     */
	    public String fileType(final AssetStream as) {
	        return as.getType();
	    }

	    /**
	     * Seeks to a particular point in a file.
	     * 
	     * @param offset
	     *            No of bytes to be seeked.
	     * @param whence
	     *            Origin of the seek.
	     * @return The new position within the file. In case of error, -1 is
	     *         returned.
	     */
	    public int fileSeek(final AssetStream as, int offset, int whence) {
	        int bytesSeeked = -1;
	        
	        if (as.isSecureFile) {
	        	// call to secure filesystem
	        	bytesSeeked = as.secureObject.fileSeek(offset, whence);
	        }
	        else
	        {
	        	InputStream is = as.getStream();
	        	bytesSeeked = seek(as, offset, whence);
	        	
	            // On failure the stream is rewound to the mark and skipped forward to the last
	            // good offset. The recorded offset is then left unchanged.
	            if (bytesSeeked < 0) {
	                // restore the previous position
	                try {
	                    is.reset();
	                    is.skip(as.getCurrentOffset());
	                    bytesSeeked = -1;
	                } catch (IOException e) {
	                    TGVLog.d(debugTag, "Cannot seek in Resource " + e);
	                    bytesSeeked = -1;
	                }
	            } else {
	            	// The recorded offset is updated only after a successful seek.
	            	as.setCurrentOffset(bytesSeeked);
	            }
	        }
	        
	        return bytesSeeked;
	    }

	    /**
	     * Returns size of the file.
	     * 
	     * @return the size of the file.
	     */
	    public int fileSize(final AssetStream as) {
	    	// Non-secure files report the size captured at open, not a live value.
	    	if (as.isSecureFile)
	    		return as.secureObject.fileSize();
	    		else
	        return as.getSize();
	    }

	    /**
	     * Copies a file to a new filename using the security policy specified.
	     * 
	     * @param pFilename
	     *            the file to copy.
	     * @param pNewFilename
	     *            the new filename target.
	     * @return int error if failed.
	     */
	    public int fileCopy(String pFilename, String pNewFilename) {
	    	int retval = -1; 
	    	TGVFileSecure secureObject;
	    	
	    	// try and create secure file object.
	    	try {
	    		// Each call builds a fresh wrapper around a new instance of the registered secure
	    		// class. Without a registration the result is -1.
	    		secureObject = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
	    	} catch (Exception e) {
				return retval;
			}
	    	
	    	// we do not allow non-secure side copying. prohibited!
	    	if (secureObject.isSecurePath(pFilename) && secureObject.isSecurePath(pNewFilename)) {
	    		if (secureObject.fileCopy(pFilename, pNewFilename))
	    			retval = 0;
	    	}
	    	
	    	return retval;
	    }

	    /**
	     * Deletes a file in the secure file system.
	     * 
	     * @param pFilename
	     *            the filename to delete.
	     * @return int error if failed.
	     */
	    public int fileDelete(String pFilename) {
	    	int retval = -1; 
	    	TGVFileSecure secureObject;
	    	
	    	// try and create secure file object.
	    	try {
	    		secureObject = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
	    	} catch (Exception e) {
				return retval;
			}
	    	
	    	// check if this is a secure file
	    	if (secureObject.isSecurePath(pFilename)) {
	    		if (secureObject.fileDelete(pFilename))
	    			retval = 0;
	    	}
	    	
	    	return retval;
	    }

	    /**
	     * Checks to see if a file exists.
	     * 
	     * @param pFileName
	     *            the file to check for existence.
	     * @return int error if failed (-1); 1 if file exists, 0 if file doesn't
	     *         exist.
	     */
	    public int fileExists(String pFileName) {
	    	int retval = -1;
	    	TGVFileSecure secureObject;
	        
	    	try {
	    		secureObject = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
	    	} catch (Exception e) {
				return retval;
			}
	    	
	    	// check if this is a secure file
	    	if (secureObject.isSecurePath(pFileName)) {
	    		if (secureObject.fileExists(pFileName))
	    			retval = 1;
	    		else
	    			retval = 0;
	    	}
	    	
	        return retval;
	    }

	    /**
	     * Searches for a list of files.
	     * 
	     * @param pFileName
	     *            the search range to check.
	     * @return null if failed; enum object otherwise.
	     */
	    public findClass findFirst(String pFileName) {
	    	// try and create secure file object.
	    	TGVFileSecure secureObject;
	    	try {
	    		secureObject = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
	    	} catch (Exception e) {
				return null;
			}
	    	
	        try {
	        	// null implies invalid secure object. return null on error.
	        	
	    		if (secureObject != null)
	    		{
	    			findClass retobject = new findClass();
	    			
	    			retobject.path = pFileName;

	    			//  list directory
	    			retobject.results = secureObject.getDirectoryListing(pFileName);
	    			
	    			if (retobject.results == null)
	    				return null;
	    			
	    			// set the list position as the beginning
	    			retobject.resIndex = -1;
	    			
	    			return retobject;
	    		}
	        } catch (Exception e) {
	        }

	        return null;
	    }
	    
	    /**
	     * Returns the next file that matched the search requirements.
	     * 
	     * @param object
	     *            the enumerator object
	     * @return string filename
	     */
	    public String findNext(findClass object) {
	    	// The index advances before the bounds check. Once past the end it keeps growing, and
	    	// every further call returns null.
	    	object.resIndex++;
	    	if (object.resIndex < 0)
	    		return null;
	    	
	    	if (object.results.length > object.resIndex)
	    		return object.results[object.resIndex];
	    	
	    	return null;
	    }
	    
	    /**
	     * Returns the info matched the search requirements.
	     * 
	     * @param object
	     *            the enumerator object
	     * @return string filename
	     */
	    public String findAgain(findClass object) {
	    	if (object.resIndex < 0)
	    		return null;
	    	
	    	if (object.results.length > object.resIndex)
	    		return object.results[object.resIndex];
	    	
	    	return null;
	    }
	    
	    /**
	     * Obtain the file properties of a file identified by the supplied name. 
	     * 
	     * @param pFileName
	     *            the file path
	     * @return fileProperties java class.
	     */
	    public TGVSecureFS.fileProperties getFilePropertiesByPath(String pFileName) {
	    	TGVSecureFS.fileProperties retval = null;
	    	
    		// return the file properties for a non-open file
	    	
    		// try and create secure file object.
	    	TGVFileSecure secureObject;
	    	try {
	    		secureObject = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
	    		if (secureObject == null) {
	    			return retval;
	    		}
	    	} catch (Exception e) {
				return retval;
			}
	    	retval = secureObject.getFileProperties(pFileName);
	    	
	    	return retval;
	    }
	    
	    /**
	     * Obtain the file properties of a file identified by the supplied fileDescriptor. 
	     * 
	     * @param as
	     *            the opened file
	     * @return fileProperties java class.
	     */
	    public TGVSecureFS.fileProperties getFilePropertiesByFD(AssetStream as) {
	    	TGVSecureFS.fileProperties retval = null;

    		// return the file properties for an open file given its file path
	    	
    		// try and create secure file object.
	    	TGVFileSecure secureObject;
	    	try {
	    		secureObject = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
	    		if (secureObject == null) {
	    			return retval;
	    		}
	    	} catch (Exception e) {
				return retval;
			}
	    	// filePath is set only for files opened through the secure file system.
	    	retval = secureObject.getFileProperties(as.filePath);
	    	
	    	return retval;
	    
	    }
	    
	    /**
	     * Obtain the file properties of the current entry of a search. 
	     * 
	     * @param object
	     *            the enumerator object
	     * @return fileProperties java class.
	     */
	    public TGVSecureFS.fileProperties getFilePropertiesByEnum(findClass object) {
	    	TGVSecureFS.fileProperties retval = null;

    		// return the file properties for the current search result
	    	
    		// try and create secure file object.
	    	TGVFileSecure secureObject;
	    	try {
	    		secureObject = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
	    		if (secureObject == null) {
	    			return retval;
	    		}
	    	} catch (Exception e) {
				return retval;
			}
	    	// This requires a current entry, i.e. findNext has returned non-null. With resIndex at
	    	// -1 or past the end, the array index throws.
	    	String filePath = object.path + "/" + object.results[object.resIndex];
	    	retval = secureObject.getFileProperties(filePath);
	    	
	    	return retval;
	    
	    }
	    
	    /**
	     * Validate the security of the path associated with a given filename. 
	     * 
	     * @param pFileName
	     *            the filename whose path is to be checked.
	     * @return true if secure, false otherwise
	     */
	    public boolean fileIsSecure(String pFileName) {
	    	boolean retval = false;

    		// return the security status of a path associated with a given filename
	    	
    		// try and create secure file object.
	    	TGVFileSecure secureObject;
	    	try {
	    		secureObject = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
	    		if (secureObject == null) {
	    			return retval;
	    		}
	    	} catch (Exception e) {
				return retval;
			}
	    	retval = secureObject.isSecurePath(pFileName);
	    	
	    	return retval;
	    }
	    
	    /**
	     * Flush the current file contents to disk.
	     * 
	     * @param as
	     *            the file to flush.
	     * @return true on success
	     */
	    public boolean fileFlush(final AssetStream as) {
	    	return as.secureObject.fileFlush();
	    }

	    /**
	     * Truncate the current file contents to the given size on disk. 
	     * 
	     * @param as
	     *            the file to truncate.
	     * @param pSize
	     *            the new size of the file.
	     * @return true on success
	     */
	    public boolean fileTruncate(final AssetStream as, int pSize) {
	    	return as.secureObject.fileTruncate(pSize);
	    }

	    /**
	     * Write a buffer to a file descriptor
	     *
	     * @param pBuf
	     *            the data to write.
	     * @param pSize
	     *            the size of the buffer to write.
	     * @return the result of the secure file system write.
	     */
	    public int fileWrite(final AssetStream as, byte[] pBuf, int pSize) {
	    	return as.secureObject.fileWrite(pBuf, pSize);
	    }

		/**
		 * This method returns an instance of ByteArrayInputStream loaded with
		 * the contents of the file specified by filename. This method can be
		 * used by Java resources to facilitate loading them from the TGV
		 * resource system.
		 * 
		 * @param aFilename
		 *            the name of the file to be loaded.
		 * @return instance of ByteArrayInputStream containing the file contents
		 *         and null if the specified file was not found.
		 */
		public ByteArrayInputStream loadToByteArrayInputStream(
				final String aFilename) {
			ByteArrayInputStream returnStream = null;
			AssetStream as;

		    as = fileOpen(aFilename, TGVFile.SEEK_SET);
		    if (as != null) {
		    	// The whole file is read with one call into a buffer of the recorded size. A read
		    	// error gives null.
		    	byte[] byteBuffer = new byte[as.getSize()];
		    	if (fileRead(as, byteBuffer, as.getSize()) != -1)
		    		returnStream = new ByteArrayInputStream(byteBuffer);
		    	fileClose(as);
		    }

			return returnStream;
		}

	    /**
	     * Moves the stream to an absolute offset and returns the new offset, or -1 on IOException.
	     * Backward moves reset to the mark at 0 and skip forward again. For example, current 100
	     * and target 40 give reset, then skip 40, so 40. Forward moves skip only the difference,
	     * so 100 to 150 skips 50.
	     */
	    private int moveOffset(final AssetStream as, int offset) {
	        int bytesSeeked;
	        int currentOffset = as.getCurrentOffset();
	        InputStream is = as.getStream();
	        
	        try {
	            if (offset < currentOffset) {
	                is.reset();
	                bytesSeeked = (int) is.skip(offset);
	                // If a non-zero target skips nothing, the old position is restored and
	                // reported unchanged.
	                if (offset != 0 && bytesSeeked == 0) {
	                    is.skip(currentOffset);
	                } else {
	                    currentOffset = bytesSeeked;
	                }
	            } else {
	                bytesSeeked = (int) is.skip(offset - currentOffset);
	                if (bytesSeeked > 0) {
	                    currentOffset += bytesSeeked;
	                }
	            }
	            
	            // clamp to the end of the file
	            if (currentOffset > as.getSize()) {
	                currentOffset = as.getSize();
	            }
	            
	        } catch (IOException e) {
	            TGVLog.d(debugTag, "Seek Error in Resource: " + e);
	            return -1;
	        }
	        
	        return currentOffset;
	    }

	    private int seek(final AssetStream as, int offset, int whence) {
	        int bytesSeeked = -1;
	        
	        // SEEK_SET needs a non-negative offset and SEEK_END a non-positive one; otherwise the
	        // result is -1. For example, size 1000 with SEEK_END and offset -10 moves to 990.
	        if (whence == SEEK_SET) {
	            if (offset >= 0) {
	                bytesSeeked = moveOffset(as, offset);
	            }
	        } else if (whence == SEEK_CUR) {
	            // The target is relative to the recorded offset, not the stream's own position.
	            offset = as.getCurrentOffset() + offset;
	            bytesSeeked = moveOffset(as, offset);
	        } else if (whence == SEEK_END) {
	            if (offset <= 0) {
	                offset = as.getSize() + offset;
	                bytesSeeked = moveOffset(as, offset);
	            }
	        } else {
	        	// unknown whence position
	            bytesSeeked = 1;
	        }
	        
	        return bytesSeeked;
	    }

	    /**
	     * Closes the native resources, if held.
	     */
	    private void closeResources() {
	        TGVLog.d(debugTag, "closeResources called");
	        freeResources();
	    }

	    /* ---- Native methods ---- */
	    private native void initFile();

	    private native void freeResources();
	    
	    /**
	     * Implements find/buffered find structure required by TGV porting
	     */
	    public class findClass {
	    	String[] results;
	    	int resIndex;
	    	String path;
	    }
	    
	    /**
	     * Implements resource management for TGVfile
	     */
	    private class AssetStream {

	    	InputStream is;
	    	
	    	public String filePath = null;
	    	
	    	// access to the secure filesystem object
	    	public TGVFileSecure secureObject = null;
	    	
	    	// type of this file. true = secure
	    	public boolean isSecureFile = false;
	    	
	    	// size of the file
	    	int fileSize = 0;
	    	
		    String fileType;
		    
		    // file position
		    int currentOffset = 0;


		    /**
		     * Throws when the registered secure class cannot be created. fileOpen relies on this
		     * to fail every open.
		     */
		    AssetStream() throws Exception {
		    	// init secure object
		    	this.secureObject = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
		    }

		    void setStream(InputStream is) {
		    	this.is = is;
		    }

		    InputStream getStream() {
		    	return this.is;
		    }

		    void setSize(int size) {
		    	this.fileSize = size;
		    }
		    
		    int getSize() {
		    	return this.fileSize;
		    }
		    
		    void setType(String type) {
		    	this.fileType = type;
		    }

		    String getType() {
		    	return this.fileType;
		    }

		    void setCurrentOffset(int offset) {
		    	this.currentOffset = offset;
		    }

		    int getCurrentOffset() {
		    	return this.currentOffset;
		    }

		    void setMark() {
		    	// The limit equals the file size, so reset stays valid after reading to the end.
		    	this.is.mark(this.fileSize);
		    }
		  }
}
