package gr.selvoro.citrongo.enterprise.client.basic.core.system;

import android.annotation.SuppressLint;
import android.content.Context;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EditRemoteFileHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

/**
 * Folder names for the app's own secure storage area, resolved to absolute paths by
 * getInternalStoragePath.
 */
public class FileSystemLocations {
	public static enum InternalStoragePath {
		Root,
		Photos,
		Videos,
		Attachments,
		Documents,
		Downloads,
		Others,
		Imported,
		TemporaryPhotos,
		TemporaryVideos
	}
	
	public static final String CLIENT_CERTIFICATES_FILENAME = "clientCertificate.pfx";
	public static final String SERVER_CERTIFICATES_FILENAME = "serverCertificate.cer";
	public static final String ROOT_CA_CERTIFICATES_FILENAME = "globo_rootca_base64.cer";
	
	public static final String RESOURCES_FILENAME = "resources.zip";
	public static final String RESOURCES_FOLDER = "resources";
	public static final String TEMPORARY_RESOURCES_FILENAME = "_rsc_temp.zip";
	public static final String TEMPORARY_EXTRACTED_RESOURCES_FOLDER = "_rsc_temp";
	public static final String TEMPORARY_IRIS_FILENAME = "_iris_temp";
	
	public static final boolean USE_EXTERNAL_STORAGE_AS_BASE = false;
	
	/**
	 * getExternalFilesDir returns null when shared storage is unavailable, so this call then
	 * throws a NullPointerException instead of returning a path.
	 */
	public static String getExternalTempDataDirPath() {
		return GlobalApplicationContext.getGlobalApplicationContext().getExternalFilesDir("temp").getAbsolutePath();
	}
	
	public static String getExternalAppDataDirPath() {
		return GlobalApplicationContext.getGlobalApplicationContext().getExternalFilesDir(null).getAbsolutePath();
	}
	
	/**
	 * The absolute path has no trailing slash, so every path built from it adds its own "/" before
	 * the child name.
	 */
	public static String getStoreDataDirPath() {
		return GlobalApplicationContext.getGlobalApplicationContext().getFilesDir().getAbsolutePath();
	}

