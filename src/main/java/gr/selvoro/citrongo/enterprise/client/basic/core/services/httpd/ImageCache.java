package gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd;

import com.jakewharton.disklrucache.DiskLruCache;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap.CompressFormat;
import android.os.Build;
import android.os.StatFs;

import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import timber.log.Timber;

/**
 * This class handles disk caches for the Application. It can be used to cache
 * images, preventing the application from attempting to constantly reload the
 * same bitmaps when required
 */
@SuppressLint("NewApi")
public class ImageCache {

	/**
	 * Default memory cache size in kilobytes
	 */
	private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5; // 5MB

	/**
	 * Default disk cache size in bytes
	 */
	private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB

	/**
	 * Compression settings when writing images to disk cache
	 */
	private static final CompressFormat DEFAULT_COMPRESS_FORMAT = CompressFormat.JPEG;
	private static final int DEFAULT_COMPRESS_QUALITY = 70;

	/**
	 * Constants to easily toggle various caches
	 */
	private static final boolean DEFAULT_MEM_CACHE_ENABLED = false;
	private static final boolean DEFAULT_DISK_CACHE_ENABLED = true;
	private static final boolean DEFAULT_INIT_DISK_CACHE_ON_CREATE = false;


	/**
	 * Resources expire 7 days after their last modification
	 */
	private static final long RESOURCES_EXPIRATION_TIME_IN_MSECS = 604800000L;
	
	/**
	 * Created by the first getInstance call and dropped by closeIfOpen. The next getInstance then
	 * builds a fresh cache with default parameters.
	 */
	private static ImageCache _instance;

	private DiskLruCache mDiskLruCache;
	private final Object mDiskCacheLock = new Object();
	/**
	 * getFilePathFromDiskCache blocks while this is true. initDiskCache sets it to false and
	 * notifies the waiters.
	 */
	private boolean mDiskCacheStarting = true;
	/**
	 * The cache is opened with one value per entry, stored at index 0. The file on disk is
	 * therefore named key + ".0".
	 */
	private static final int DISK_CACHE_INDEX = 0;

	private ImageCacheParams mCacheParams;

	/**
	 * Create a ImageCache object using the specified parameters. Note that this
	 * should probably be called in a thread since it may take a while to
	 * instantiate the disk cache.
	 * 
	 * @param cacheParams
	 *            The cache parameters to use to initialize the cache
	 */
	private ImageCache(ImageCacheParams cacheParams) {
		// Does disk I/O through initDiskCache, so the first getInstance call can be slow.
		init(cacheParams);
	}

	public static synchronized ImageCache getInstance() {
		if (_instance == null) {
			_instance = new ImageCache(new ImageCacheParams());
		}
		return _instance;
	}
	
	public static void closeIfOpen(){
		if (_instance != null){
			_instance.close();
			_instance = null;
		}
	}

	/**
	 * A holder class that contains cache parameters.
	 */
	public static class ImageCacheParams {
		public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
		public int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
		public File diskCacheDir;
		public CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
		public int compressQuality = DEFAULT_COMPRESS_QUALITY;
		public boolean memoryCacheEnabled = DEFAULT_MEM_CACHE_ENABLED;
		public boolean diskCacheEnabled = DEFAULT_DISK_CACHE_ENABLED;
		public boolean initDiskCacheOnCreate = DEFAULT_INIT_DISK_CACHE_ON_CREATE;

		public ImageCacheParams() {
			diskCacheDir = getDiskCacheDir();
		}
	}

	/**
	 * Initialize the cache, providing all parameters.
	 * 
	 * @param cacheParams
	 *            The cache parameters to initialize the cache
	 */
	private void init(ImageCacheParams cacheParams) {
		mCacheParams = cacheParams;
		
		initDiskCache();
	}
	
