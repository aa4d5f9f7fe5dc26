/*
 * Serves files from the application resources directory to other components as read-only file
 * descriptors. Only openFile does any work; the other provider operations log and return 0, an
 * empty string or null. onCreate reports the provider as ready only below KITKAT. openFile tries
 * up to three candidate paths for the URI, holding resource_lock while it does so. It then refuses
 * any file whose canonical path falls outside the resources directory.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import timber.log.Timber;

/*
 * 
 * this class is a content provider built to serve local resource files using ParcelFileDescriptor objects.
 * 
 */

public class LocalResourceContentProvider extends ContentProvider 
{
	//serializes the file lookups
	public Object resource_lock;

	public LocalResourceContentProvider()
	{
		super();
		// A new lock per instance, so it serializes openFile calls made on this provider object
		// only.
		resource_lock = new Object();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		Timber.d("This content provider does not support delete operation.");
		
		return 0;
	}

	@Override
	public String getType(Uri uri) 
	{
		Timber.d("This content provider does not support getType operation.");
		// An empty string rather than null is returned as the MIME type.
		return "";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		Timber.d("This content provider does not support insert operation.");
		return null;
	}

	@Override
	public boolean onCreate() 
	{
		boolean result = false;
		
		// On KITKAT and later, onCreate returns false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			Timber.d("Content provider ready. URI: " + this.toString());
			result = true;
		}
		else
		{
			Timber.d("Content provider was not initialized (Not needed for API lv 19+). API lv: " + Build.VERSION.SDK_INT);
		}
		
		return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) 
	{
		Timber.d("This content provider does not support query operation.");
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) 
	{
		Timber.d("This content provider does not support update operation.");
		return 0;
	}
	
	/**
	 * The mode argument is ignored: every file is opened MODE_READ_ONLY, and a missing or rejected
	 * file gives null rather than an exception.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)  
	{
		ParcelFileDescriptor ret = null;
		
		try
		{
			synchronized(resource_lock)
			{
				Timber.d("fetching: " + uri);
				// First candidate is the URI path under the resources dir, for example
				// "/app1/img/a.png" gives "<res>//app1/img/a.png", and File collapses the doubled
				// slash.
				String file_path = FileSystemLocations.getApplicationResourcesDirAbsolutePath()+ "/" + uri.getPath();
				
				File file_obj = new File(file_path);
				
				if (!file_obj.exists() || !file_obj.isFile())
				{
					Timber.d("file [" + file_obj.getAbsolutePath() + "] does not exist or is not a file");
	
					//remove the first part (application id) of the uri
					String path_without_appid = getPathWithoutAppID(uri.getPath());
					
					// Null when the path has a single segment; file_obj then still holds the first
					// candidate, so the next check just repeats the first one.
					if (path_without_appid != null)
					{
						file_path = FileSystemLocations.getApplicationResourcesDirAbsolutePath() + "/" + path_without_appid;
						file_obj = new File(file_path);
					}
	
					if (!file_obj.exists() || !file_obj.isFile())
					{
						Timber.d("file [" + file_obj.getAbsolutePath() + "] does not exist or is not a file #2");
						// Third candidate treats the raw URI path as an absolute filesystem path;
						// it still has to pass the containment check below.
						file_path = uri.getPath();
						file_obj = new File(file_path);
						
						if (!file_obj.exists() || !file_obj.isFile())
						{
							Timber.d("file [" + file_obj.getAbsolutePath() + "] does not exist or is not a file #3");
							return null;
						}
					}
				}

				// Every candidate that exists reaches this check, and canonical paths resolve ".."
				// and symbolic links before the comparison.
				if (!isInsideResourcesDir(file_obj))
				{
					Timber.d("file [" + file_obj.getAbsolutePath() + "] is not located in the application resources directory");
					return null;
				}
	
				ret = null;
				try 
				{
					ret =  ParcelFileDescriptor.open(file_obj, ParcelFileDescriptor.MODE_READ_ONLY);
				}
				catch (FileNotFoundException e) 
				{
					Timber.d("uri " + uri.toString() + " Error: " + e.getMessage());
				}
			}
		}
		catch (Exception e)
		{
			Timber.d("Error while serving file with uri " + uri.toString() + ". Error: " + e.getMessage());
			ret = null;
		}
		
		return ret;
	}
	
	
	/**
	 * Appending the separator keeps a sibling such as "/data/resources/x" from matching a base
	 * "/data/res", because it must start with "/data/res/".
	 */
	private static boolean isInsideResourcesDir(File file) throws IOException
	{
		String base = new File(FileSystemLocations.getApplicationResourcesDirAbsolutePath()).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	
	/**
	 * Strips every space, splits on runs of slashes and drops the leading segment.
	 * "/app1/img/a.png" splits to ["", "app1", "img", "a.png"], and offset 2 gives "/img/a.png".
	 * "app1" alone gives nothing and so null. Spaces inside names are lost as well, so "my
	 * file.png" becomes "myfile.png".
	 */
	public static String getPathWithoutAppID(String originalPathWithAppID)
	{
		String returnPath = null;
		
		try
		{
			if (originalPathWithAppID != null)
			{
				//first remove spaces, then split
				String[] pathParts = originalPathWithAppID.replace(" ", "").split("/+");
				
				if (pathParts != null)
				{
					StringBuilder pathToReturn = new StringBuilder();
					
					//if first is empty skip 2 elements, otherwise skip first...
					int offset = 1;
					if (pathParts.length > 0 && pathParts[0].equalsIgnoreCase(""))
						offset = 2;
					
					for (int i = offset ; i < pathParts.length ; i++)
					{
						pathToReturn.append("/").append(pathParts[i]);
					}
					
					if (pathToReturn.length() != 0)
						returnPath = pathToReturn.toString();
				}
			}
		}
		catch (Exception ex)
		{
			Timber.d("Error while trying to remove the application id from the relative path: " + originalPathWithAppID + "Error: " + ex.getMessage());
			returnPath = null; 
		}
		
		return returnPath;
	}
}
