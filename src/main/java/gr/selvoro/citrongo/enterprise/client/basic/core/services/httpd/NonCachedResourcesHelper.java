/*
 * Copies an input stream byte by byte into the image temp cache folder, under a file named by
 * hashing an identifier. An optional AsyncTask is polled so the copy stops once that task is
 * cancelled. It also deletes the contents of one subfolder, or clears the whole temp folder while
 * keeping the folder itself.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd;

import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class NonCachedResourcesHelper
{
	/**
	 * When null, no cancellation checks apply and copies always run to the end of the stream.
	 */
	private AsyncTask _callerTask = null;
	
	public NonCachedResourcesHelper()
	{
	}

	public NonCachedResourcesHelper(AsyncTask callerTask)
	{
		_callerTask = callerTask;
	}
	
	/**
	 * Returns the absolute path of the written file, or null when the task was already cancelled,
	 * was cancelled mid-copy or an exception occurred. The stream passed in is not closed here.
	 */
	public String saveFile(String foldername, InputStream bmp, String imageIdentitier)
	{
		String destinationFileLOcation = null;

			if (_callerTask == null || (_callerTask != null && !_callerTask.isCancelled()))
			{
				File fullBaseDir = new File(FileSystemLocations.getImageTempCacheFolderPath(), foldername);
				if (!fullBaseDir.exists())
				{
					fullBaseDir.mkdirs();
				}

				// The same identifier always maps to the same file name, so saving it again
				// overwrites the earlier file.
				String filename = ImageCache.hashKeyForDisk(imageIdentitier);
				File fileToTempCache = new File(fullBaseDir, filename);

				try
				{
					OutputStream fOutStream = new FileOutputStream(fileToTempCache);				

					int fetchSuccess = 1;
					
					try
					{
					while (_callerTask == null || (_callerTask != null && !_callerTask.isCancelled()))
					{
						// Holds the byte read, or -1 at end of stream, which also marks a complete
						// copy for the result check below.
						fetchSuccess = bmp.read();
						
						if (fetchSuccess == -1)
							break;
						
						fOutStream.write(fetchSuccess);
					}
					}
					finally
					{
					try
					{
						fOutStream.close();
					}
					catch (IOException e)
					{
						Timber.d(e.getMessage());
					}
					}
					
					// A copy cut short by cancellation returns null, and the partly written file
					// is left in place.
					destinationFileLOcation = ((_callerTask == null || (_callerTask != null && !_callerTask.isCancelled()) || fetchSuccess == -1) ? fileToTempCache.getAbsolutePath() : null);
				}
				catch (Exception e)
				{
					Timber.d(e.getMessage());
				}
			}
		
		return destinationFileLOcation;
	}

	/**
	 * Deletes only direct children, so a nested non-empty folder survives and the final delete
	 * then returns false.
	 */
	public boolean deleteTempCachedDir(String dir)
	{
		File toTempDir = new File(FileSystemLocations.getImageTempCacheFolderPath(), dir);
		if (toTempDir.isDirectory())
		{
			File[] files = toTempDir.listFiles();
		
			if (files != null)
			{
				for (File f : files)
				{
					f.delete();
				}
			}
		}
		return toTempDir.delete();
	}
	
	/**
	 * Reaches two levels down: subfolders are emptied through deleteTempCachedDir by name, while
	 * the temp root itself is kept.
	 */
	public void deleteWholeTempDir()
	{
		File toTempDir = new File(FileSystemLocations.getImageTempCacheFolderPath());
		if (toTempDir.exists() && toTempDir.isDirectory())
		{
			File[] files = toTempDir.listFiles();

			if (files != null)
			{
				for (File f : files)
				{
					if (f.isDirectory())
						deleteTempCachedDir(f.getName());
					else
					{
						f.delete();
					}
				}
			}
		}
	}
}
