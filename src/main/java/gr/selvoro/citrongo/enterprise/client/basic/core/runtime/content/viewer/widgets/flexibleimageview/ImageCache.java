package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.flexibleimageview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import gr.selvoro.citrongo.enterprise.client.basic.core.security.HashingUtilities;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Two-level cache: an in-memory cache keyed by path, which drops the least recently used images
 * beyond an eighth of the heap, and PNG files on disk named by the hash of the path.
 */
public class ImageCache {
	
	/**
	 * The hash is appended without a separator, so this folder path has to end with one for files
	 * to land inside it.
	 */
	private static String IMAGE_CACHE_LOCATION = FileSystemLocations.getImageCacheFolderPath();
	
	private static ImageCache _instance;
	
	private LruCache<String, Bitmap> _imageCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap image) {
			return image.getByteCount() / 1024;
		}
	};

	private ImageCache(){
		// Creating the expiration info here deletes expired disk files before the first lookup.
		LocalImageCacheExpirationInfo.getInstance();
	}
	
	public static ImageCache getInstance(){
		if (_instance == null){
			_instance = new ImageCache();
		}
		
		return _instance;
	}
	
	public void addImage(String path, Bitmap image){
		// Memory only. No disk file and no expiry entry are written, and a null bitmap is not kept.
		if (image != null) {
			_imageCache.put(path, image);
		}
	}
	
	//store remote images in the local file cache so they are already available when user needs them
	public void addImageFromRemoteSource(String path, Bitmap image){

		_imageCache.put(path, image);
		
		try {
			File imageCacheDirectory = new File(IMAGE_CACHE_LOCATION);
			
			if (!imageCacheDirectory.exists()){
				// mkdir creates only the last folder level.
				imageCacheDirectory.mkdir();
			}
			
			String hashedPath = HashingUtilities.hashString(path);
			
			String fileName =  IMAGE_CACHE_LOCATION + hashedPath;
			File cachedImageFile = new File(fileName);
			
			// An existing file is never overwritten, so the first stored version stays until it
			// expires.
			if (!cachedImageFile.exists()){
			
				OutputStream imageStream = new FileOutputStream(fileName);
				boolean written = false;
				try {
					// PNG is lossless; the quality value of 100 has no effect for it.
					image.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
					imageStream.flush();
					written = true;
				} finally {
					imageStream.close();
					if (!written) {
						cachedImageFile.delete();
					}
				}

				
				//update files info
				LocalImageCacheExpirationInfo.getInstance().saveDownloadedImageInfo(fileName);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void clearCache(){
		_imageCache.evictAll();
	}
	
	public Bitmap getImage(String path){
		
		Bitmap bitmap = null;
		
		//1. find if file in memory cache
		if (_imageCache.get(path) != null){
			bitmap = _imageCache.get(path);
		}
		else {
		//2. if not, see if it is in file store
			try {
				
				File imageCacheDirectory = new File(IMAGE_CACHE_LOCATION);
				
				if (!imageCacheDirectory.exists()){
					imageCacheDirectory.mkdir();
				}
				
				String hashedPath = HashingUtilities.hashString(path);
				
				String fileName =  IMAGE_CACHE_LOCATION + hashedPath;
				File cachedImageFile = new File(fileName);
				
				if (cachedImageFile.exists()){
				
					FileInputStream cachedImageInputStream = new FileInputStream(cachedImageFile);
					Bitmap bmp;
					try {
						bmp = BitmapFactory.decodeStream(cachedImageInputStream);
					} finally {
						cachedImageInputStream.close();
					}
					
					// Disk hits that decode are promoted to memory.
					if (bmp != null) {
						_imageCache.put(path, bmp);
					}
					
					bitmap =  bmp;
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		return bitmap;
	}
	
	private static class LocalImageCacheExpirationInfo {
	  
		/**
		 * 7 × 24 × 3600 × 1000 = 604800000 ms.
		 */
		private static final long IMAGE_EXPIRATION_TIME_IN_MSECS = 604800000L; //1 week
		
		private static LocalImageCacheExpirationInfo _instance;
		private static String FILE_CACHE_NAME = FileSystemLocations.getImageCacheFileInfoPath();
	  
	    private HashMap<String, Long> _imageCacheExpirationInfo = new HashMap<String, Long>();
	  
	    /**
	     * Expiry is checked only here, once when the single instance is created.
	     */
	    private LocalImageCacheExpirationInfo(){
	    	File cachefile = new File(FILE_CACHE_NAME);
	    	if (cachefile.exists()){
	    		
	    		try {
	    			_imageCacheExpirationInfo = (HashMap<String, Long>) FileSystemOperations.readObjectFile(cachefile);
	    			
	    			//delete 'expired' files
	    			deleteExpiredFiles();
	    			
	    		} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
	    }
	    
	    private void deleteExpiredFiles() {
	    	try {
	    		
	    		long timeNow = System.currentTimeMillis();
		    	ArrayList<String> deletedItems =  new ArrayList<String>();
		    	
		    	for( String fileName : _imageCacheExpirationInfo.keySet()){
		    		// An entry saved at time t is deleted once now > t + 604800000.
		    		if (_imageCacheExpirationInfo.get(fileName) + IMAGE_EXPIRATION_TIME_IN_MSECS < timeNow){
		    			//delete file
		    			try {
			    			File cachedImageFile = new File(fileName);
			    			// File.delete reports failure by return value, not by exception, so
			    			// the entry is dropped even if the file remains.
			    			cachedImageFile.delete();
			    			
			    			deletedItems.add(fileName);
		    			} catch (Exception e){
		    				//failed to delete,
		    				//do nothing
		    			}
		    		}
		    	}
		    	
		    	// Removal is deferred until after the loop, because changing the map while
		    	// iterating keySet would throw ConcurrentModificationException.
		    	if (deletedItems.size() != 0){
		    		//remove entries of deleted files so as not to re-check them
			    	for (String deletedFile : deletedItems){
			    		_imageCacheExpirationInfo.remove(deletedFile);
			    	}
		    	}
		    	
	    	} catch (Exception e){
	    		//cannot delete file at the moment, exit
	    	}
	    }
	    
	    public static LocalImageCacheExpirationInfo getInstance(){
	    	if (_instance == null){
	    		_instance =  new LocalImageCacheExpirationInfo();
	    	}
	    	
	    	return _instance;
	    }
	  
	    public void saveDownloadedImageInfo(String fileSourceUrl){
	    	// The first write time is kept. A repeated save does not extend the expiry.
	    	if (!_imageCacheExpirationInfo.containsKey(fileSourceUrl)){
	    		_imageCacheExpirationInfo.put(fileSourceUrl, System.currentTimeMillis());
	    		save();
	    	}
	    }
	  
	    private void save() {
	    	try {
	    		// The whole map is rewritten on every new entry.
	    		FileSystemOperations.writeObjectFile(new File(FILE_CACHE_NAME), _imageCacheExpirationInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	  
	  }  
}
