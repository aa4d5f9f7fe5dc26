/*
 * Keeps a map from download source URL to a delimited record holding the target file name, content
 * type, hash and source URL. The map is loaded once from a serialized cache file and rewritten in
 * full after each change. Lookups by URL use the map key, while lookups by stored file path scan
 * the records. Both kinds of lookup parse a record back into a CachedFileInfo. One lazily created
 * instance is shared.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.system.filecache;

import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class LocalFileCache
{
	private static LocalFileCache _instance;
	/**
	 * The cache file path is resolved once, when the class loads.
	 */
	private static String FILE_CACHE_NAME = FileSystemLocations.getDownloadsCacheFilePath();
	private HashMap<String, String> _fileCache = new HashMap<String, String>();

	private LocalFileCache()
	{
		File cachefile = new File(LocalFileCache.FILE_CACHE_NAME);
		if (cachefile.exists())
		{
			// Replaces the empty default map with the deserialized one; the cast to a string map
			// is unchecked.
			this._fileCache = (HashMap<String, String>) FileSystemOperations.readObjectFile(cachefile);
		}
	}
	
	public static LocalFileCache getInstance()
	{
		if (_instance == null)
		{
			_instance = new LocalFileCache();
		}
		
		return _instance;
	}

	public boolean localCopyExists(String fileSourceUrl)
	{
		Timber.d("checking for file [" + fileSourceUrl + "] in local file cahce:" + _fileCache.toString());
		return _fileCache.containsKey(fileSourceUrl);
	}

	public CachedFileInfo getLocalFileInfo(String fileSourceUrl)
	{
		CachedFileInfo info = null;
		if (localCopyExists(fileSourceUrl))
		{
			try
			{
				String fileInfo = _fileCache.get(fileSourceUrl);
				// A record needs at least two parts; a shorter record throws on parts[1], and the
				// catch turns that into a null result.
				String[] parts = StringUtils.split(fileInfo, "^^$$^^");
				
				info = new CachedFileInfo();
	
				info.targetFileName = parts[0];
				info.contentType = parts[1];
	
				if (parts.length > 2)
				{
					info.hashValue = parts[2];
					if (parts.length > 3)
					{
						info.sourceUrl = parts[3];
					}
				}
			}
			catch (Exception ex)
			{
				info = null;
			}
		}
		
		return info;
	}

	public void saveDownloadedFile(CachedFileInfo fileInfo)
	{
		// String.format writes a null field as the text "null", so a missing hash or URL is stored
		// as that text and is read back as that text, not as null.
		String info = String.format("%s^^$$^^%s^^$$^^%s^^$$^^%s", fileInfo.targetFileName, fileInfo.contentType, fileInfo.hashValue, fileInfo.sourceUrl);

		// The record is keyed by source URL, so saving again for the same URL replaces the earlier
		// record.
		this._fileCache.put(fileInfo.sourceUrl, info);
		Timber.d("saving:" + info);
		this.save();
	}

	public void changeFileLocation(String oldFilePath, String newFilePath)
	{
		// The updated record keeps its source URL, so saveDownloadedFile overwrites the same map
		// entry instead of adding one.
		CachedFileInfo fileInfo = findLocalFileInfo(oldFilePath);
		if (fileInfo != null)
		{
			fileInfo.targetFileName = newFilePath;
			saveDownloadedFile(fileInfo);
		}
	}
	
	public void deleteFile(String filePath)
	{
		CachedFileInfo fileInfo = findLocalFileInfo(filePath);
		// Entries are keyed by source URL, so a record without one cannot be located for removal.
		if (fileInfo != null && fileInfo.sourceUrl != null)
		{
			this._fileCache.remove(fileInfo.sourceUrl);
			this.save();
		}
	}

	private CachedFileInfo findLocalFileInfo(String fileName)
	{
		CachedFileInfo info = null;

		// HashMap order is unspecified; the first record whose file name matches, ignoring case,
		// is returned.
		for (Map.Entry<String, String> entry : this._fileCache.entrySet())
		{
			try
			{
				String fileInfo = entry.getValue();
				String[] parts = StringUtils.split(fileInfo, "^^$$^^");

				if (StringUtils.equalsIgnoreCase(parts[0], fileName))
				{
					info = new CachedFileInfo();
	
					info.targetFileName = parts[0];
					info.contentType = parts[1];
	
					if (parts.length > 2)
					{
						info.hashValue = parts[2];
						if (parts.length > 3)
						{
							info.sourceUrl = parts[3];
						}
					}
					
					return info;
				}
			}
			catch (Exception ex)
			{
				// a malformed entry ends the search
				info = null;
				return info;
			}
		}

		return info;
	}

	/**
	 * The whole map is serialized on every change, so each save costs time in proportion to the
	 * cache size.
	 */
	private void save()
	{
		File cachefile = new File(LocalFileCache.FILE_CACHE_NAME);		

		FileSystemOperations.writeObjectFile(cachefile, this._fileCache);
	}

}