	/**
	 * Shared files are kept in the internal files directory, not in the external folder.
	 * @return temp shared directory
	 */
	public static String getTempSharedDirectory(){
		return GlobalApplicationContext.getGlobalApplicationContext().getFilesDir().getAbsolutePath() + "/temp_shared";
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	////		Paths																  ////
	//////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Retrieves the absolute path for the directory where the extracted html pages and resources are stored
	 * @return
	 */
	public static String getApplicationResourcesDirAbsolutePath(){
		return getStoreDataDirPath() + "/" + RESOURCES_FOLDER;
	}
	
	/**
	 * Retrieves the absolute path for the file where the image cache is stored
	 * @return
	 */
	public static String getImageCacheFileInfoPath() {
		return getStoreDataDirPath() + "/.downloadedimages.cache";
	}
	
	/**
	 * Retrieves the absolute path for the folder where the image cache is stored
	 * @return
	 */
	public static String getImageCacheFolderPath() {
		return getStoreDataDirPath() + "/imagecache/";
	}
	
	/**
	 * Retrieves the absolute path for the folder where the pending action info is stored
	 * @return
	 */
	public static String getPendingActionFolderPath() {
		return getStoreDataDirPath() + "/pending_action/";
	}
	
	/**
	 * Retrieves the absolute path for the temporary folder where the image is stored in 
	 * the case we want to display a local image because it hasn't been uploaded yet, but
	 * we also want to keep only one copy of the image.
	 * @return
	 */
	public static String getImageTempCacheFolderPath() {
		return getStoreDataDirPath() + "/temp/";
	}
	
	/**
	 * Retrieves the absolute path for the folder where the web resources cache is stored
	 * @return
	 */
	public static String getWebResourcesCacheFolderPath() {
		return getStoreDataDirPath() + "/webewsourcescache/";
	}
	
	/**
	 * Retrieves the absolute path for the file where the downloaded web resources cache is stored
	 * @return
	 */
	public static String getWebResourcesCacheFileInfoPath() {
		return getStoreDataDirPath() + "/.downloadedwebresources.cache";
	}
	
	/**
	 * Retrieves the absolute path for the file where the badges cache is stored
	 * @return
	 */
	public static String getBadgesCacheFilePath() {
		return getStoreDataDirPath() + "/.badges.cache";
	}
	
	/**
	 * Retrieves the absolute path for the file where the downloaded files cache is stored
	 * @return
	 */
	public static String getDownloadsCacheFilePath() {
		return getStoreDataDirPath() + "/.downloadedfiles.cache";
	}
	
	/**
	 * Retrieves the absolute path for the file where local index cache is stored
	 * @return
	 */
	public static String getIndexerCacheFilePath() {
		return getStoreDataDirPath() + "/.fileindexer.cache";
	}
	
	/**
	 * Retrieves the absolute path for the file where the uploaded files cache is stored
	 * @return
	 */
	public static String getUploaderCacheFilePath() {
		return getStoreDataDirPath() + "/.fileuploader.cache";
	}
	
	/**
	 * Retrieves the absolute path for the file where the uploaded files cache (version 2) is stored
	 * @return
	 */
	public static String getUploaderCacheFilePathV2() {
		return getStoreDataDirPath() + "/.fileuploaderv2.cache";
	}
	
	/**
	 * Retrieves the absolute path for the file where the pending uploads cache is stored
	 * @return
	 */
	public static String getDependencyCacheFilePath() {
		return getStoreDataDirPath() + "/.pendingdependency.cache";
	}
	
	/**
	 * Retrieves the absolute path for the file where the pending uploads cache (version 2) is stored
	 * @return
	 */
	public static String getDependencyCacheFilePathV2() {
		return getStoreDataDirPath() + "/.pendingdependencyv2.cache";
	}
	
	/**
	 * Retrieves the absolute path for the file where the calendar reminders cache is stored
	 * @return
	 */
	public static String getCalendarRemindersCacheFilePath() {
		return getStoreDataDirPath() + "/.calendarreminders.cache";
	}
	
	/**
	 * Get the absolute path for temporary downloads folder
	 * @return
	 */
	public static String getTemporaryDownloadsFolderPath() {
		return getStoreDataDirPath() + "/tempdownloads/";
	}
	
	/**
	 * Get the absolute path for certificate files directory
	 * @return
	 */
	public static String getCertificateDirectory(){
		return getStoreDataDirPath() + "/certificates/";
	}
	
	/**
	 * Get the absolute path for SmartOffice Secure Folder
	 * @return
	 */
	public static String getSmartOfficeSecureFolderPath(){
		return getStoreDataDirPath() + "/internalstorage";
	}
	
	/**
	 * Get the absolute path for the attachments folder of the SmartOffice Secure Folder
	 * @return
	 */
	public static String getSmartOfficeSecureFolderForAttachments(){
		// This hidden ".attachments" folder is a different folder from
		// InternalStoragePath.Attachments, which resolves to "/internalstorage/Attachments".
		return getStoreDataDirPath() + "/internalstorage/.attachments";
	}
	
	/**
	 * Each folder name starts with "/" so it can be appended directly to a base path with no extra
	 * separator.
	 */
	private static final String InternalStorageAttachmentsFolder = "/Attachments";
	private static final String InternalStoragePhotosFolder = "/Photos";
	private static final String InternalStorageVideosFolder = "/Videos";
	private static final String InternalStorageDocumentsFolder = "/Documents";
	private static final String InternalStorageDownloadsFolder = "/Downloads";
	private static final String InternalStorageOthersFolder = "/Others";
	private static final String InternalStorageImportedFolder = "/Imported";
	
	private static final String InternalStorageRoot = "/internalstorage";
	private static final String InternalStorageAttachments = InternalStorageRoot + InternalStorageAttachmentsFolder;
	private static final String InternalStoragePhotos = InternalStorageRoot + InternalStoragePhotosFolder;
	private static final String InternalStorageVideos = InternalStorageRoot + InternalStorageVideosFolder;
	private static final String InternalStorageDocuments = InternalStorageRoot + InternalStorageDocumentsFolder;
	private static final String InternalStorageDownloads = InternalStorageRoot + InternalStorageDownloadsFolder;
	private static final String InternalStorageOthers = InternalStorageRoot + InternalStorageOthersFolder;
	private static final String InternalStorageImported = InternalStorageRoot + InternalStorageImportedFolder;
	private static final String InternalStorageTemporaryPhotos = InternalStorageOthers + "/tmp";
	private static final String InternalStorageTemporaryVideos = InternalStorageOthers + "/tmp";
	
	
	
	/**
	 * Get the path of the calendar reminders cache file
	 * 
	 * @return Path of cache file
	 */
	public static String getCalendarRemindersCacheFilePath( Context pContext ) {
		return getStoreDataDirPath() + "/.calendarreminders.cache";
	}
	
	/**
	 * Retrieves the path to the Base URL for HTML pages.
	 * @return
	 */
	public static String getBaseUrlForHTMLPages(){
		return String.format("file://%s/%s/", getStoreDataDirPath(), RESOURCES_FOLDER);
	}
	
	/**
	 * Retrieves the internal storage folder name within the smartoffice secure folder
	 * @return
	 */
	public static String getInternalStorageFolderName(InternalStoragePath path) {
		String ret;
		switch(path)
		{
			case Root:
				ret = "";
				break;
			case Documents:
				ret = InternalStorageDocumentsFolder;
				break;
			case Attachments:
				ret = InternalStorageAttachmentsFolder;
				break;
			case Downloads:
				ret = InternalStorageDownloadsFolder;
				break;
			case Others:
				ret = InternalStorageOthersFolder;
				break;
			case Imported:
				ret = InternalStorageImportedFolder;
				break;
			case Photos:
				ret = InternalStoragePhotosFolder;
				break;
			case Videos:
				ret = InternalStorageVideosFolder;
				break;
			default:
				ret = null;
		        break;
		}
		
		return ret;
		
	}
	
	/**
	 * Retrieves the internal storage path within the smartoffice secure folder
	 * @return
	 */
	public static String getInternalStoragePath(InternalStoragePath path) {
		String ret;
		switch(path)
		{
			case Root:
				ret = FileSystemLocations.getSmartOfficeSecureFolderPath();
				break;
			case Documents:
				ret = FileSystemLocations.getStoreDataDirPath() + InternalStorageDocuments;
				break;
			case Attachments:
				ret = FileSystemLocations.getStoreDataDirPath() + InternalStorageAttachments;
				break;
			case Downloads:
				ret = FileSystemLocations.getStoreDataDirPath() + InternalStorageDownloads;
				break;
			case Others:
				ret = FileSystemLocations.getStoreDataDirPath() + InternalStorageOthers;
				break;
			case Imported:
				ret = FileSystemLocations.getStoreDataDirPath() + InternalStorageImported;
				break;
			case Photos:
				ret = FileSystemLocations.getStoreDataDirPath() + InternalStoragePhotos;
				break;
			case Videos:
				ret = FileSystemLocations.getStoreDataDirPath() + InternalStorageVideos;
				break;
			case TemporaryPhotos:
				ret = FileSystemLocations.getStoreDataDirPath() + InternalStorageTemporaryPhotos;
				break;
			case TemporaryVideos:
				ret = FileSystemLocations.getStoreDataDirPath() + InternalStorageTemporaryVideos;
				break;				
			default:
				ret = null;
		        break;
		}
		
		return ret;
		
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	////		Files																  ////
	//////////////////////////////////////////////////////////////////////////////////////
	
	public static String generateNameForImage() {
		return generateNameforMediaFile("IMG_", ".jpg");
	}
	
	public static String generateNameForVideo() {
		return generateNameforMediaFile("VID_", ".mp4");
	}
	
	/**
	 * The lint check suppressed here warns about a format built with the default locale. A new
	 * formatter is created on each call because SimpleDateFormat instances must not be shared
	 * across threads.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String generateNameforMediaFile(String prefix, String suffix) {
		Date now = new Date();
		SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String result = prefix + timestampFormat.format(now);
		result += suffix;
		return result;
	}
	
	/**
	 * Returns the path unchanged when nothing exists there. Otherwise it tries numbered names
	 * starting at 2, for example "report.pdf" becomes "report(2).pdf", then "report(3).pdf".
	 */
	public static String generateNameForFile(String destinationPath) {
		File file = new File(destinationPath);
		String fileName;
		String path;
		String destination = destinationPath;
		
		if (file.exists()) {
			fileName = FilenameUtils.getName(destinationPath);
			path = FilenameUtils.getPath(destinationPath);
			file = new File(path, fileName);
			if (file.exists()) {
				int i = 2;
				do {
					file = new File(path, String.format("%s(%d)%s", 
							FilenameUtils.removeExtension(fileName), i, FilenameUtils.getExtension(fileName).isEmpty() ? "" : "."+ FilenameUtils.getExtension(fileName)));
					if (!file.exists()) {
						destination = file.getAbsolutePath();
						break;
					} else {
						i++;
					}
				} while (i < 1000);
			} else {
				destination = file.getAbsolutePath();
			}
		}
		return destination;
	}
	
	/**
	 * An existing "a.txt" gives "Copy of a.txt", then "Copy (2) of a.txt", "Copy (3) of a.txt" and
	 * so on. Numbers stop at 999, and the original path is returned if all of them are taken.
	 */
	public static String generateNameForFileCopy(String destinationPath) {
		File file = new File(destinationPath);
		String fileName;
		String path;
		String destination = destinationPath;
		
		if (file.exists()) {
			fileName = FilenameUtils.getName(destinationPath);
			path = FilenameUtils.getPath(destinationPath);
			file = new File(path, String.format("Copy of %s", fileName));
			if (file.exists()) {
				int i = 2;
				do {
					file = new File(path, String.format("Copy (%d) of %s", i, fileName));
					if (!file.exists()) {
						destination = file.getAbsolutePath();
						break;
					} else {
						i++;
					}
				} while (i < 1000);
			} else {
				destination = file.getAbsolutePath();
			}
		}
		return destination;
	}
	
	/**
	 * Only the last path segment is renamed, so folders follow the same "Copy of" scheme as files.
	 */
	public static String generateNameForFolderCopy(String destinationPath) {
		return generateNameForFileCopy(destinationPath);
	}
	
	/**
	 * Numbering starts at 1 here, unlike generateNameForFile, so an existing "a.pdf" gives
	 * "a(1).pdf".
	 */
	public static String generateNameForFileDownload(String destinationPath) {
		File file = new File(destinationPath);
		String fileBaseName;
		String extension;
		String path;
		String destination = destinationPath;
		
		// The override flag covers one download only. If a file exists, it is removed through the
		// indexer and the flag is cleared, and the same path is returned for the new file to take.
		// When nothing exists at the path, the flag is left untouched.
		if ((file.exists()) && (EditRemoteFileHelper.getEnableOverrideFile(GlobalApplicationContext.getGlobalApplicationContext()))){
			// If file exist and doesn't have to rename (override file) delete it;
			LocalFileIndexer.getInstance().deleteFile(destinationPath);
			EditRemoteFileHelper.setEnableOverrideFile(GlobalApplicationContext.getGlobalApplicationContext(), false);
		}else{
			// Reached only when the override flag is off and the file exists. Numbers stop at 999,
			// and the original path is returned if all of them are taken.
			if ((file.exists()) && (!EditRemoteFileHelper.getEnableOverrideFile(GlobalApplicationContext.getGlobalApplicationContext()))) {	
				fileBaseName = FilenameUtils.getBaseName(destinationPath);
				extension = FilenameUtils.getExtension(destinationPath);
				path = FilenameUtils.getPath(destinationPath);
				int i = 1;
				do {
					file = new File(path, String.format("%s(%d)%s", fileBaseName, i, extension.isEmpty() ? "" : "." + extension));
					if (!file.exists()) {
						destination = file.getAbsolutePath();
						break;
					} else {
						i++;
					}
				} while (i < 1000);
			}
		}
		
		return destination;
	}
		
}
