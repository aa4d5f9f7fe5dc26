/*
 * Shows a folder on the device's own storage as a list page and carries out file actions on it,
 * keeping LocalFileIndexer's paths and sizes in step with every change. createView gives the page
 * the storage root when no folder was set. refreshPageContent then builds the rows directly from
 * File.listFiles instead of from a server source. Context-menu clicks run a local action through
 * performFileSystemAction and then refresh the page or step back, except copy and move. Copy and
 * move first open a picker page, park the source in _pendingFileForCopy and _pendingMove, and
 * finish when _copyTargetHandler receives the chosen folder. The static openLocalFileForView picks
 * a viewer for a file and can be called without a page instance.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.media.VideoPlayer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.PageOptionsMenu;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.eml.EmlService;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.zipService.UnzipService;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EditRemoteFileHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EmailUrlPolicyHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.FileProviderHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.HandleEmlAttachments;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.asynchelpers.AsyncFileCopyRemoteHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.reflect.IPicselViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import timber.log.Timber;

/**
 * The folder contents page on the device's own storage ("My Documents", unzip targets, the
 * Imported folder). It lists the folder itself instead of asking the server, and carries out the
 * file operations of the page on the local files, keeping the local file index in step.
 */
public class LocalFoldersContentsPage extends SharedFoldersContentsPage
{
	/** Context menu item ids of the local file menu. */
	private static final int MENU_OPEN = 30;
	private static final int MENU_EDIT = 31;
	private static final int MENU_UNZIP = 32;
	private static final int MENU_COPY = 33;
	private static final int MENU_MOVE = 34;
	private static final int MENU_RENAME = 35;
	private static final int MENU_DELETE = 36;
	private static final int MENU_DETAILS = 37;

	/**
	 * Set only by the second constructor; onLoadFinished clears it before starting the extraction,
	 * so an archive is unzipped at most once per page instance even if loading finishes again.
	 */
	private boolean _unzipOnLoad;
	/**
	 * Folder that holds the archive, passed to UnzipService as its path; _zipFileName must be
	 * non-null for onLoadFinished to start anything.
	 */
	private String _zipFilePath;
	private String _zipFileName;

	/** The file waiting for a copy or move target, and whether it moves. */
	private String _pendingFileForCopy;
	/**
	 * Read only when a target folder arrives in _copyTargetHandler; a later copy or move request
	 * overwrites both pending fields, so only the newest request is carried out.
	 */
	private boolean _pendingMove;

	/**
	 * Leaves the unzip fields at false and null, so onLoadFinished does nothing beyond the base
	 * behaviour.
	 */
	public LocalFoldersContentsPage(String id, boolean isTopLevel, boolean accessOnlyLocalFolders, SharedFoldersMainPage.SelectionMode selectionMode, Handler eventHandler)
	{
		super(id, isTopLevel, accessOnlyLocalFolders, selectionMode, eventHandler);
	}

	/**
	 * Keeps its own copy of the archive details, because onLoadFinished reads these fields rather
	 * than anything in the superclass.
	 */
	public LocalFoldersContentsPage(String id, boolean isTopLevel, boolean accessOnlyLocalFolders, SharedFoldersMainPage.SelectionMode selectionMode, Handler eventHandler, boolean shouldBeUnzipped, String zipFilePath, String zipFileName)
	{
		super(id, isTopLevel, accessOnlyLocalFolders, selectionMode, eventHandler, shouldBeUnzipped, zipFilePath, zipFileName);
		_unzipOnLoad = shouldBeUnzipped;
		_zipFilePath = zipFilePath;
		_zipFileName = zipFileName;
	}

