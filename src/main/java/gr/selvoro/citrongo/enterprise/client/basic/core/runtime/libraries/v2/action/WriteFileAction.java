/*
 * Handles a write-file request. execute reads the data, its encoding, the append flag and the path
 * from the JSON in the "options" parameter, rejects encodings other than text and base64, and
 * hands the rest to systemWriteFile. That method keeps the path inside the internal storage root
 * through isWithinRoot, creates the parent folders, and opens the file through a RandomAccessFile
 * positioned for append or overwrite. It wraps that file in RandomAccessOutputStream so stream
 * writes land at that position. The bytes are then either encrypted through FileProtector or
 * copied plainly, and each outcome inside systemWriteFile is returned as a Response from
 * composeResponse.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.support.annotation.NonNull;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.FileProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Properties;

import org.json.JSONObject;

import timber.log.Timber;

/** Action for writing to a file **/

public class WriteFileAction extends Action {
    
    
	/** basic action constructor **/
	public WriteFileAction(String action) {
		super(action);
	}
	
	
	/** execute the action **/
	@Override
	protected Response execute(Properties parameters, String applicationId, Properties extras) throws Exception {
		// getString throws JSONException when any of the four keys is missing, and execute passes
		// that exception up to its caller instead of building a failure Response.
		JSONObject options = new JSONObject(parameters.getProperty("options"));
		String dataStr = options.getString("data");

		String dataAsStr = options.getString("dataAs");
		 
		String appendStr = options.getString("append");
		// Only "1" or "true", in any letter case, turn append on; any other text, such as "yes" or
		// "0", means overwrite.
		boolean append = appendStr.equalsIgnoreCase("1")||appendStr.equalsIgnoreCase("true")? true : false;
		String fileStr = options.getString("file");
				
		//default path
		if (!fileStr.startsWith("/")) {
          // A relative name gets a leading slash so that root + fileStr forms a path: "docs/a.txt"
          // becomes "/docs/a.txt".
          StringBuilder sb = new StringBuilder(fileStr);
          sb.insert(0, "/");
          fileStr = sb.toString();         
		}
		
		Response response;
		//we support only text and base64		
		if(!dataAsStr.equalsIgnoreCase("text")&& !dataAsStr.equalsIgnoreCase("base64")){
			 // The encoding is matched without regard to case, so "TEXT" or "Base64" pass;
			 // anything else stops here before any file is touched.
			 Timber.d("system.writeFile error: not valid contents type");
             response = composeResponse(false, "system.writeFile error: not valid contents type");
		}else
			response = systemWriteFile(dataStr, dataAsStr, append, fileStr);			
		return response;		
	}
	
		
	/** write to a file action **/
	private Response systemWriteFile(final String dataStr, final String dataAsType, final boolean append, final String fileStr) {		
		FileOutputStream output = null;
		ByteArrayInputStream input =null;
		Response response;
		try {
			String root = String.valueOf(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root));
			// The path check runs before any folder or file is created. With fileStr "/../x" the
			// canonical target is the root's parent, and none of its ancestors equals the root, so
			// the request fails.
			if (!isWithinRoot(root, root + fileStr)) {
				Timber.d("system.writeFile error: not valid file path");
				response = composeResponse(false, "system.writeFile error: not valid file path");
				return response;
			}
			// The parent folder is everything before the last slash: "/docs/a.txt" gives root +
			// "/docs", while "/a.txt" gives the root itself.
			File fileNew = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root) +fileStr.substring(0, fileStr.lastIndexOf("/")));
			fileNew.mkdirs();
			
			String filepath = FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root) + fileStr;
			File file = new File(filepath);
			// Mode "rw" creates a missing file and never truncates an existing one, so the file
			// exists after a successful open. On overwrite it is closed, deleted and reopened so
			// it starts empty; on append the pointer is moved past the current length.
			RandomAccessFile ranFileOut = new RandomAccessFile(filepath, "rw");
			if(file.exists()) {
				if(append)  
					ranFileOut.skipBytes((int)ranFileOut.length());
				else {
					ranFileOut.close();
					file.delete();
					ranFileOut = new RandomAccessFile(filepath, "rw");
				}
			} 			
			
			// Writes through this stream go to ranFileOut at its current file pointer, which the
			// append or overwrite step above has set.
			output = new RandomAccessOutputStream(ranFileOut, filepath);
	    	 
			byte[] data = null;
			if("text".equalsIgnoreCase(dataAsType))
	    		data = dataStr.getBytes("UTF-8");
	    	else if("base64".equalsIgnoreCase(dataAsType)){
	    		// Flag 0 is Base64.DEFAULT; malformed input makes decode throw
	    		// IllegalArgumentException, which the outer catch turns into a failure Response.
	    		data = Base64.decode(dataStr.getBytes("UTF-8"), 0);
	    	}
	    	// Under encrypted storage the old text is decrypted and written again ahead of the new,
	    	// so the file stays one ciphertext that reads back as a whole.
	    	if (append && CompilationConfiguration.useEncryptedLocalStorage() && ranFileOut.length() > 0) {
	    		// The old ciphertext is decrypted into memory and the new bytes are added after
	    		// it, and the whole is encrypted again below. If decryptFile returns false, a
	    		// failure is returned before the file is changed.
	    		ByteArrayOutputStream old = new ByteArrayOutputStream();
	    		try (FileInputStream oldData = new FileInputStream(file)) {
	    			if (!FileProtector.getInstance(DeviceProperties.getAndroidId()).decryptFile(oldData, old))
	    				return composeResponse(false, "system.writeFile error: the file can't be read");
	    		}
	    		old.write(data);
	    		data = old.toByteArray();
	    		// Truncating also pulls the file pointer, which skipBytes left at the old length,
	    		// back to zero, so the merged ciphertext is written from offset zero.
	    		ranFileOut.setLength(0);
	    	}
	    	input = new ByteArrayInputStream(data);
	    	if (CompilationConfiguration.useEncryptedLocalStorage())
	             FileProtector.getInstance(DeviceProperties.getAndroidId()).encryptFileB(input, output);
	        else {
	            // The plain path copies in 1024-byte chunks through 4096-byte buffers.
	            BufferedInputStream in = new BufferedInputStream(input, 4096);
	            BufferedOutputStream aos = new BufferedOutputStream(output, 4096);
	            try {
	                byte[] buf = new byte[1024];
	                int bytesRead;
	                long count=0;
	                while ((bytesRead = in.read(buf)) != -1) {
	                    aos.write(buf, 0, bytesRead);
	                    count += bytesRead;
	                }
	                // Flush moves the buffered bytes into ranFileOut through the stream's write
	                // methods, since RandomAccessOutputStream.flush itself does nothing.
	                aos.flush();
	            } 
	            catch (Exception e) {
                     Timber.d(e, "Error while executing system.writeFile");
                     response = composeResponse(false, e.getMessage());
                     return response;
	            } 
	            finally {
	                // A return from this finally replaces any response the try or catch above
	                // already returned, so a failed close reports failure.
	                try {
	                    if(in!=null)
	                        in.close();                 
	                    if(aos!=null)
	                        aos.close();
	                }catch(Exception e){
	                     Timber.d(e, "Error while executing system.writeFile");
	                     response = composeResponse(false, e.getMessage());
	                     return response;
	                } 
	            }
	        }
	    // Success is reported only once the data has reached the file by either path.
	    response = composeResponse(true, null);
        return response;
        
		} catch (Exception e) {
            Timber.d(e, "Error while executing system.writeFile");
            response = composeResponse(false, e.getMessage());	
        }
		finally {
		    // Closing output also closes the RandomAccessFile. An IOException here returns failure
		    // in place of the success returned above.
		    try {
                if (input != null) {
                    input.close();
                }

                if (output != null) {
                    output.close();
                }
            }
            catch (IOException e) {
                Timber.d(e, "Error while executing system.writeFile");
                response = composeResponse(false, e.getMessage());
                return response;
            }
	    }
        return response;
	}	

	/** checks that the resolved file path lies under the storage root **/
	private static boolean isWithinRoot(String root, String filepath) throws IOException {
		// Canonical forms resolve "." and ".." and symbolic links, so the comparison uses real
		// locations; an empty root is treated as "/".
		File base = new File(root.isEmpty() ? "/" : root).getCanonicalFile();
		File target = new File(filepath).getCanonicalFile();
		// Walks from the target up through its parents. With root "/r" and target "/r/docs/a.txt"
		// the walk matches at "/r", and the root itself also counts as within.
		for (File f = target; f != null; f = f.getParentFile()) {
			if (f.equals(base))
				return true;
		}
		return false;
	}
	
	
    /**
     * Class to wrap a RandomAccessFile as a FileOutputStream, so that writes and the channel
     * go through the random access file at its current position.
     */
    public class RandomAccessOutputStream extends FileOutputStream {
        /**
         * Writes go to this RandomAccessFile; the descriptor opened by the superclass constructor
         * receives none of them.
         */
        RandomAccessFile file;
        String fileName;
        
        public RandomAccessOutputStream(RandomAccessFile file, String fileName) throws FileNotFoundException  {
            // opened in append mode so the existing contents are not truncated
            super(fileName, true);
            this.fileName = fileName;
            this.file = file;        
        }

        /**
         * Each write override delegates to the RandomAccessFile, so bytes land at its pointer and
         * not at the end of the file.
         */
        @Override
        public void write(byte[] buffer) throws IOException {
            file.write(buffer);
        }
        
        @Override
        public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            file.write(buffer, byteOffset, byteCount);
        }

        @Override
        public void write(int oneByte) throws IOException {
            file.write(oneByte);
        }

        @NonNull
        @Override
        public FileChannel getChannel() {
            // The channel comes from the RandomAccessFile, so its position follows the same
            // pointer as the writes.
            return file.getChannel();
        }
        
        /**
         * Nothing is buffered here, because each write already goes straight to the file.
         */
        @Override
        public void flush() throws IOException {/*DO NOTHING*/}

        @Override
        public void close() throws IOException {
            // The random access file closes first, and finally still closes the superclass's own
            // descriptor if that close throws.
            try {
                file.close();
            } finally {
                super.close();
            }
        }
    }
}