	public void deleteExpiredFiles() {

		if (_instance == null)
			return;

		try {

			long timeNow = System.currentTimeMillis();

			File cached_images_dir = new File(
					FileSystemLocations.getImageCacheFolderPath());
			if (cached_images_dir.exists()
					&& cached_images_dir.isDirectory()) {			

				File[] cached_images = cached_images_dir.listFiles();

				// A file expires when lastModified + 604800000 ms (7 × 24 × 3600 × 1000) is before
				// now. For example, a file modified 8 days ago is removed.
				for (File cached_image : cached_images) {
					
					// Is this a file? Was it modified X days ago? Then remove it
					if (cached_image.isFile()
						&& (cached_image.lastModified()
								+ RESOURCES_EXPIRATION_TIME_IN_MSECS) < timeNow) {
						
						String filename = cached_image.getName();
						
						try {
							String key = cached_image.getName();
							// Get the extension of the file and remove it.
							int lastPeriodPos = cached_image.getName().lastIndexOf('.');

							// The cache key is the file name without its extension: "abc.0" gives
							// "abc". A name with no period, or whose only period is the first
							// character, is used whole.
							if (lastPeriodPos > 0)
							    key = cached_image.getName().substring(0, lastPeriodPos);							
							
							// And now remove it from the cache
							_instance.mDiskLruCache.remove(key);
							
				            Timber.d("Removed expired file: " + filename);							
							
						} catch (Exception ex) {
				            // A failure on one file is logged, and the loop goes on to the next
				            // file.
				            Timber.d("Removing expired file failed for file:" + filename);
						}
					}
				}
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Initializes the disk cache. Note that this should be called from a
	 * background thread, otherwise it may block the UI thread.
	 */
	public void initDiskCache() {
		// Set up disk cache
		synchronized (mDiskCacheLock) {
			// The cache is only reopened when it is missing or closed; an open cache is kept as
			// is.
			if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
				File diskCacheDir = mCacheParams.diskCacheDir;
				if (mCacheParams.diskCacheEnabled && diskCacheDir != null) {
					if (!diskCacheDir.exists()) {
						diskCacheDir.mkdirs();
					}

					// The target size is 10% of the total space of the volume that holds the
					// directory.
					long space_to_use = getInternalStoragePercentageSpaceToUse(
							diskCacheDir, 0.1);
					long usable_space = getUsableSpace(diskCacheDir);

					// Raises the size above the 10 MB default only when the 10% share is larger
					// and still fits in usable space. The int size caps it: a 32 GB volume gives
					// about 3.4e9 bytes, which is cut to 2147483647.
					if (mCacheParams.diskCacheSize < space_to_use
							&& usable_space > space_to_use) {
						if (space_to_use > Integer.MAX_VALUE)
							space_to_use = Integer.MAX_VALUE;
						mCacheParams.diskCacheSize = (int) space_to_use;
					} else if (usable_space <= mCacheParams.diskCacheSize) {
						// Any non-positive value skips opening, and mDiskLruCache stays null.
						space_to_use = -1;
			            Timber.d("Disk cache could not be initialized for size: " + mCacheParams.diskCacheSize);
					}

					if (space_to_use > 0) {
						try {
							mDiskLruCache = DiskLruCache.open(diskCacheDir, 1,
									1, mCacheParams.diskCacheSize);
				            Timber.d("Disk cache initialized with size: " + mCacheParams.diskCacheSize);
						} catch (final IOException e) {
							// Clearing the directory makes later initDiskCache calls skip disk
							// caching, through the null check above.
							mCacheParams.diskCacheDir = null;
				            Timber.d("initDiskCache - " + e);
						}
					}
				}
			}
			// This is cleared on every path, even when no cache was opened, so waiting readers are
			// released.
			mDiskCacheStarting = false;
			mDiskCacheLock.notifyAll();
		}
	}	
	
	private long getInternalStoragePercentageSpaceToUse(File path, double percentage) {
		long result = 0;

		// A percentage outside 0..1 gives 0, which initDiskCache treats as no space.
		if (percentage < 0 || percentage > 1) {
			return result;

		} else {
			long max_size = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

				max_size = path.getTotalSpace();
				// For example, a 16 GB volume at 0.1 gives about 1.7e9 bytes.
				result = Math.round(max_size * percentage);

			} else {
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSize();
				long totalBlocks = stat.getBlockCount();

				long totalSpace_Bytes = (totalBlocks * blockSize);
				result = Math.round(totalSpace_Bytes * percentage);
			}
		}

		return result;
	}

	/**
	 * Adds a file to the current disk cache.
	 * 
	 * @param data
	 *            The key used to store the file
	 * @param value
	 * 			  The input stream value to store into the cache
	 */
    public String addFileToCache(String data, InputStream value) {
		// A null key or stream writes nothing and returns null.
		if (data == null || value == null) {
			return null;
		}
		
		OutputStream out = null;
		DiskLruCache.Editor editor = null;
		String path = null;		

		// The whole copy runs under the lock, so readers wait until the write finishes.
		synchronized (mDiskCacheLock) {
			// Add to disk cache
			if (mDiskLruCache != null) {
				final String key = hashKeyForDisk(data);
				
				try {
					final DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
					// If the key already exists, the stored entry is kept, value is not read, and
					// the result is null. A path is returned only for a newly written entry.
					if (snapshot == null) {
						editor = mDiskLruCache.edit(key);

						// A null editor leaves the entry unwritten and the result null.
						if (editor != null) {
			                out = editor.newOutputStream(DISK_CACHE_INDEX);

			                // Copies byte by byte until the end of the stream. The caller keeps
			                // value and must close it.
			                while (true) {
			                    int b = value.read();
			                    if (b != -1) 
			                    	out.write(b);
			                    else 
			                        break;
			                }

			                editor.commit();
			                editor = null;

			                try {
			    				out.close();
			    			} catch (IOException e) {
			    				Timber.d("addBitmapToCache - " + e);
			    			}
			                
							// The image file should be ready now
			                path = new File(mCacheParams.diskCacheDir.getAbsolutePath(), key + "." + DISK_CACHE_INDEX).getAbsolutePath();

						}	
					} else {
						// The snapshot stream is opened only to be closed, which releases it.
						InputStream is = snapshot.getInputStream(DISK_CACHE_INDEX);
						is.close();
					}

				} catch (Exception e) {
					Timber.d("addBitmapToCache - " + e);
					if (editor != null) {
						try {
							editor.abort();
						} catch (Exception abortException) {
						}
					}
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
					}
				}
			}
		}
		
		return path;
	}	