	/**
	 * The folder shown: the one set by the caller, else the root of internal storage.
	 */
	public String getCurrentDirectory()
	{
		// describe stores the absolute path under "id", so details built by it name their folder
		// by path; missing details or an invalid "id" fall back to the internal storage root.
		if (_shortcutDetails == null || !itemHasValidContentOnField(_shortcutDetails, "id"))
			return FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root);
		return _shortcutDetails.getAsString("id");
	}

	@Override
	public void createView(Activity activity, String pageDescription, VirtualMachineExecutionContext vm) throws Exception
	{
		// Callers that open the page on its own set no folder: it starts at the storage root.
		if (_shortcutDetails == null)
		{
			// Runs before super.createView so that the base page already finds shortcut details
			// when it builds itself.
			String root = FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root);
			// Creates the root on first use so the first listing finds a real directory; the
			// result of mkdirs is ignored because an existing folder is fine.
			new File(root).mkdirs();
			// describe sets "id" to the root path, which getCurrentDirectory then returns; only
			// the display name and subscription path are overridden.
			ContentValues rootDetails = describe(new File(root));
			rootDetails.put("subscriptionpath", root);
			rootDetails.put("name", "My Files");
			setShortcutDetails(rootDetails);
		}
		super.createView(activity, pageDescription, vm);
	}

	@Override
	public void onLoadFinished()
	{
		// The base load runs first, and the flag is cleared before unzip starts so a repeated call
		// cannot queue a second extraction.
		super.onLoadFinished();
		if (_unzipOnLoad && _zipFileName != null)
		{
			_unzipOnLoad = false;
			unzip(_zipFilePath, _zipFileName);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Listing

	@Override
	protected void initialiseContentProviders()
	{
		// The folder is read from the device; there is no server source.
	}

	@Override
	protected void registerForLiveUpdatesFromPush()
	{
		// Local folders get no push updates.
	}

	@Override
	protected void refreshPageContent(boolean rdatasourceOnly)
	{
		// Leaves the list untouched while the page is closing, while search results are shown
		// (they would be cleared below), or before the list exists; rdatasourceOnly is not
		// consulted.
		if (_pageIsDying || _isSearchModeEnabled || _sharedFoldersContents == null)
			return;

		File folder = new File(getCurrentDirectory());
		// listFiles returns null when the path is not a readable directory; the page then shows an
		// empty list instead of failing.
		File[] entries = folder.listFiles();
		List<ContentValues> folders = new ArrayList<ContentValues>();
		List<ContentValues> files = new ArrayList<ContentValues>();
		if (entries != null)
		{
			// Names compare case-insensitively, so "b.txt" and "A.doc" end up as "A.doc", "b.txt";
			// since the sorted entries are split afterwards, folders come first and each group
			// stays in this order.
			Arrays.sort(entries, new Comparator<File>()
			{
				@Override
				public int compare(File a, File b)
				{
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (File entry : entries)
			{
				// Names starting with a dot are never shown.
				if (entry.getName().startsWith("."))
					continue;
				if (entry.isDirectory())
					folders.add(describe(entry));
				else
					files.add(describe(entry));
			}
		}

		// The same list object is cleared and refilled, so the adapter that holds it sees the new
		// rows.
		_sharedFoldersContents.clear();
		_sharedFoldersContents.addAll(folders);
		_sharedFoldersContents.addAll(files);

		if (_sharedFoldersContentsListAdapter != null)
			_sharedFoldersContentsListAdapter.getFilter().filter(null);
		setListShown(true);
	}

	/**
	 * A row of the list in the same fields the server rows carry.
	 */
	static ContentValues describe(File file)
	{
		ContentValues item = new ContentValues();
		String path = file.getAbsolutePath();
		boolean isFolder = file.isDirectory();
		// Folders report size 0 and an empty ShortSize and FileExtension; files take the indexed
		// plain size when there is one.
		long size = isFolder ? 0 : plainSize(path, file);
		String modified = String.valueOf(file.lastModified());

		item.put("id", path);
		item.put("name", file.getName());
		// Type 0 marks a folder and 1 a file.
		item.put("type", isFolder ? 0 : 1);
		item.put("parent", file.getParent());
		item.put("size", size);
		// Commons IO rounds down to whole units, so 1536 bytes shows as "1 KB".
		item.put("ShortSize", isFolder ? "" : FileUtils.byteCountToDisplaySize(size));
		item.put("FileExtension", isFolder ? "" : FilenameUtils.getExtension(file.getName()));
		item.put("FileNameNoExtension", file.getName());
		// lastModified returns 0 for a missing file, which gives "{dt}0".
		item.put("DateModified", "{dt}" + modified);
		item.put("DateModifiedStr", DateTimeFormatter.getInstance().formatDateTime(modified, 4));
		return item;
	}

	private static long plainSize(String path, File file)
	{
		// Encrypted files are indexed with the size of their plain content.
		return LocalFileIndexer.getInstance().containsFile(path) ? LocalFileIndexer.getInstance().getFileSize(path) : file.length();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Menus

	@Override
	protected void createPageMenus()
	{
		// A new menu is built on every call; in any picker mode (selectionMode other than None) it
		// stays empty.
		_optionsMenu = new PageOptionsMenu();
		if (_selectionMode != SharedFoldersMainPage.SelectionMode.None)
			return;

		// Ids count up from 100 as items are added: a top-level folder gets 100 to 102 (Reload,
		// Add, home) and a subfolder 100 to 104.
		int itemId = 100;
		OptionsMenuItem reload = new OptionsMenuItem(itemId++, 0, "Reload", "reloadsharedcontents");
		reload.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_refresh, getRequiredWidthForCurrentDensity()));
		_optionsMenu.add(reload);

		OptionsMenuItem add = new OptionsMenuItem(itemId++, 0, "Add", "createnewfolder");
		add.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.add_new_shortcut_icon, getRequiredWidthForCurrentDensity()));
		_optionsMenu.add(add);

		// Renaming or deleting the folder shown is offered only below the top level.
		if (!_isTopLevelFolder)
		{
			OptionsMenuItem rename = new OptionsMenuItem(itemId++, 0, "Rename folder", "renamecurrentfolder");
			rename.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_rename, getRequiredWidthForCurrentDensity()));
			_optionsMenu.add(rename);

			OptionsMenuItem delete = new OptionsMenuItem(itemId++, 0, "Delete folder", "deletecurrentfolder");
			delete.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_delete, getRequiredWidthForCurrentDensity()));
			_optionsMenu.add(delete);
		}

		OptionsMenuItem home = new OptionsMenuItem(itemId++, 0, _hostActivity.getString(R.string.HOME_PAGE_MENU_CAPTION), "returntohome");
		home.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_apps, getRequiredWidthForCurrentDensity()));
		_optionsMenu.add(home);
	}

	@Override
	protected void createItemMenusForLocalFiles(ContextMenu menu, String fileId)
	{
		// A row with no id gets no context menu.
		if (fileId == null)
			return;
		String extension = StringUtils.lowerCase(FilenameUtils.getExtension(fileId));
		boolean isZip = StringUtils.equalsIgnoreCase(extension, "zip");

		// Archives get Unzip in place of Open and Edit; all other files get Open, and Edit only
		// when the viewer is built in and reports the type as editable.
		if (isZip)
		{
			menu.add(Menu.NONE, MENU_UNZIP, 0, "Unzip").setOnMenuItemClickListener(_localFileMenuListener);
		}
		else
		{
			menu.add(Menu.NONE, MENU_OPEN, 0, "Open").setOnMenuItemClickListener(_localFileMenuListener);
			if (CompilationConfiguration.shouldUseSmartOfficeViewer() && IPicselViewer.canEditThisFile(extension))
				menu.add(Menu.NONE, MENU_EDIT, 0, "Edit").setOnMenuItemClickListener(_localFileMenuListener);
		}
		// Copy, Move, Rename, Delete and Details are offered for every file.
		menu.add(Menu.NONE, MENU_COPY, 0, "Copy").setOnMenuItemClickListener(_localFileMenuListener);
		menu.add(Menu.NONE, MENU_MOVE, 0, "Move").setOnMenuItemClickListener(_localFileMenuListener);
		menu.add(Menu.NONE, MENU_RENAME, 0, "Rename").setOnMenuItemClickListener(_localFileMenuListener);
		menu.add(Menu.NONE, MENU_DELETE, 0, "Delete").setOnMenuItemClickListener(_localFileMenuListener);
		menu.add(Menu.NONE, MENU_DETAILS, 0, "Details").setOnMenuItemClickListener(_localFileMenuListener);
	}

	private final MenuItem.OnMenuItemClickListener _localFileMenuListener = new MenuItem.OnMenuItemClickListener()
	{
		@Override
		public boolean onMenuItemClick(MenuItem menuitem)
		{
			// Consumes the click without acting once the page is closing.
			if (_pageIsDying)
				return true;
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuitem.getMenuInfo();
			int position = info.position;
			// The menu position indexes the adapter, so it addresses the row as currently shown.
			ContentValues item = _sharedFoldersContentsListAdapter.getItem(position);
			switch (menuitem.getItemId())
			{
				case MENU_OPEN:
					openLocalFileForView(_hostActivity, item, false, null);
					break;
				case MENU_EDIT:
					openLocalFileForView(_hostActivity, item, true, null);
					break;
				case MENU_UNZIP:
					// The row's parent folder and name are what UnzipService needs to locate the
					// archive.
					unzip(item.getAsString("parent"), item.getAsString("name"));
					break;
				case MENU_COPY:
					copyFile(position);
					break;
				case MENU_MOVE:
					moveFile(position);
					break;
				case MENU_RENAME:
					renameFile(item);
					break;
				case MENU_DELETE:
					deleteFile(position);
					break;
				case MENU_DETAILS:
					showFileDetails(position);
					break;
			}
			// Returns true for every item so the click counts as handled.
			return true;
		}
	};

	// ////////////////////////////////////////////////////////////////////////////
	// File operations

	@Override
	protected void copyFile(int position)
	{
		chooseTargetFolder(position, false);
	}

	@Override
	protected void moveFile(int position)
	{
		chooseTargetFolder(position, true);
	}

	/**
	 * A move opens the local folders as a picker; a copy opens the files home in copy mode, whose
	 * shortcuts lead to the local folders and to the shared ones. The chosen folder comes back
	 * through the handler.
	 */
	private void chooseTargetFolder(int position, boolean move)
	{
		try
		{
			if (_pageIsDying)
				return;
			ContentValues fileDetails = _sharedFoldersContentsListAdapter.getItem(position);
			// The row id is the absolute path; it waits here until the picker answers through
			// _copyTargetHandler.
			_pendingFileForCopy = fileDetails.getAsString("id");
			_pendingMove = move;

			if (!move)
			{
				// A copy offers both local and shared folders; the home page in CopyPaste mode
				// reports the choice to this page's handler.
				FilesAndFoldersMainPage home = new FilesAndFoldersMainPage("filesandfolderspageforcopy", SharedFoldersMainPage.SelectionMode.CopyPaste, _copyTargetHandler);
				// Tells the picker which page to return to once a folder is chosen.
				home.setOnFolderSelectionReturnPage(this.getId());
				// The view is built before displayPage shows it.
				home.createView(_hostActivity, null, _vm);
				_vm.displayPage(home);
				return;
			}
			// A move opens this page type at the top level in Move mode, reporting to the same
			// handler.
			LocalFoldersContentsPage picker = new LocalFoldersContentsPage("localfolderspageforcopy", true, false,
					SharedFoldersMainPage.SelectionMode.Move, _copyTargetHandler);
			picker.setOnFolderSelectionReturnPage(this.getId());
			picker.createView(_hostActivity, null, _vm);
			_vm.displayPage(picker);
		}
		catch (Exception ex)
		{
			// A failure is only logged; the pending file stays set until a target arrives or
			// another request replaces it.
			Timber.d("choose target folder " + ex.getMessage());
		}
	}

	@SuppressLint("HandlerLeak")
	private final Handler _copyTargetHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Acts only on a selected-target message while a file is pending; clearing the pending
			// file first makes a repeated message do nothing.
			if (msg.what == COPY_PASTE_TARGET_FOLDER_SELECTED && _pendingFileForCopy != null)
			{
				String destination = msg.getData().getString("destinationpath");
				String source = _pendingFileForCopy;
				_pendingFileForCopy = null;
				String root = FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root);
				// A destination outside the internal storage root counts as a shared folder: with
				// root "/r", "/r/Docs" is a local target but any path without that prefix is
				// uploaded.
				if (destination != null && !destination.startsWith(root))
				{
					// A shared folder: the file is uploaded there.
					String boxname = msg.getData().getString("boxname");
					// An empty box name is passed on as null; this branch uploads regardless of
					// _pendingMove.
					new AsyncFileCopyRemoteHelper(_vm, _hostActivity).execute(source, destination, TextUtils.isEmpty(boxname) ? null : boxname);
					return;
				}
				// Passes "FILE" as the object type, so leavesCurrentFolder stays false and the
				// page refreshes afterwards.
				performFileSystemAction(_pendingMove ? "MOVE" : "COPY", "FILE", source, destination, null);
			}
		}
	};

	/**
	 * Carries out an action on the local files. RENAME gives the new name, COPY and MOVE the
	 * target folder, CREATE the name of the new folder in targetId; DELETE needs only targetId.
	 */
	@Override
	protected void performFileSystemAction(String actionType, String objectToActOn, String targetId, String name, String customPrefix)
	{
		// Nothing happens without a target; no refresh either.
		if (_pageIsDying || targetId == null)
			return;
		// Whether the object is a folder comes from the caller's "DIR" tag, not from the file
		// system.
		boolean isFolder = StringUtils.equalsIgnoreCase(objectToActOn, "DIR");
		boolean leavesCurrentFolder = false;
		try
		{
			File source = new File(targetId);
			if (StringUtils.equalsIgnoreCase(actionType, "CREATE"))
			{
				// CREATE makes a folder called name inside targetId; an existing folder only
				// raises a notice.
				File folder = new File(source, name);
				if (folder.exists())
				{
					Toast.makeText(_hostActivity, _hostActivity.getString(R.string.FOLDER_EXISTS), Toast.LENGTH_LONG).show();
				}
				else if (!folder.mkdirs())
				{
					// A failed mkdirs becomes an exception, which the catch below turns into a
					// "CREATE failed" notice.
					throw new java.io.IOException("Could not create " + folder);
				}
			}
			else if (StringUtils.equalsIgnoreCase(actionType, "RENAME"))
			{
				// A rename keeps the item in its parent folder and changes only the last path
				// part.
				File target = new File(source.getParentFile(), name);
				renameOrMove(source, target);
				leavesCurrentFolder = isFolder;
			}
			else if (StringUtils.equalsIgnoreCase(actionType, "DELETE"))
			{
				deleteLocal(source);
				leavesCurrentFolder = isFolder;
			}
			else if (StringUtils.equalsIgnoreCase(actionType, "MOVE") || StringUtils.equalsIgnoreCase(actionType, "COPY"))
			{
				// The source keeps its own name inside the target folder: source "/r/a.txt" with
				// name "/r/Docs" gives "/r/Docs/a.txt".
				File target = new File(name, source.getName());
				// Copying or moving onto itself returns at once, with no refresh.
				if (StringUtils.equals(target.getAbsolutePath(), source.getAbsolutePath()))
				{
					return;
				}
				if (StringUtils.equalsIgnoreCase(actionType, "MOVE"))
				{
					renameOrMove(source, target);
					leavesCurrentFolder = isFolder;
				}
				else
				{
					copyLocal(source, target);
				}
			}
		}
		catch (Exception ex)
		{
			// A failure leaves leavesCurrentFolder false, because it is set only after the action
			// succeeds; the page then refreshes and shows the notice, for example "MOVE failed".
			Timber.d("local file action " + actionType + " failed: " + ex.getMessage());
			Toast.makeText(_hostActivity, actionType + " failed", Toast.LENGTH_LONG).show();
		}

		// Steps back only when the folder acted on is the one on screen, as with "Delete folder"
		// on the current folder; otherwise the list is reloaded.
		if (leavesCurrentFolder && StringUtils.equals(targetId, getCurrentDirectory()))
		{
			// The folder shown no longer stands where it was.
			_vm.backPressed(false);
		}
		else
		{
			refreshPageContent(false);
		}
	}

	private static void renameOrMove(File source, File target) throws Exception
	{
		// The tree must be listed before the move, because afterwards the old paths no longer
		// exist.
		List<String> oldFiles = source.isDirectory() ? FileSystemOperations.getFileListRecursive(source.getAbsolutePath()) : null;
		// renameTo can fail, for example across file systems; folders then fall back to
		// copy-then-delete and files to FileSystemOperations.moveFile, and exceptions reach the
		// caller.
		if (!source.renameTo(target))
		{
			if (source.isDirectory())
			{
				FileSystemOperations.copyFolder(source, target);
				FileSystemOperations.deleteFolderRecursive(source);
			}
			else
			{
				FileSystemOperations.moveFile(source, target, FileSystemOperations.MODE_AS_IS);
			}
		}
		LocalFileIndexer indexer = LocalFileIndexer.getInstance();
		// Each old path keeps its suffix under the new root: oldRoot "/r/A", file "/r/A/x/y.pdf"
		// and target "/r/B" give "/r/B/x/y.pdf".
		if (oldFiles == null)
		{
			indexer.changeFileLocation(source.getAbsolutePath(), target.getAbsolutePath());
		}
		else
		{
			String oldRoot = source.getAbsolutePath();
			for (String oldFile : oldFiles)
				indexer.changeFileLocation(oldFile, target.getAbsolutePath() + StringUtils.removeStart(oldFile, oldRoot));
		}
	}

	private static void copyLocal(File source, File target) throws Exception
	{
		LocalFileIndexer indexer = LocalFileIndexer.getInstance();
		if (source.isDirectory())
		{
			FileSystemOperations.copyFolder(source, target);
			String oldRoot = source.getAbsolutePath();
			// The listing is taken from the source after copying, and each new path is indexed
			// with the size its original has in the index or on disk.
			for (String oldFile : FileSystemOperations.getFileListRecursive(oldRoot))
			{
				String newFile = target.getAbsolutePath() + StringUtils.removeStart(oldFile, oldRoot);
				indexer.saveFile(newFile, plainSize(oldFile, new File(oldFile)));
			}
		}
		else
		{
			FileSystemOperations.copyFile(source, target, FileSystemOperations.MODE_AS_IS);
			indexer.saveFile(target.getAbsolutePath(), plainSize(source.getAbsolutePath(), source));
		}
	}

	private static void deleteLocal(File source)
	{
		LocalFileIndexer indexer = LocalFileIndexer.getInstance();
		if (source.isDirectory())
		{
			// Listing and unindexing happen before deletion, since the folder cannot be listed
			// once it is removed.
			for (String file : FileSystemOperations.getFileListRecursive(source.getAbsolutePath()))
				indexer.deleteFile(file);
			FileSystemOperations.deleteFolderRecursive(source);
		}
		else
		{
			indexer.deleteFile(source.getAbsolutePath());
			FileSystemOperations.deleteFile(source.getAbsolutePath());
		}
	}

	/**
	 * Extracts the archive into a folder named after it, beside it (UnzipService).
	 */
	private void unzip(String folder, String fileName)
	{
		// Falls back to the application context when the page has no host activity.
		Context context = (_hostActivity != null) ? _hostActivity : GlobalApplicationContext.getGlobalApplicationContext();
		// A relative folder gets a leading slash, so "storage/x" becomes "/storage/x"; null passes
		// through unchanged.
		String directory = (folder != null && !folder.startsWith("/")) ? "/" + folder : folder;
		Intent intent = new Intent(context, UnzipService.class);
		intent.putExtra(UnzipService.PATH, directory);
		intent.putExtra(UnzipService.NAME, fileName);
		// The extraction runs in the service; the page neither waits for it nor reloads the list
		// here.
		context.startService(intent);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Opening files

	/**
	 * Opens a local file: the Smart Office viewer when it is licensed and takes the type, the
	 * video player for videos, mail and contact files in their own services, else an outside
	 * application through a temporary plain copy.
	 */
	public static void openLocalFileForView(Activity activity, ContentValues fileDetails, Boolean canEdit, Handler dismissHandler)
	{
		String path = fileDetails.getAsString("id");
		File file = new File(path);
		String extension = StringUtils.lowerCase(FilenameUtils.getExtension(path));

		// The licence flag defaults to false when it was never stored.
		SharedPreferences appData = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
		boolean smartOfficeLicence = appData.getBoolean("SmartOfficeLicenceEnable", false);

		try
		{
			// The order matters: the document viewer is checked first, so any type it supports
			// goes there before the mail, contact or video branches.
			if (decideIfSmartOfficeWillOpenThefile(smartOfficeLicence, extension))
			{
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
				it.setClassName(activity, IPicselViewer.PICSEL_VIEWER_PAKAGE_NAME);
				it.putExtra("bexteml", EmailUrlPolicyHelper.get(activity).getBlockExternalMail());
				it.putExtra("bexturls", EmailUrlPolicyHelper.get(activity).getBlockExternalURLS());
				it.putExtra("hasLocalEmail", GlobalApplicationContext.hasLocalEmail());
				it.putExtra("destinationPath", EditRemoteFileHelper.getDestinationPath(activity));
				it.putExtra("editRemoteFile", EditRemoteFileHelper.getEditMode(activity));
				it.putExtra("VIEW", 0);
				it.putExtra("ORIGINAL_LOCATION", path);
				// Editing is allowed only when canEdit is true and the type is editable;
				// previewOnly is false here.
				addIntentFeatures(it, false, canEdit != null && canEdit && IPicselViewer.canEditThisFile(extension), plainSize(path, file));
				activity.startActivity(it);
			}
			else if (StringUtils.equalsIgnoreCase(extension, "eml"))
			{
				Intent emlService = new Intent(activity, EmlService.class);
				emlService.putExtra("path", path);
				activity.startService(emlService);
			}
			else if (StringUtils.equalsIgnoreCase(extension, "vcf"))
			{
				HandleEmlAttachments.openVcfFile(activity, file.getParent(), file.getName());
			}
			else if (isVideo(extension))
			{
				File plainCopy = FileProviderHelper.getTempUnencryptedFile(file, !CompilationConfiguration.useEncryptedLocalStorage());
				VideoPlayer.sendActionToPlayer(activity, 200, VideoPlayer.buildStartupParameters("llc_video", plainCopy.getAbsolutePath(), false, 0));
			}
			else if (decideIfExternalApplicationCanBeUsedForViewing(true, IPicselViewer.isSupportedExtension(extension)))
			{
				File plainCopy = FileProviderHelper.getTempUnencryptedFile(file, !CompilationConfiguration.useEncryptedLocalStorage());
				// A missing plain copy, or no application accepting the share, ends in the
				// not-found notice.
				if (plainCopy == null || !FileProviderHelper.shareFile(activity, plainCopy))
					displayMatchingApplicationNotFoundMessage(activity);
			}
			else
			{
				// Reached when the document viewer is built in and supports the type but the
				// licence flag is off, because then neither of the two branches above accepts the
				// file.
				displayMatchingApplicationNotFoundMessage(activity);
			}
		}
		catch (Exception e)
		{
			Timber.d(e, "Could not open " + path);
			// Any exception while opening also ends in the not-found notice.
			displayMatchingApplicationNotFoundMessage(activity);
		}

		// The dismiss handler gets message 0 after every attempt, including failed ones.
		if (dismissHandler != null)
			dismissHandler.sendEmptyMessage(0);
	}

	/**
	 * An outside application may show the file when outside viewers are allowed and the Smart
	 * Office viewer does not take it.
	 */
	public static boolean decideIfExternalApplicationCanBeUsedForViewing(boolean externalViewersAllowed, boolean smartOfficeSupported)
	{
		// With outside viewers allowed, a built-in viewer and a supported type, this returns
		// false; if either of the last two is missing, it returns true.
		return externalViewersAllowed && !(CompilationConfiguration.shouldUseSmartOfficeViewer() && smartOfficeSupported);
	}

	/**
	 * The Smart Office viewer opens the file when it is built in, licensed, and takes the type.
	 */
	public static boolean decideIfSmartOfficeWillOpenThefile(boolean smartOfficeLicence, String extension)
	{
		return smartOfficeLicence && CompilationConfiguration.shouldUseSmartOfficeViewer() && IPicselViewer.isSupportedExtension(extension);
	}

	public static boolean isVideo(String extension)
	{
		// Only the extension matters, so it is looked up through a placeholder name: "mp4" becomes
		// "file.mp4", and the result is true when its MIME type starts with "video/".
		return StringUtils.startsWith(NativePagesResourceProvider.getMimeType("file." + extension), "video/");
	}

	public static void displayMatchingApplicationNotFoundMessage(Context context)
	{
		Context ctx = (context != null) ? context : GlobalApplicationContext.getGlobalApplicationContext();
		Toast.makeText(ctx, "No application found to open this file", Toast.LENGTH_LONG).show();
	}

	/**
	 * The Smart Office viewer's feature switches: a preview allows no editing or saving.
	 */
	public static void addIntentFeatures(Intent it, boolean previewOnly, boolean isEditable, long plainTextFileSize)
	{
		// When editing is off, the edit, save and save-as switches are 0; the other switches come
		// from the build configuration in every case.
		boolean edit = !previewOnly && isEditable;
		it.putExtra("ENABLE_EDIT", edit ? CompilationConfiguration.smartOfficeViewerEditingEnabled() : 0);
		it.putExtra("ENABLE_SAVE", edit ? CompilationConfiguration.smartOfficeViewerSaveEnabled() : 0);
		it.putExtra("ENABLE_SAVEAS", edit ? CompilationConfiguration.smartOfficeViewerSaveAsEnabled() : 0);
		it.putExtra("ENABLE_EMAIL", CompilationConfiguration.smartOfficeViewerEmailEnabled());
		it.putExtra("ENABLE_PRINT", CompilationConfiguration.smartOfficeViewerPrintingEnabled());
		it.putExtra("ENABLE_UPLOAD", CompilationConfiguration.smartOfficeViewerUploadEnabled());
		it.putExtra("ENABLE_UPLOADAS", CompilationConfiguration.smartOfficeViewerUploadAsEnabled());
		it.putExtra("ENABLE_PDF_EXPORT", CompilationConfiguration.smartOfficeViewerExportPDFEnabled());
		it.putExtra("ENABLE_CLIPBOARD", CompilationConfiguration.smartOfficeViewerClipboardEnabled());
		it.putExtra("SECURE_FILE_LOCATION", FileSystemLocations.getSmartOfficeSecureFolderPath());
		it.putExtra("ENCRYPTED_FILE_SYSTEM", CompilationConfiguration.useEncryptedLocalStorage());
		it.putExtra("FILE_SIZE", plainTextFileSize);
		it.putExtra("COPY_PASTE_OUTSIDE_APPLICATION_DISABLED", SessionData.getInstance().getCopyPasteLockEnabled());
		it.putExtra("DEVICE_IMEI_FOR_SO", DeviceProperties.getDeviceIMEI());
	}
}
