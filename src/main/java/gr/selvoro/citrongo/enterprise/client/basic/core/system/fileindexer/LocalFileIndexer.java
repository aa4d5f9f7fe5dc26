/*
 * Records the content size in bytes of each indexed file path. The map is loaded once from a
 * serialized cache file and written back in full after each change. Callers add, query, move and
 * delete entries through one lazily created shared instance.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer;

import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;

import java.io.File;
import java.util.HashMap;

import timber.log.Timber;

public class LocalFileIndexer
{

	private static LocalFileIndexer _instance;

	/**
	 * The cache file path is resolved once, when the class loads.
	 */
	private static String FILE_INDEXER_CACHE_NAME = FileSystemLocations.getIndexerCacheFilePath();

	private HashMap<String, Long> _indexerCache = new HashMap<String, Long>();

	private LocalFileIndexer()
	{
		File cachefile = new File(LocalFileIndexer.FILE_INDEXER_CACHE_NAME);
		if (cachefile.exists())
		{
			// Replaces the empty default map with the deserialized one; the cast is unchecked.
			this._indexerCache = (HashMap<String, Long>) FileSystemOperations.readObjectFile(cachefile);
		}
	}
	
	public static LocalFileIndexer getInstance()
	{
		if (_instance == null)
		{
			_instance = new LocalFileIndexer();
		}
		
		return _instance;
	}

	public void saveFile(String filePath, long totalBytesOfContent)
	{
		// Re-adding an existing path overwrites its stored size.
		this._indexerCache.put(filePath, totalBytesOfContent);

		Timber.d("LocalFileIndexer - added file:" + filePath + ", size " + String.valueOf(totalBytesOfContent));

		this.save();
	}
	
	public boolean containsFile (String filePath)
	{
		return this._indexerCache.containsKey(filePath);
	}

	public long getFileSize (String filePath)
	{
		// An unknown path reports 0, which looks the same as an indexed zero-byte file; use
		// containsFile to tell the two apart.
		long totalBytesOfContent = 0;
		
		if (this._indexerCache.containsKey(filePath))
		{
			totalBytesOfContent = this._indexerCache.get(filePath);
		}
		
		return totalBytesOfContent;
	}

	public void changeFileLocation(String oldFilePath, String newFilePath)
	{
		if (this.containsFile(oldFilePath))
		{
			// remove returns the stored size, and saveFile re-adds it under the new path and
			// persists, so one write covers both steps.
			Long fileSize = this._indexerCache.remove(oldFilePath);
			this.saveFile(newFilePath, fileSize);
		}
	}
	
	public void deleteFile(String filePath)
	{
		// An unknown path changes nothing and skips the file write.
		if (this._indexerCache.containsKey(filePath))
		{
			this._indexerCache.remove(filePath);
			this.save();
		}
	}

	private void save()
	{
		File cachefile = new File(LocalFileIndexer.FILE_INDEXER_CACHE_NAME);		

		FileSystemOperations.writeObjectFile(cachefile, this._indexerCache);
	}

}