	/**
	 * Get from disk cache.
	 * 
	 * @param data
	 *            Unique identifier for which item to get
	 * @return The file path of the object, or null if the object is not located
	 *         in the disk cache
	 */
	public String getFilePathFromDiskCache(String data) {
		// Uses the same hash as addFileToCache, so the same data string finds the same entry. data
		// must not be null here.
		final String key = hashKeyForDisk(data);
		String filePath = null;

		synchronized (mDiskCacheLock) {
			// Blocks until initDiskCache has run. Interrupts are ignored and the wait resumes.
			while (mDiskCacheStarting) {
				try {
					mDiskCacheLock.wait();
				} catch (InterruptedException e) {
				}
			}

			if (mDiskLruCache != null) {
				InputStream inputStream = null;

				try {
					final DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);

					if (snapshot != null) {					
                        Timber.d("Disk cache hit");
						inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
						if (inputStream != null) {							
							// The image file should be ready now
							filePath = new File(mCacheParams.diskCacheDir.getAbsolutePath(), key + "." + DISK_CACHE_INDEX).getAbsolutePath();
						}
					}
				} catch (final IOException e) {
					Timber.e(e, "getBitmapFromDiskCache");
					
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e) {
					}
				}
			}

			return filePath;
		}
	}

	/**
	 * Clears the disk cache associated with this ImageCache object. Note that
	 * this includes disk access so this should not be executed on the main/UI
	 * thread.
	 */
	public void clearCache() {
		synchronized (mDiskCacheLock) {
			if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
				// Readers block until the reopen below clears this flag again.
				mDiskCacheStarting = true;			
				try {
					mDiskLruCache.delete();
                    Timber.d("Disk cache cleared");
				} catch (IOException e) {
                    Timber.d("clearCache - " + e);
				}
				// Deleting the cache removes its files. The cache is then reopened with the same
				// parameters.
				mDiskLruCache = null;
				initDiskCache();				
			}
		}
	}

	/**
	 * Flushes the disk cache associated with this ImageCache object. Note that
	 * this includes disk access so this should not be executed on the main/UI
	 * thread.
	 */
	public void flush() {
		synchronized (mDiskCacheLock) {			
			if (mDiskLruCache != null) {
				try {
					mDiskLruCache.flush();
                    Timber.d("Disk cache flushed");
				} catch (IOException e) {
                    Timber.e(e, "flush");
				}
			}
		}
	}

	/**
	 * Closes the disk cache associated with this ImageCache object. Note that
	 * this includes disk access so this should not be executed on the main/UI
	 * thread.
	 */
	public void close() {
		synchronized (mDiskCacheLock) {			
			if (mDiskLruCache != null) {
				try {
					if (!mDiskLruCache.isClosed()) {						
						mDiskLruCache.close();
						mDiskLruCache = null;
                        Timber.d("Disk cache closed");
					}
				} catch (IOException e) {
                    Timber.e(e, "close");
				}
			}
		}
	}

	/**
	 * Get the image cache directory.
	 * 
	 * @return The cache dir
	 */	
	public static File getDiskCacheDir() {

		return new File(FileSystemLocations.getImageCacheFolderPath());
	}

	/**
	 * A hashing method that changes a string (like a URL) into a hash suitable
	 * for using as a disk filename.
	 * 
	 * @param key
	 *            The key used to store the file
	 * @return A hash of the given key, from its SHA-1 digest or, if that is
	 *         not available, from its hash code
	 */
	public static String hashKeyForDisk(String key) {
		// A SHA-1 digest gives 40 hex characters. The fallback is the decimal hashCode, which may
		// be negative, such as "-12345".
		String cacheKey;
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(key.getBytes());
			cacheKey = bytesToHexString(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			cacheKey = String.valueOf(key.hashCode());
		}
		return cacheKey;
	}

	private static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// The & 0xFF mask turns a signed byte into 0..255, so (byte) -1 becomes "ff". A single
			// digit gets a leading zero: 10 becomes "0a".
			String hex = Integer.toHexString(bytes[i] & 0xFF);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static long getUsableSpace(File path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return path.getUsableSpace();
		}
		final StatFs stats = new StatFs(path.getPath());
		// Both values are cast to long before multiplying. For example, 4096 × 1,000,000 blocks is
		// about 4.1e9, which would overflow an int.
		return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
	}	

}
