package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProviderFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.LocalAndRemoteDataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ActionInterpreter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.PageRefreshSynchronizer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.ComponentRefreshSynchronizer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.LiveRefreshInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.PageOptionsMenu;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeListPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailComposePage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.filecache.LocalFileCache;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EditRemoteFileHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EmailUrlPolicyHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.Validator;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.reflect.IPicselViewer;
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.filesandfolders.LocalFoldersContentsPageWrapActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.filesandfolders.SharedFoldersContentsPageWrapActivity;
import gr.selvoro.citrongo.enterprise.client.basic.networking.PreviewFileTask;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import timber.log.Timber;

/**
 * The Class SharedFoldersContentsPage. This class contains all the actions that are performed in shared folders
 * (download files, create, copy, move, rename and delete files and folders etc)
 */
public class SharedFoldersContentsPage extends NativeListPage implements SharedFoldersContentsListAdapter.OnItemCheckedChangeListener {


    // //////////////////////////////////////////////////////////
    // The datasources

    /** The folder DB select for datasource. */
    private String _foldersDbSelect = "SELECT * from ^!^!^TBLNAME^!^!^ where [parent]='%s' order by name ASC";

    /** The folder DB storage URI. */
    private String _foldersDbStorageUri = "db:DBCgo/D0_2547_DB9";

    /** The folder data map. */
    private String _foldersDataMap = "name:name,id:id,type:type,DateCreated:DateCreated,DateModified:DateModified,DateModifiedStr:DateModifiedStr,DateAccessed:DateAccessed,parent:parent,size:size,FileExtension:FileExtension,FileCategory:FileCategory,ShortSize:ShortSize,FileNameNoExtension:FileNameNoExtension,permissionType:permissionType";

    /** The folder data source URL. */
    private String _foldersDataSourceURL = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB9_4&ParentPath=%s";

    /** The files DB select for datasource. */
    private String _filesDbSelect = "SELECT * from ^!^!^TBLNAME^!^!^ where [parent]='%s' order by name ASC";

    /** The files DB storage URI. */
    private String _filesDbStorageUri = "db:DBCgo/D0_2547_DB10";

    /** The files data map. */
    private String _filesDataMap = "name:name,id:id,type:type,DateCreated:DateCreated,DateModified:DateModified,DateModifiedStr:DateModifiedStr,DateAccessed:DateAccessed,parent:parent,size:size,FileExtension:FileExtension,FileCategory:FileCategory,ShortSize:ShortSize,FileNameNoExtension:FileNameNoExtension,permissionType:permissionType";

    /** The files data source URL. */
    private String _filesDataSourceURL = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB10_5&ParentPath=%s";

    /** The files and folders search data source url. */
    private String _filesandfoldersSearchDataSourceURL = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB24_69&ParentPath=${PARENTPATH}&SearchString=${SEARCHSTRING}";
    // //////////////////////////////////////////////////////////


    // //////////////////////////////////////////////////////////
    // Constants and enums

    /** The Constant COPY_PASTE_TARGET_FOLDER_SELECTED. */
    public final static int COPY_PASTE_TARGET_FOLDER_SELECTED = 1;

    /** The Constant FILE_FOR_ATTACHMENT_SELECTED. */
    public final static int FILE_FOR_ATTACHMENT_SELECTED = 2;

    // //////////////////////////////////////////////////////////


    // //////////////////////////////////////////////////////////
    // Private members
    /** The static instance. */
    private static SharedFoldersContentsPage instance = null;

    /** The name of the activity to return when the user has selected the folder. */
    private String _onFolderSelectionReturnPage;

    /** whether the page is used for local or remote files. */
    private boolean _usedForLocalFolders;

    /** Flag that indicates if the folder should be unzipped to the 'filezip' folder. */
    private boolean _shouldBeUnzipped;

    /** The header path view. */
    protected TextView _sharedFolderPathView;

    /** The search group. */
    private LinearLayout _searchGroup;

    /** The search button. */
    private Button _sharedFoldersSearchButton;

    /** The search box. */
    private EditText _searchBox;

    /** The paste group. */
    private LinearLayout _sharedFoldersPasteGroup;

    /** The paste button. */
    private Button _sharedFoldersPasteButton;

    /** The paste cancel button. */
    private Button _sharedFoldersPasteCancelButton;

    /** Attachment group. */
    private LinearLayout _sharedFoldersAttachGroup;

    /** The attach button. */
    private Button _sharedFoldersAttachButton;

    /** The attach cancel button. */
    private Button _sharedFoldersAttachCancelButton;

    /** The path for download and open for localy downloaded file. */
    private String _path;

    /** The name for download and open for localy downloaded file. */
    private String _name;

    /** whether the download if the file would have to performed. */
    final private static boolean _displayconfirmationOnDownload = false;
    /** whether the local entries for a box review should also be deleted during a box action. */
    final private static boolean _deleteLocalEntriesOnCloudOperation = true;

    /** The name of the preferences used for storing the COPY/PASTE file path. */
    final private static String _myPreferences = "box";

    /** The shared preferences used for the copy/paste state. */
    SharedPreferences sharedPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),
            "sharedFiles", Context.MODE_PRIVATE);

    /**
     * Set in onViewCreated for non-top-level pages. It is true when the top-level subscription
     * path stored in SessionData equals this folder's "parent", meaning the folder sits directly
     * under that top level. createPageMenus reads it to leave out "Rename folder", so it must be
     * set before the menus are built.
     */
    Boolean _renameNotAllowed = false;

    // //////////////////////////////////////////////////////////

    /** The handler that receives callbacks from the top level parent. */
    private Handler _callerEventHandler;

    /** The shortcut item details. */
    protected ContentValues _shortcutDetails;

    /** The page data. */
    protected ArrayList<ContentValues> _sharedFoldersContents = new ArrayList<ContentValues>();

    /** Contents buffer. */
    private ArrayList<ContentValues> _sharedFoldersContentsBufferForFolders = new ArrayList<ContentValues>();
    /**
     * Holds the most recent result of the files provider. The folders buffer above holds the most
     * recent result of the folders provider. Each provider reports on its own, so both buffers are
     * kept and the visible list is rebuilt from both on every arrival. Without them, a files
     * result would wipe the folder rows shown a moment earlier.
     */
    private ArrayList<ContentValues> _sharedFoldersContentsBufferForFiles = new ArrayList<ContentValues>();

    /** The page data backup. */
    private ArrayList<ContentValues> _sharedFoldersContentsBackup;

    /** Flag that indicates if the page is top level. */
    protected boolean _isTopLevelFolder;

    /** The folder data provider. */
    private DataProvider _folderDataProvider;

    /** The file data provider. */
    private DataProvider _fileDataProvider;

    /**
     * Set while the file context menu is being built. It becomes true only when the "Download &
     * Open" entry was added for a VCF extension, and false when it was added through the viewer or
     * EML branch. openFileForView reads it to pick the openFile variant ending in 6 instead of 1,
     * so it reflects the menu built most recently.
     */
    private boolean openVCF = false;

    /** The files and folders search data provider. */
    private DataProvider _filesandfolderSearchDataProvider;

    /** The folder adapter. */
    protected SharedFoldersContentsListAdapter _sharedFoldersContentsListAdapter;

    /** whether the page display folder or files only. */
    private boolean _accessOnlyLocalFolders = false;

    /** The page refresh synchronizer. */
    private PageRefreshSynchronizer _pageRefreshSynchronizer = new PageRefreshSynchronizer();

    /** The synchronizer that used to monitor all components from folder or file. */
    private ComponentRefreshSynchronizer _componentSynchronizer;

    /** The live refresh info for the folders data source. */
    private LiveRefreshInfo _foldersRefreshInfo;

    /** The live refresh info for the files data source. */
    private LiveRefreshInfo _filesRefreshInfo;

    /** The file or folder move synchronisation id. */
    private String _fileIdForCopy;

    /** The folder move synchronisation id. */
    private String _folderIdForCopy;

    /** Flag that indicates if the move should be done instead of a copy. */
    private boolean _moveInsteadOfCopy;

    /** The progress indicator. */
    private ProgressIndicator _progressIndicator;

    /** The filter text. */
    private EditText _filterText;

    /** The page selection mode. */
    protected SharedFoldersMainPage.SelectionMode _selectionMode;

    /** Flag that indicates if only single selection is allowed. */
    protected boolean _singleSelectionModeEnabled;

    /** Flag that indicates if the page is in filesandfolders search mode. */
    protected boolean _isSearchModeEnabled;

    /** Flag that indicates if data providers are blocked. */
    private boolean _isDataProviderBlocked;

    /** Flag that indicates if the page is about to close. */
    protected boolean _pageIsDying;

    // //////////////////////////////////////////////////////////

    // //////////////////////////////////////////////////////////
    // Event Listeners

    /** The options menu. */
    protected PageOptionsMenu _optionsMenu;

    /**
     * The handler that receives the selected target folder for a pending file or folder move or copy action.
     */
    @SuppressLint("HandlerLeak")
    private Handler _copyPasteHandler = new Handler() {

        /*
         * (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            // Receives the target folder chosen on the folder-selection page opened by copyFile,
            // moveFile, copyFolder or moveFolder, which pass this handler along. Only
            // COPY_PASTE_TARGET_FOLDER_SELECTED is handled; any other message code is ignored.
            switch (msg.what) {
            case COPY_PASTE_TARGET_FOLDER_SELECTED:
                // Reads the keys "destinationpath" and "boxname", the same keys the paste button
                // listener puts into the bundle. boxname is an empty string unless the chosen
                // destination starts with "BOX".
                String destinationpath = msg.getData().getString("destinationpath");
                String boxname = msg.getData().getString("boxname");

                // A pending file is checked before a pending folder. If both ids are somehow set,
                // the file paste runs and the folder id stays pending. With neither set, the
                // message does nothing.
                if (_fileIdForCopy != null) {
                    pasteFile(destinationpath, boxname);
                } else if (_folderIdForCopy != null) {
                    pasteFolder(destinationpath, boxname);
                }
                break;
            }
        }
    };

    /**
     * The filter text watcher.
     */
    private TextWatcher _searchFilterTextWatcher = new TextWatcher() {

        /**
         * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
         */
        @Override
        public void afterTextChanged(Editable s) {
        }

        /**
         * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Perform local only filtering
            _sharedFoldersContentsListAdapter.getFilter().filter(s);
        }
    };

    /** The search button click listener. */
    private View.OnClickListener _searchButtonClickListener = new View.OnClickListener() {

        /*
         * (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            // Hides the soft keyboard before searching so the progress dialog and the results are
            // not covered. The dialog is dismissed again when the search provider reports to
            // dataAvailableFromProvider.
            InputMethodManager imm = (InputMethodManager) _hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_searchBox.getWindowToken(), 0);
            showSearchingOnlineProgressDialog();
            // Runs the online search with the current text of the search box. performSearch also
            // unblocks the providers, which enableSearchFilesOnlineMode had blocked.
            performSearch();

        }
    };

    /** The copy / paste button click listener. */
    private View.OnClickListener _copyPasteButtonClickListener = new View.OnClickListener() {

        /*
         * (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {

            // One listener serves both paste and cancel, so the clicked view is compared by
            // identity. In Move mode the same paste button carries the Move caption, so this
            // branch handles both copy and move targets.
            if (v == _sharedFoldersPasteButton) {
                String destinationpath;
                // boxname stays empty unless the destination starts with "BOX". An empty boxname
                // makes the confirmation dialog label the target with the last name segment of the
                // destination path instead.
                String boxname = "";
                // Without a caller handler there is nobody to receive the target. In that case the
                // click only navigates back to the return page below.
                if (_callerEventHandler != null) {
                    // obtainMessage ties the message to the handler given to this page at
                    // construction, which is the handler of the page that started the copy or
                    // move.
                    Message msg = _callerEventHandler.obtainMessage(COPY_PASTE_TARGET_FOLDER_SELECTED);
                    Bundle msgData = new Bundle();
                    // Operator precedence makes this `(copyFromSharedFolder && no id) || (on cloud
                    // && subscriptionpath not empty)`. Either case takes the destination from the
                    // shortcut's subscription path, as on a top-level page; otherwise it comes
                    // from this folder's "id". For example, a cloud top-level page with
                    // subscriptionpath "BOX\Team" sends "BOX\Team" and takes boxname from
                    // "subscriptionname".
                    if (((sharedPreferences.getBoolean("copyFromSharedFolder", false) && TextUtils.isEmpty(_shortcutDetails.getAsString("id"))) || (SessionData.getInstance().isOperatingOnCloud()) && !TextUtils.isEmpty(_shortcutDetails.getAsString("subscriptionpath")))) {

                        // The preferences are cleared in both branches, so the
                        // "copyFromSharedFolder" flag influences at most one paste. commit()
                        // writes the change synchronously before the message is sent.
                        sharedPreferences.edit().clear().commit();
                        destinationpath = _shortcutDetails.getAsString("subscriptionpath");
                        // A destination beginning with "BOX" carries a separate display name. That
                        // name goes along as boxname so the confirmation dialog can show it
                        // instead of the raw path.
                        if (_shortcutDetails.getAsString("subscriptionpath").startsWith("BOX")) {
                            boxname = _shortcutDetails.getAsString("subscriptionname");
                        }
                    } else {
                        // Same clearing as the other branch. It keeps the stored flag from
                        // affecting the next paste made from a different folder.
                        sharedPreferences.edit().clear().commit();
                        // On a non-top-level page the folder's "id" is its full path, so it serves
                        // directly as the destination path.
                        destinationpath = _shortcutDetails.getAsString("id");
                        if (_shortcutDetails.getAsString("id").startsWith("BOX")) {
                            boxname = _shortcutDetails.getAsString("name");
                        }
                    }
                    // The destination is stored as a Serializable String. The receiving handler
                    // reads it back with getString under the same key.
                    msgData.putSerializable("destinationpath", destinationpath);
                    msgData.putString("boxname", boxname);
                    msg.setData(msgData);
                    // sendMessage queues the message on the caller handler. It is processed after
                    // this click handler returns, so the navigation requested below is issued
                    // first.
                    _callerEventHandler.sendMessage(msg);
                }

                // Return to folder selection page.
                if (_onFolderSelectionReturnPage != null) {
                    // Unwinds the folder pages opened during the selection back to the page whose
                    // id was given through setOnFolderSelectionReturnPage, normally the page where
                    // copy or move was chosen.
                    _vm.goBackToPageWithScope(_onFolderSelectionReturnPage);
                }

            }

            else if (v == _sharedFoldersPasteCancelButton) {

                // The toast wording depends on the mode. No message goes to the caller, so the
                // pending source id on the origin page stays set until the next copy or move
                // overwrites it.
                if (_selectionMode == SharedFoldersMainPage.SelectionMode.Move) {
                    Toast.makeText(_hostActivity, "Move cancelled", Toast.LENGTH_LONG).show();
                } else {

                    Toast.makeText(_hostActivity, "Paste cancelled", Toast.LENGTH_LONG).show();
                }
                // Return to folder selection page.
                if (_onFolderSelectionReturnPage != null) {
                    _vm.goBackToPageWithScope(_onFolderSelectionReturnPage);
                }
            }

        }
    };

    /** The attachment button click listener. */
    private View.OnClickListener _attachButtonClickListener = new View.OnClickListener() {

        /*
         * (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            // Clicks after cleanUpIfPossible are ignored, since _hostActivity and _vm are null by
            // then.
            if (!_pageIsDying) {

                if (v == _sharedFoldersAttachButton) {

                    // sendAttachments either finishes the wrapper activity with the checked items
                    // as a result, or posts one message per checked item to the caller handler.
                    sendAttachments();

                    // Return to folder selection page.
                    if (_onFolderSelectionReturnPage != null) {
                        // Returns to the page that opened the selection. In wrapper mode the
                        // activity has already been finished by sendAttachments.
                        _vm.goBackToPageWithScope(_onFolderSelectionReturnPage);
                    }
                } else if (v == _sharedFoldersAttachCancelButton) {

                    // Display a message before going back
                    if (_selectionMode == SharedFoldersMainPage.SelectionMode.Select) {
                        // Select mode only shows a toast. The wrapper result path below is used
                        // only in Attach mode.
                        Toast.makeText(_hostActivity, "Selection cancelled", Toast.LENGTH_LONG).show();
                    } else {
                        // Handle callback if the fragment was opened using the wrapper
                        if (isUsedInActivityWrapper()) {
                            // "backpressed" false marks an explicit cancel. backPressed sends the
                            // same result code with "backpressed" true, which lets the receiving
                            // activity tell the two apart.
                            Intent data = new Intent();
                            data.putExtra("backpressed", false);
                            // RESULT_CANCELED carries no file lists, unlike the RESULT_OK result
                            // built in sendAttachments.
                            getWrapperActivityInstance().setResult(Activity.RESULT_CANCELED, data);
                            getWrapperActivityInstance().finish();
                        }

                        Toast.makeText(_hostActivity, "Attaching cancelled", Toast.LENGTH_LONG).show();

                    }

                    // Return to folder selection page.
                    if (_onFolderSelectionReturnPage != null) {
                        // Runs for both Select and Attach cancels. It only matters when a return
                        // page was set, which is the case for in-VM selection pages.
                        _vm.goBackToPageWithScope(_onFolderSelectionReturnPage);
                    }
                }
            }
        }
    };

    /**
     * The context menu creation listener for folder items. No folder actions are currently offered.
     */
    private View.OnCreateContextMenuListener _contextMenuCreateListenerForFolderItemsOnly = new View.OnCreateContextMenuListener() {

        /*
         * (non-Javadoc)
         * @see android.view.View.OnCreateContextMenuListener#onCreateContextMenu(android.view.ContextMenu,
         * android.view.View, android.view.ContextMenu.ContextMenuInfo)
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // This listener is registered on the whole list in onViewCreated. It adds no menu
            // entries for any row, and returns even earlier in the selection modes so rows stay
            // static there.
            if (!_pageIsDying) {
                // Allow context menu creation only if not in one of the selection modes. When in one of the selection
                // modes, the items should remain "static"
                if (_selectionMode != SharedFoldersMainPage.SelectionMode.None) {
                    return;
                }

                boolean itemIsFolder = false;

                // ListView supplies an AdapterContextMenuInfo whose position is the long-pressed
                // row in the adapter's current, possibly filtered, list.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                int position = info.position;
                // The bounds check keeps getItem from being called with a stale position after the
                // filtered list has shrunk.
                if (position >= 0 && position < _sharedFoldersContentsListAdapter.getCount()) {
                    ContentValues item = _sharedFoldersContentsListAdapter.getItem(position);

                    if (itemHasValidContentOnField(item, "type")) {
                        itemIsFolder = (item.getAsInteger("type") == 0);
                    }
                }
            }
        }
    };

    /** The context menu creation listener. */
    private View.OnCreateContextMenuListener _contextMenuCreateListenerForFileItemsOnly = new View.OnCreateContextMenuListener() {

        /*
         * (non-Javadoc)
         * @see android.view.View.OnCreateContextMenuListener#onCreateContextMenu(android.view.ContextMenu,
         * android.view.View, android.view.ContextMenu.ContextMenuInfo)
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            // Attached only inside onListItemClick, around showContextMenuForChild, so this menu
            // appears when a file row is tapped in None mode. It is not a long-press menu.
            if (!_pageIsDying) {
                // Allow context menu creation only if not in one of the selection modes. When in one of the selection
                // modes, the items should remain "static"
                if (_selectionMode != SharedFoldersMainPage.SelectionMode.None) {
                    // The same rule as the folder listener: no file actions in any selection mode.
                    return;
                }

                // These defaults remain when a field is missing. A null fileExtension suppresses
                // every extension-dependent entry below, and a null fileId is passed to the
                // local-files hook as is.
                boolean itemIsFolder = false;
                String fileId = null;
                String fileExtension = null;

                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                int position = info.position;
                if (position >= 0 && position < _sharedFoldersContentsListAdapter.getCount()) {
                    ContentValues item = _sharedFoldersContentsListAdapter.getItem(position);

                    if (itemHasValidContentOnField(item, "type")) {
                        // A "type" of 0 marks a folder; any other integer is treated as a file.
                        itemIsFolder = (item.getAsInteger("type") == 0);
                    }

                    if (itemHasValidContentOnField(item, "id")) {
                        fileId = item.getAsString("id");
                    }

                    if (itemHasValidContentOnField(item, "FileExtension")) {
                        // Stored extensions may carry a leading dot, so it is stripped. For
                        // example, ".PDF" becomes "PDF", which then compares case-insensitively
                        // with the resource strings and the IPicselViewer checks.
                        fileExtension = item.getAsString("FileExtension").replace(".", "");
                    }
                }

                // Folder rows get no entries. An empty menu is left for the platform to handle.
                if (itemIsFolder) {
                    // Folder items get no file actions
                    return;
                }

                // Context menu for file actions
                menu.setHeaderTitle(R.string.FILE_ACTIONS_TITLE);
                // Local pages hand the menu to the overridable hook createItemMenusForLocalFiles,
                // and none of the remote entries below are added for them.
                if (_usedForLocalFolders) {

                    createItemMenusForLocalFiles(menu, fileId);

                } else {

                    // Preview needs the feature flag, a known extension, and an extension other
                    // than ZIP. The EML test does not change the result for a non-ZIP extension.
                    // For example, "pdf" shows Preview and "zip" hides it.
                    if (SettingsForFilesOptions.SupportedFeaturesForFiles.filePreview && fileExtension != null && ((!(fileExtension.equalsIgnoreCase(_hostActivity.getResources().getString(R.string.ZIP)))) || fileExtension.equalsIgnoreCase(_hostActivity.getResources().getString(R.string.EML)))) {
                        // Each menu item id is the key the click listener switches on, so ids here
                        // and the case labels there must stay in step. All items use order 0, so
                        // the menu lists them in the order they are added.
                        int id = 10;
                        MenuItem previewItem = menu.add(Menu.NONE, id, 0, "Preview");
                        previewItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
                    }
                    // Download File
                    if (SettingsForFilesOptions.SupportedFeaturesForFiles.fileDownload) {
                        // Download is offered for every file type, ZIP included, whenever the
                        // download feature flag is on.
                        int id = 11;
                        MenuItem downloadFileMenuItem = menu.add(Menu.NONE, id, 0, "Download");
                        downloadFileMenuItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
                    }
                    //download and unzip
                    if (fileExtension != null && ((fileExtension.equalsIgnoreCase(_hostActivity.getResources().getString(R.string.ZIP))) && SettingsForFilesOptions.SupportedFeaturesForFiles.fileDownloadAndUnzip)) {
                        // Id 18 is added only for ZIP files with the unzip feature on. It routes
                        // to downloadAndUnzipFolder.
                        int id = 18;
                        MenuItem downloadAndUnzipFileMenuItem = menu.add(Menu.NONE, id, 0, "Download & Unzip");
                        downloadAndUnzipFileMenuItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
                    }
                    // The edit, open and remote-edit entries inside this block are offered only
                    // for non-ZIP files.
                    if (fileExtension != null && (!(fileExtension.equalsIgnoreCase(_hostActivity.getResources().getString(R.string.ZIP))))) {
                        // Download & Edit File
                        if (CompilationConfiguration.shouldUseSmartOfficeViewer() && IPicselViewer.canEditThisFile(fileExtension) && SettingsForFilesOptions.SupportedFeaturesForFiles.fileDownloadAndEdit) {
                            // "Download & Edit" also needs the Smart Office viewer build switch
                            // and an extension IPicselViewer reports as editable. It routes to
                            // downloadAndEditFile.
                            int id = 19;
                            MenuItem editFileMenuItem = null;
                            editFileMenuItem = menu.add(Menu.NONE, id, 0, "Download & Edit");
                            editFileMenuItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
                        }
                        // Download & Open File
                        if (SettingsForFilesOptions.SupportedFeaturesForFiles.fileDownloadAndOpen) {
                            // "Download & Open" is offered for viewer-supported extensions or EML,
                            // with openVCF cleared. VCF gets the same entry and id through the
                            // next branch, but with openVCF set. Any other extension gets no open
                            // entry.
                            if (((fileExtension != null && IPicselViewer.isSupportedExtension(fileExtension)) || fileExtension.equalsIgnoreCase(_hostActivity.getResources().getString(R.string.EML)))) {
                                openVCF = false;
                                int id = 9;
                                MenuItem openFileMenuItem = null;
                                openFileMenuItem = menu.add(Menu.NONE, id, 0, "Download & Open");
                                openFileMenuItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
                            } else if (fileExtension != null && fileExtension.equalsIgnoreCase(_hostActivity.getResources().getString(R.string.VCF))) {
                                // Setting openVCF here is what makes openFileForView request the
                                // variant ending in 6 for this file.
                                openVCF = true;
                                int id = 9;
                                MenuItem openFileMenuItem = null;
                                openFileMenuItem = menu.add(Menu.NONE, id, 0, "Download & Open");
                                openFileMenuItem.setOnMenuItemClickListener(_contextMenuItemClickListener);

                            }
                        }

                        // Edit remote file
                        if (SettingsForFilesOptions.SupportedFeaturesForFiles.fileEditRemoteFile) {
                            // "Edit remote file" (id 20) reuses the viewer's editability check. It
                            // routes to editRemoteFile, which also sends the file's parent.
                            if (fileExtension != null && IPicselViewer.canEditThisFile(fileExtension)) {
                                int id = 20;
                                MenuItem openFileMenuItemRemote = null;
                                openFileMenuItemRemote = menu.add(Menu.NONE, id, 0, "Edit remote file");
                                openFileMenuItemRemote.setOnMenuItemClickListener(_contextMenuItemClickListener);
                            }
                        }
                    }

                    // Copy file
                    if (SettingsForFilesOptions.SupportedFeaturesForFiles.fileCopy) {
                        // Copy (id 12) and Move (id 16) both start a target-folder selection. They
                        // differ only in the _moveInsteadOfCopy flag and the picker's mode.
                        int id = 12;
                        MenuItem copyFileMenuItem = menu.add(Menu.NONE, id, 0, "Copy");
                        copyFileMenuItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
                    }

                    // Move file
                    if (SettingsForFilesOptions.SupportedFeaturesForFiles.fileMove) {
                        int id = 16;
                        MenuItem moveFileMenuItem = menu.add(Menu.NONE, id, 0, "Move");
                        moveFileMenuItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
                    }

                    // Rename File
                    if (SettingsForFilesOptions.SupportedFeaturesForFiles.fileRename) {
                        // Rename (id 13) opens the file rename dialog, which keeps the original
                        // extension where the current name has one.
                        int id = 13;
                        MenuItem renameFileMenuItem = menu.add(Menu.NONE, id, 0, "Rename");
                        renameFileMenuItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
                    }

                    // Delete File
                    if (SettingsForFilesOptions.SupportedFeaturesForFiles.fileDelete) {
                        // Delete (id 17) asks for confirmation first; deleteFile then runs the
                        // FILE DELETE action.
                        int id = 17;
                        MenuItem deleteFileMenuItem = menu.add(Menu.NONE, id, 0, "Delete");
                        deleteFileMenuItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
                    }

                    // Attachment to email
                    if (SettingsForFilesOptions.SupportedFeaturesForFiles.fileAttachToEmail) {
                        // Attach to email (id 14) goes through attachFiletoEmail, whose outcome
                        // depends on the external-mail policy and on local email support.
                        int id = 14;
                        MenuItem renameFileMenuItem = menu.add(Menu.NONE, id, 0, "Attach to email");
                        renameFileMenuItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
                    }

                    // File details
                    if (SettingsForFilesOptions.SupportedFeaturesForFiles.fileDetails) {
                        // Details (id 15) shows name, size and dates. The cloud and local variants
                        // hide the access and creation date rows.
                        int itemid = 15;
                        MenuItem showFileDetailsMenuItem = menu.add(Menu.NONE, itemid, 0, "Details");
                        showFileDetailsMenuItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
                    }
                }
            }

        }

    };

    /** The context menu item click listener. */
    private MenuItem.OnMenuItemClickListener _contextMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {

        /*
         * (non-Javadoc)
         * @see android.view.MenuItem.OnMenuItemClickListener#onMenuItemClick(android.view.MenuItem)
         */
        @Override
        public boolean onMenuItemClick(MenuItem menuitem) {

            // Clicks after cleanup are ignored, since the adapter and VM have been released by
            // then.
            if (!_pageIsDying) {

                // The menu info carries the row position captured when the menu was built. Each
                // action uses it to fetch its item from the adapter.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuitem.getMenuInfo();
                switch (menuitem.getItemId()) {

                    // Folder actions
                    case 0:
                        copyFolder(info.position);
                        break;
                    case 1:
                        renameFolder(info.position);
                        break;

                    // File actions
                    case 9:
                        // Ids 9, 18, 19 and 20 look the item up here and pass the ContentValues.
                        // The others pass the position and look the item up themselves.
                        ContentValues itemForDownloadandOpen = _sharedFoldersContentsListAdapter.getItem(info.position);
                        openFileForView(itemForDownloadandOpen);
                        break;
                    case 10:
                        previewFile(info.position);
                        break;
                    case 11:
                        downloadFile(info.position);
                        break;
                    case 12:
                        copyFile(info.position);
                        break;
                    case 13:
                        renameFile(info.position);
                        break;
                    case 14:
                        attachFiletoEmail(info.position);
                        break;
                    case 15:
                        showFileDetails(info.position);
                        break;
                    case 16:
                        moveFile(info.position);
                        break;
                    case 17:
                        deleteFile(info.position);
                        break;
                    case 18:
                        ContentValues itemForUnzipDownloadandOpen = _sharedFoldersContentsListAdapter.getItem(info.position);
                        downloadAndUnzipFolder(itemForUnzipDownloadandOpen);
                        break;
                    case 19:
                        downloadAndEditFile(_sharedFoldersContentsListAdapter.getItem(info.position));
                        break;
                    case 20:
                        editRemoteFile(_sharedFoldersContentsListAdapter.getItem(info.position));
                        break;
                }
            }

            // Returning true marks the click as consumed, even when the page is dying or the id
            // matches no case.
            return true;
        }
    };

    // //////////////////////////////////////////////////////////

    // //////////////////////////////////////////////////////////
    // Construction and initialisation

    /**
     * Gets the single instance of SharedFoldersContentsPage.
     * @return single instance of SharedFoldersContentsPage
     */
    public static SharedFoldersContentsPage getInstance() {
        // Holds the page that most recently finished loading or was returned to. backPressed
        // clears it, so callers can receive null.
        return instance;
    }

    /**
     * Instantiates a new shared folders contents page.
     * @param id the id
     * @param isTopLevel the is top level
     * @param accessOnlyLocalFolder the access only local folder
     * @param selectionMode the selection mode
     * @param eventHandler the event handler
     */
    public SharedFoldersContentsPage(String id, boolean isTopLevel, boolean accessOnlyLocalFolder, SharedFoldersMainPage.SelectionMode selectionMode, Handler eventHandler) {
        // The same initialisation as the longer constructor, without the unzip flag and the
        // downloaded file's path and name.
        super(id);

        _isTopLevelFolder = isTopLevel;
        _selectionMode = selectionMode;
        // Single selection starts off. A parent page turns it on through setSingleSelectionMode
        // before createView, because onViewCreated reads it when building the attach panel.
        _singleSelectionModeEnabled = false;
        _callerEventHandler = eventHandler;
        _isSearchModeEnabled = false;
        _isDataProviderBlocked = false;
        _pageIsDying = false;
        // Derived from the runtime type, so constructing a LocalFoldersContentsPage switches on
        // local behaviour without an extra argument. instanceof on this already works inside the
        // superclass constructor.
        _usedForLocalFolders = this instanceof LocalFoldersContentsPage;
        _accessOnlyLocalFolders = accessOnlyLocalFolder;
    }

    /**
     * Also receives the unzip flag and the path and name of a locally downloaded file, and stores
     * them. The rest of the state is set exactly as in the shorter constructor.
     */
    public SharedFoldersContentsPage(String id, boolean isTopLevel, boolean accessOnlyLocalFolder, SharedFoldersMainPage.SelectionMode selectionMode, Handler eventHandler, boolean shouldBeUnzipped, String path, String name) {
        super(id);

        _isTopLevelFolder = isTopLevel;
        _selectionMode = selectionMode;
        _singleSelectionModeEnabled = false;
        _callerEventHandler = eventHandler;
        _isSearchModeEnabled = false;
        _isDataProviderBlocked = false;
        _pageIsDying = false;
        _usedForLocalFolders = this instanceof LocalFoldersContentsPage;
        _accessOnlyLocalFolders = accessOnlyLocalFolder;
        _shouldBeUnzipped = shouldBeUnzipped;
        _path = path;
        _name = name;
    }

    // //////////////////////////////////////////////////////////

    // ////////////////////////////////////////////////////////////////////////////
    // UI Generation and UI specific messaging methods

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    public void onListItemClick(ListView listview, View view, int pos, long id) {

        // Remove keyboard from the screen (just in case it is shown)
        InputMethodManager imm = (InputMethodManager) _hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard the quick filter may have raised. _filterText is assigned in
        // onViewCreated, so this relies on the view having been created.
        imm.hideSoftInputFromWindow(_filterText.getWindowToken(), 0);

        // pos indexes the adapter's current, possibly filtered, items, which is why the item is
        // taken from the adapter and not from _sharedFoldersContents.
        ContentValues item = _sharedFoldersContentsListAdapter.getItem(pos);

        // Rows without a "type" field are ignored.
        if (item != null && item.containsKey("type")) {
            int itemType = item.getAsInteger("type");
            if (itemType == 0) {

                // A folder tap opens a child page, then applies the tapped folder's permission to
                // the static folder settings. "1", "2" and "3" map to Full, Read and None; any
                // other value leaves them unchanged.
                openFoldersContentPage(item);
                if (itemHasValidContentOnField(item, "permissionType")) {

                    if (item.getAsString("permissionType").equals("1")) {
                        SettingsForFoldersOptions.initFoldersSettings(SettingsForFoldersOptions.FoldersMode.Full);

                    } else if (item.getAsString("permissionType").equals("2")) {
                        SettingsForFoldersOptions.initFoldersSettings(SettingsForFoldersOptions.FoldersMode.Read);

                    } else if (item.getAsString("permissionType").equals("3")) {
                        SettingsForFoldersOptions.initFoldersSettings(SettingsForFoldersOptions.FoldersMode.None);

                    }
                }
                // Checked items belong to this folder, so they are cleared when the user moves
                // into a subfolder. In multi-selection the attach button is disabled, since
                // nothing remains checked.
                if (_selectionMode == SharedFoldersMainPage.SelectionMode.Attach || _selectionMode == SharedFoldersMainPage.SelectionMode.Select) {

                    _sharedFoldersContentsListAdapter.clearCheckedItems();

                    if (!_singleSelectionModeEnabled) {
                        _sharedFoldersAttachButton.setEnabled(false);
                    }
                }

            } else {

                // Allow file options only in NONE selection mode
                if (_selectionMode == SharedFoldersMainPage.SelectionMode.None) {
                    // The file menu listener is installed only for this one
                    // showContextMenuForChild call, then removed. The menu therefore appears on a
                    // tap, only in None mode.
                    listview.setOnCreateContextMenuListener(_contextMenuCreateListenerForFileItemsOnly);
                    listview.showContextMenuForChild(view);
                    listview.setOnCreateContextMenuListener(null);
                }

                // Handle file attachment selection
                if (_selectionMode == SharedFoldersMainPage.SelectionMode.Attach || _selectionMode == SharedFoldersMainPage.SelectionMode.Select) {

                    // In single selection a tap checks the item and clicks the hidden attach
                    // button from code. That runs sendAttachments and returns to the caller at
                    // once.
                    if (_singleSelectionModeEnabled) {
                        _sharedFoldersContentsListAdapter.setCheckStatus(item, true);
                        _sharedFoldersAttachButton.performClick();
                    } else {
                        // In multi selection the tap toggles the row's checkbox. The adapter's
                        // check state is set to the same value so getCheckedItems matches what is
                        // shown.
                        CheckBox checkbox = (CheckBox) view.findViewById(R.id.sharedFolderContentSelectionCheckbox);
                        boolean checkValue = true;
                        if (checkbox.isChecked()) {
                            checkValue = false;
                        }

                        _sharedFoldersContentsListAdapter.setCheckStatus(item, checkValue);
                        checkbox.setChecked(checkValue);
                    }
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.SharedFoldersContentsListAdapter
     * .OnItemCheckedChangeListener#onItemCheckedChange(android.content.ContentValues, boolean)
     */
    @Override
    public void onItemCheckedChange(ContentValues item, boolean isChecked) {
        // Enable the attach button only if some items are checked
        int checkedItemsCount = _sharedFoldersContentsListAdapter.getCheckedCount();
        // The count is over all checked items in the adapter. For example, unchecking the last
        // checked item gives 0 and disables the attach button.
        _sharedFoldersAttachButton.setEnabled(checkedItemsCount > 0);
    }

    /**
     * Hook for subclasses to add menu items for local files.
     */
    protected void createItemMenusForLocalFiles(ContextMenu menu, String fileId) {

    }

    // ////////////////////////////////////////////////////////////////////////////

    // ////////////////////////////////////////////////////////////////////////////
    // Operation Specific Methods (File and folder actions)

    /**
     * Opens the folder.
     * @param shortcutDetails the shortcut details
     */
    private void openFoldersContentPage(ContentValues shortcutDetails) {
        // Any exception while building or showing the child page is logged and swallowed; the user
        // stays on the current page.
        try {
            if (!_pageIsDying) {
                SharedFoldersContentsPage pageToBeDisplayed = null;

                // All four selection modes open the child in the same mode, so the user can keep
                // navigating while picking a target or attachments.
                if (_selectionMode == SharedFoldersMainPage.SelectionMode.CopyPaste || _selectionMode == SharedFoldersMainPage.SelectionMode.Move || _selectionMode == SharedFoldersMainPage.SelectionMode.Attach || _selectionMode == SharedFoldersMainPage.SelectionMode.Select) {
                    // Handle folder contents page opening for all selection modes

                    if (isUsedInActivityWrapper() && _selectionMode == SharedFoldersMainPage.SelectionMode.Attach) {
                        Intent foldersPageActivity = null;

                        if (_usedForLocalFolders) {
                            foldersPageActivity = new Intent(getWrapperActivityInstance(), LocalFoldersContentsPageWrapActivity.class);
                            foldersPageActivity.putExtra("launchedforattachmentselection", true);
                            foldersPageActivity.putExtra("istoplevel", false);
                            foldersPageActivity.putExtra("accessonlylocal", _accessOnlyLocalFolders);
                            // The shortcut details go into the Intent extras (ContentValues is
                            // Parcelable), so the new wrapper can open the tapped folder.
                            foldersPageActivity.putExtra("shortcutdetails", shortcutDetails);

                            getWrapperActivityInstance().startActivityForResult(foldersPageActivity, 1024);

                        } else {
                            foldersPageActivity = new Intent(getWrapperActivityInstance(), SharedFoldersContentsPageWrapActivity.class);
                            foldersPageActivity.putExtra("launchedforattachmentselection", true);
                            foldersPageActivity.putExtra("istoplevel", false);
                            // The remote wrapper is always told accessonlylocal false. The local
                            // wrapper passes this page's own setting.
                            foldersPageActivity.putExtra("accessonlylocal", false);
                            foldersPageActivity.putExtra("shortcutdetails", shortcutDetails);

                            getWrapperActivityInstance().startActivityForResult(foldersPageActivity, 1024);
                        }
                        return;
                    } else {

                        if (_usedForLocalFolders) {
                            // In-VM child pages inherit the selection mode, caller handler, return
                            // page and single-selection flag. A paste or attach made deeper in the
                            // tree therefore reaches the same origin page and returns to it.
                            pageToBeDisplayed = new LocalFoldersContentsPage("localfolderspageforcopy", false, _accessOnlyLocalFolders, _selectionMode, _callerEventHandler);
                        } else {
                            pageToBeDisplayed = new SharedFoldersContentsPage("shortcutcontentsforcopy", false, false, _selectionMode, _callerEventHandler);
                        }

                        // Pass the return page and the selection mode to the child page
                        pageToBeDisplayed.setOnFolderSelectionReturnPage(_onFolderSelectionReturnPage);
                        pageToBeDisplayed.setSingleSelectionMode(_singleSelectionModeEnabled);
                    }
                } else {

                    // "Normal browsing" top level folder contents page
                    if (_usedForLocalFolders) {
                        // Normal browsing children get mode None and no caller handler, so they
                        // never send selection messages.
                        pageToBeDisplayed = new LocalFoldersContentsPage("localfolderscontents", false, _accessOnlyLocalFolders, SharedFoldersMainPage.SelectionMode.None, null);
                    } else {
                        pageToBeDisplayed = new SharedFoldersContentsPage("shortcutcontents", false, false, SharedFoldersMainPage.SelectionMode.None, null);
                    }
                }

                // Pass the shortcut or folder details to the child page
                pageToBeDisplayed.setShortcutDetails(shortcutDetails);

                // The view is created with this page's activity and VM, then handed to the VM to
                // be shown.
                pageToBeDisplayed.createView(_hostActivity, null, _vm);
                _vm.displayPage(pageToBeDisplayed);
            }

        } catch (Exception ex) {
            Timber.d("openfolders" + ex.getMessage());
        }
    }

    // ////////////////////////////////////////////////////////////////////////////

    /// Folder operation methods

    /**
     * Renames the folder at the given position.
     * @param position the position
     */
    private void renameFolder(int position) {
        // The position-based overload only looks up the item. Lookup or dialog errors are logged
        // and dropped.
        if (!_pageIsDying) {

            try {
                ContentValues folderDetails = _sharedFoldersContentsListAdapter.getItem(position);
                renameFolder(folderDetails);
            } catch (Exception ex) {
                Timber.d("renameFolder failed:" + ex.getMessage());
            }
        }
    }

    /**
     * Renames the folder.
     * @param folderDetails the folder details
     */
    protected void renameFolder(ContentValues folderDetails) {

        // Builds and shows the folder rename dialog. The actual rename is requested only from the
        // positive button after validation.
        if (!_pageIsDying) {
            String name = "";
            // A missing name leaves the text box empty rather than failing.
            if (itemHasValidContentOnField(folderDetails, "name")) {
                name = folderDetails.getAsString("name");
            }

            // Get also the folder ID
            String id = folderDetails.getAsString("id");
            // The same rename layout also serves the file rename and create-folder dialogs.
            LayoutInflater inflator = _hostActivity.getLayoutInflater();
            View view = inflator.inflate(R.layout.native_page_fileandfolders_rename, null);

            // Configure the dialog controls

            TextView infoText = (TextView) view.findViewById(R.id.sharedFoldersRenameMessage);
            infoText.setTextSize(StyleManager.getNormalFontSize());

            final EditText newFolderName = (EditText) view.findViewById(R.id.sharedFoldersRenameItemNewName);
            newFolderName.setText(name);

            // Show Dialog
            AlertDialog.Builder folderNameDialog = new AlertDialog.Builder(_hostActivity);
            folderNameDialog.setTitle("Rename");
            folderNameDialog.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Do Rename
                    if (StringUtils.isEmpty(newFolderName.getText().toString())) {
                        dialog.dismiss();
                        AlertDialog.Builder emptyNameDialog = new AlertDialog.Builder(_hostActivity);
                        emptyNameDialog.setTitle("Missing name");
                        emptyNameDialog.setMessage(_hostActivity.getResources().getString(R.string.TARGET_FOLDER_NAME_EMPTY_ERROR_TEXT));
                        emptyNameDialog.setPositiveButton("OK", null);
                        emptyNameDialog.show();
                    } else if (StringUtils.containsAny(newFolderName.getText().toString().trim(), "/\\%&?\"\'<>|")) {
                        dialog.dismiss();
                        AlertDialog.Builder invalidNameDialog = new AlertDialog.Builder(_hostActivity);
                        invalidNameDialog.setTitle("Invalid name");
                        invalidNameDialog.setMessage(_hostActivity.getResources().getString(R.string.TARGET_FOLDER_NAME_CONTAINS_INVALID_CHARACTERS_ERROR_TEXT));
                        invalidNameDialog.setPositiveButton("OK", null);
                        invalidNameDialog.show();
                    } else {

                        InputMethodManager imm = (InputMethodManager) _hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(newFolderName.getWindowToken(), 0);
                        dialog.dismiss();
                        // Sends a DIR RENAME with the folder id as source and the typed name as
                        // target. On cloud, and in the non-cloud DIR rename, the action ends with
                        // cgo:back().
                        performFileSystemAction("RENAME", "DIR", id, newFolderName.getText().toString(), null);
                    }
                }
            });
            folderNameDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            folderNameDialog.setView(view);
            folderNameDialog.show();

        }
    }

    /**
     * Deletes the current folder.
     * @param folderDetails the folder details
     */
    private void deleteCurrentFolder(ContentValues folderDetails) {

        // Get the current folder ID
        final String folderToBeDeletedID = _shortcutDetails.getAsString("id");

        // FilenameUtils.getName keeps the part after the last / or \. For example,
        // "Shared\Docs\Old" gives "Old" for the message.
        String folderToBeDeletedName = FilenameUtils.getName(folderToBeDeletedID);
        String confirmMsg = String.format(_hostActivity.getResources().getString(R.string.LOCAL_FILES_DELETE_CURRENT_FOLDER_AND_CONTENTS), folderToBeDeletedName);
        RuntimeDialogs.OnDismissListener dismissListener = new RuntimeDialogs.OnDismissListener() {

            @Override
            public void onVersionDialogDismiss(boolean shouldGetLatestVersion) {
            }

            @Override
            public void onDialogCancelled() {
            }

            @Override
            public void onConfirmDialogDismiss(boolean confirm) {
                // Only a confirmed dialog proceeds. performFileSystemAction builds a folder-delete
                // action only when the session is operating on cloud.
                if (confirm) {
                    performFileSystemAction("DELETE", "DIR", folderToBeDeletedID, "stin marmaga!!!", null);
                }
            }

            @Override
            public void onAlertDialogDismiss(int callerId, boolean alertResult) {
            }
        };

        // The confirmation is asynchronous; the delete happens later in the listener, after this
        // method has returned.
        RuntimeDialogs.displayConfirmation(_hostActivity, _hostActivity.getResources().getString(R.string.PLEASE_CONFIRM), confirmMsg, dismissListener, true);
    }

    // ////////////////////////////////////////////////////////////////////////////

    /// File operation methods

    /**
     * Renames the file at the given position.
     * @param position the position
     */
    private void renameFile(int position) {
        if (!_pageIsDying) {

            try {
                ContentValues fileDetails = _sharedFoldersContentsListAdapter.getItem(position);
                renameFile(fileDetails);
            } catch (Exception ex) {
                Timber.d("renameFile failed:" + ex.getMessage());
            }
        }
    }

    /**
     * Renames the file.
     * @param fileDetails the file details
     */
    protected void renameFile(ContentValues fileDetails) {

        // Get the file current file details
        String name = "";
        // FileNameNoExtension seeds the text box. A missing field leaves it empty.
        if (itemHasValidContentOnField(fileDetails, "FileNameNoExtension")) {
            name = fileDetails.getAsString("FileNameNoExtension");
        }

        // Get also the file ID
        String id = fileDetails.getAsString("id");
        // get the file extension
        String extension = StringUtils.lowerCase(FilenameUtils.getExtension(id));
        // Any extension still present in the seed name is stripped again. For example, "Report.v2"
        // becomes "Report".
        String nameonly = FilenameUtils.removeExtension(name);
        LayoutInflater inflator = _hostActivity.getLayoutInflater();
        View view = inflator.inflate(R.layout.native_page_fileandfolders_rename, null);

        // UI customizations
        TextView infoText = (TextView) view.findViewById(R.id.sharedFoldersRenameMessage);
        infoText.setTextSize(StyleManager.getNormalFontSize());

        final EditText newFileName = (EditText) view.findViewById(R.id.sharedFoldersRenameItemNewName);
        // Clears the error shown by the rename button as soon as the user types at least one
        // character.
        newFileName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() > 0) {
                    if (newFileName.getError() != null) {
                        newFileName.setError(null);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        newFileName.setText(nameonly);
        final String filenameWithExtentionOrNot = name;

        // Show Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(_hostActivity).setTitle("Rename").setPositiveButton("Rename", null).setNegativeButton("Cancel", null).setView(view);
        final AlertDialog dialog = builder.create();

        // Display the custom alert dialog on interface
        dialog.show();

        // getButton returns the button only once the dialog has been shown, which is why this
        // follows dialog.show().
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Do the Rename
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A blank or all-space name sets an inline error and keeps the dialog open.
                if (newFileName.getText().toString().trim().equalsIgnoreCase("")) {
                    newFileName.setError(_hostActivity.getResources().getString(R.string.TARGET_FILE_NAME_EMPTY_ERROR_TEXT));
                } else if (!Validator.isValidFileName(newFileName.getText().toString())) {

                    // Names that fail Validator.isValidFileName also get an inline error and keep
                    // the dialog open.
                    newFileName.setError(_hostActivity.getResources().getString(R.string.TARGET_FILE_NAME_CONTAINS_INVALID_CHARACTERS_EMPTY_ERROR_TEXT));
                } else {
                    InputMethodManager imm = (InputMethodManager) _hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(newFileName.getWindowToken(), 0);
                    dialog.dismiss();
                    String newFileNameWithExt;
                    // The extension is re-appended only if the seed name had one. For example,
                    // seed "Report.pdf" and typed "Final" send "Final.pdf", while seed "Report"
                    // sends "Final" unchanged.
                    if (FilenameUtils.getExtension(filenameWithExtentionOrNot).length() == 0) {
                        newFileNameWithExt = newFileName.getText().toString();
                    } else {
                        newFileNameWithExt = newFileName.getText().toString() + "." + extension;
                    }
                    // Sends a FILE RENAME with the file id as source and the full new name as
                    // target.
                    performFileSystemAction("RENAME", "FILE", id, newFileNameWithExt, null);
                }
            }
        });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

    }

    /**
     * Attach the file to email
     * @param position the position.
     */
    private void attachFiletoEmail(int position) {
        // The item is read outside the try, so an out-of-range position is not caught here.
        ContentValues details = _sharedFoldersContentsListAdapter.getItem(position);
        try {
            String fileid = details.getAsString("id");
            String filename = details.getAsString("name");
            String filesize = details.getAsString("ShortSize");

            // The external-mail policy chooses between two openers. They differ only when there is
            // no local email: a warning toast, or an offer to download the file.
            if (EmailUrlPolicyHelper.get(VirtualMachine.getVMExecutionContext().getContext()).getBlockExternalMail()) {
                openComposeEmailPageOrWarningWithAttachment(fileid, filename, filesize);
            } else if (!EmailUrlPolicyHelper.get(VirtualMachine.getVMExecutionContext().getContext()).getBlockExternalMail()) {
                openComposeEmailPageWithAttachment(fileid, filename, filesize, position);
            }
        } catch (Exception ex) {
            Timber.d("attachFiletoEmail" + ex.getMessage());
        }
    }

    /**
     * Opens the email compose page by passing the file information
     * @param fileid
     * @param filename
     * @param filesize
     * @param position, the position of the selected file.
     */
    private void openComposeEmailPageWithAttachment(final String fileid, String filename, String filesize, int position) {
        // With local email, a new compose page is created, given the attachment's name, size and
        // id, and displayed.
        try {
            if (GlobalApplicationContext.hasLocalEmail()) {

                EmailComposePage emailCompose = new EmailComposePage("emailcompose", true, EmailComposePage.ComposeMode.New);
                emailCompose.createView(_hostActivity, null, _vm);
                emailCompose.setAttachmentInfo(filename, filesize, fileid);
                _vm.displayPage(emailCompose);

            } else {
                // Without local email, the user is asked whether to download the file at that
                // position instead.
                showDownloadFileDialog(position);
            }
        } catch (Exception ex) {
            ex.getStackTrace();
        }

    }

    /**
     * Opens the email compose page or displays the warning message for blocking the email page
     * @param fileid
     * @param filename
     * @param filesize
     */
    private void openComposeEmailPageOrWarningWithAttachment(final String fileid, String filename, String filesize) {
        try {
            // With local email, this opens the same compose page as the other opener.
            if (GlobalApplicationContext.hasLocalEmail()) {
                EmailComposePage emailCompose = new EmailComposePage("emailcompose", true, EmailComposePage.ComposeMode.New);
                emailCompose.createView(_hostActivity, null, _vm);
                emailCompose.setAttachmentInfo(filename, filesize, fileid);
                _vm.displayPage(emailCompose);

            } else {
                // Without local email, the blocked-mail case only shows a toast.
                Toast.makeText(_hostActivity, _hostActivity.getString(R.string.NO_EMAIL_PERMISSION), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ex.getStackTrace();
        }
    }

    /**
     * Perform a file system action (rename, delete, move, copy, create) using the action manager.
     * @param actionType the action type
     * @param objectToActOn the object to act on
     * @param targetId the source item ID
     * @param name the target path or name
     * @param customPrefix the custom prefix
     */
    protected void performFileSystemAction(String actionType, String objectToActOn, String targetId, String name, String customPrefix) {

        // Builds a `cgo:` script for one action and object. The ${…} placeholders are stored in a
        // ReplaceableItemsCollection, which the VM substitutes during execution. A combination
        // with no matching branch leaves the action null, and nothing runs.
        try {
            if (!_pageIsDying) {

                // On cloud, move and delete also remove the matching rows from the local tables.
                // The list then stops showing them before the server change syncs back.
                if (SessionData.getInstance().isOperatingOnCloud()) {
                    ReplaceableItemsCollection subscriptionOpReplaceableItems = new ReplaceableItemsCollection();
                    // Placeholder values. FILEID is the source id, TARGETPATH the new name or
                    // destination, and ACTIONTYPE and ACTIONOBJECT are also echoed into the log
                    // text.
                    subscriptionOpReplaceableItems.getStorageForOthers().put("${FILEID}", targetId);
                    subscriptionOpReplaceableItems.getStorageForOthers().put("${TARGETPATH}", name);
                    subscriptionOpReplaceableItems.getStorageForOthers().put("${ACTIONTYPE}", actionType);
                    subscriptionOpReplaceableItems.getStorageForOthers().put("${ACTIONOBJECT}", objectToActOn);

                    // Action code
                    String subscriptionAction = null;

                    // FILE RENAME, DELETE and MOVE share the file endpoint. Only DELETE and MOVE
                    // get a local delete in front.
                    if (StringUtils.equalsIgnoreCase(objectToActOn, "FILE")) {
                        if (StringUtils.equalsIgnoreCase(actionType, "RENAME") || (StringUtils.equalsIgnoreCase(actionType, "DELETE") || StringUtils.equalsIgnoreCase(actionType, "MOVE"))) {

                            String deleteAction = "";

                            // A rename keeps the local row, so no local delete is prepended.
                            if (StringUtils.equalsIgnoreCase(actionType, "RENAME")) {
                                // No local sync for rename
                                deleteAction = "";
                            } else {
                                // The file table is called D0_2547_DB10
                                deleteAction = "cgo:delete(True,db:DBCgo/D0_2547_DB10,\'[id]=_iris_apos;${FILEID}_iris_apos;\');";
                            }

                            // The local delete comes first in the script, so the row disappears
                            // locally before the server request is sent.
                            subscriptionAction = deleteAction + "cgo:sendData(\'${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB26_18&source=${FILEID}&destination=${TARGETPATH}&actionType=${ACTIONTYPE}&cgo.log=${ACTIONTYPE} of ${ACTIONOBJECT} ${FILEID} to ${TARGETPATH}.\',0,0,\'${ACTIONTYPE} of ${ACTIONOBJECT} ${FILEID} to ${TARGETPATH}\')";

                        } else if (StringUtils.equalsIgnoreCase(actionType, "COPY")) {
                            // Copying leaves the source row in place, so only the server call is
                            // built.
                            subscriptionAction = "cgo:sendData(\'${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB26_18&source=${FILEID}&destination=${TARGETPATH}&actionType=${ACTIONTYPE}&cgo.log=${ACTIONTYPE} of ${ACTIONOBJECT} ${FILEID} to ${TARGETPATH}.\',0,0,\'${ACTIONTYPE} of ${ACTIONOBJECT} ${FILEID} to ${TARGETPATH}\')";
                        }
                    } else if (StringUtils.equalsIgnoreCase(objectToActOn, "DIR")) {
                        if (StringUtils.equalsIgnoreCase(actionType, "RENAME") || (StringUtils.equalsIgnoreCase(actionType, "DELETE") || StringUtils.equalsIgnoreCase(actionType, "MOVE"))) {

                            String deleteAction = "";
                            if (StringUtils.equalsIgnoreCase(actionType, "RENAME")) {
                                // No local sync for rename
                                deleteAction = "";
                            } else if (StringUtils.equalsIgnoreCase(actionType, "DELETE") || StringUtils.equalsIgnoreCase(actionType, "MOVE")) {

                                // The folder table is called D0_2547_DB9
                                // Always use trailing backslash for synchro. Ok since the folder ID here is actually it
                                // full path
                                String folderPrefix = targetId + "\\";
                                subscriptionOpReplaceableItems.getStorageForOthers().put("${FOLDERPREFIX}", folderPrefix);
                                // Removes the folder's own row plus every folder and file row
                                // whose id starts with the prefix, i.e. the whole subtree in both
                                // local tables.
                                deleteAction = "cgo:delete(True,db:DBCgo/D0_2547_DB9,\'([id]=_iris_apos;${FILEID}_iris_apos; or [id] like _iris_apos;${FOLDERPREFIX}%_iris_apos;)\');" + "cgo:delete(True,db:DBCgo/D0_2547_DB10,\'[id] like _iris_apos;${FOLDERPREFIX}%_iris_apos;\');";
                            }

                            // Folder rename, delete and move end with cgo:back(), so the VM leaves
                            // the current page after the request is sent.
                            subscriptionAction = deleteAction + "cgo:sendData(\'${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB25_17&source=${FILEID}&destination=${TARGETPATH}&actionType=${ACTIONTYPE}&cgo.log=${ACTIONTYPE} of ${ACTIONOBJECT} ${FILEID} to ${TARGETPATH}.\',0,0,\'${ACTIONTYPE} of ${ACTIONOBJECT} ${FILEID} to ${TARGETPATH}\');cgo:back()";

                        } else if (StringUtils.equalsIgnoreCase(actionType, "COPY") || StringUtils.equalsIgnoreCase(actionType, "CREATE")) {
                            // Folder copy and create send only the server call and stay on the
                            // current page.
                            subscriptionAction = "cgo:sendData(\'${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB25_17&source=${FILEID}&destination=${TARGETPATH}&actionType=${ACTIONTYPE}&cgo.log=${ACTIONTYPE} of ${ACTIONOBJECT} ${FILEID} to ${TARGETPATH}.\',0,0,\'${ACTIONTYPE} of ${ACTIONOBJECT} ${FILEID} to ${TARGETPATH}\')";
                        }

                    }

                    // Resolve the action and perform it
                    if (subscriptionAction != null) {
                        // Resolves the ${CONFIG:…} variables from the global pool here. ${FILEID}
                        // and the other placeholders are left for executeAction and the
                        // collection.
                        subscriptionAction = VariableResolver.getInstance().resolveVariables(subscriptionAction, VariablesPool.getInstance());
                        // The empty first argument is passed unchanged to executeAction, together
                        // with the resolved script and its replacement values.
                        _vm.executeAction("", subscriptionAction, subscriptionOpReplaceableItems);
                    }
                } else {
                    // Not operating on cloud

                    ReplaceableItemsCollection subscriptionOpReplaceableItems = new ReplaceableItemsCollection();
                    subscriptionOpReplaceableItems.getStorageForOthers().put("${FILEID}", targetId);
                    subscriptionOpReplaceableItems.getStorageForOthers().put("${TARGETPATH}", name);
                    subscriptionOpReplaceableItems.getStorageForOthers().put("${ACTIONTYPE}", actionType);
                    subscriptionOpReplaceableItems.getStorageForOthers().put("${ACTIONOBJECT}", objectToActOn);

                    // Action code
                    String subscriptionAction = null;

                    // Off cloud, FILE builds a script only for RENAME and COPY, and DIR only for
                    // RENAME and COPY. DELETE, MOVE and CREATE leave the action null.
                    if (StringUtils.equalsIgnoreCase(objectToActOn, "FILE")) {
                        if (StringUtils.equalsIgnoreCase(actionType, "RENAME") || StringUtils.equalsIgnoreCase(actionType, "COPY")) {

                            subscriptionAction = "cgo:sendData(\'${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB26_18&source=${FILEID}&destination=${TARGETPATH}&actionType=${ACTIONTYPE}&cgo.log=${ACTIONTYPE} of ${ACTIONOBJECT} ${FILEID} to ${TARGETPATH}.\',0,0,\'${ACTIONTYPE} of ${ACTIONOBJECT} ${FILEID} to ${TARGETPATH}\')";

                        }
                    } else if (StringUtils.equalsIgnoreCase(objectToActOn, "DIR")) {

                        if (StringUtils.equalsIgnoreCase(actionType, "RENAME")) {
                            // A folder rename off cloud also ends with cgo:back(), matching the
                            // cloud variant.
                            subscriptionAction = "cgo:sendData(\'${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB25_17&source=${FILEID}&destination=${TARGETPATH}&actionType=${ACTIONTYPE}&cgo.log=${ACTIONTYPE} of ${ACTIONOBJECT} ${FILEID} to ${TARGETPATH}.\',0,0,\'${ACTIONTYPE} of ${ACTIONOBJECT} ${FILEID} to ${TARGETPATH}\');cgo:back()";
                        } else if (StringUtils.equalsIgnoreCase(actionType, "COPY")) {
                            subscriptionAction = "cgo:sendData(\'${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB25_17&source=${FILEID}&destination=${TARGETPATH}&actionType=${ACTIONTYPE}&cgo.log=${ACTIONTYPE} of ${ACTIONOBJECT} ${FILEID} to ${TARGETPATH}.\',0,0,\'${ACTIONTYPE} of ${ACTIONOBJECT} ${FILEID} to ${TARGETPATH}\')";
                        }

                    }

                    // Resolve the action and perform it
                    if (subscriptionAction != null) {
                        // The same resolve-then-execute step as the cloud branch, with no local
                        // table deletes.
                        subscriptionAction = VariableResolver.getInstance().resolveVariables(subscriptionAction, VariablesPool.getInstance());
                        _vm.executeAction("", subscriptionAction, subscriptionOpReplaceableItems);
                    }

                }
            }
        } catch (Exception ex) {

            // Any exception while building or executing the action is logged and dropped.
            Timber.d("pasteFile" + ex.getMessage());
        }
    }

    /**
     * Called from _copyPasteHandler with the chosen target. It does nothing unless a folder id is
     * pending and the target is non-null.
     */
    protected void pasteFolder(String targetFolderId, String boxname) {
        if (_folderIdForCopy != null && targetFolderId != null) {
            // A target whose id equals the source folder id, or begins with it followed by a path
            // separator, ignoring case, is the source itself or lies inside it, so the paste is
            // refused. For example, source "Docs\Sub" refuses target "docs\sub" and
            // "Docs\Sub\Deep". Nothing is sent and _folderIdForCopy stays set.
            if (StringUtils.equalsIgnoreCase(targetFolderId, _folderIdForCopy) || StringUtils.startsWithIgnoreCase(targetFolderId, _folderIdForCopy + "\\") || StringUtils.startsWithIgnoreCase(targetFolderId, _folderIdForCopy + "/")) {

                // Check if source folder is inside the target folder or if the source folder is an ancestor of the
                // target folder
                boolean doingSelfPaste = false;

                // The prefix test above has already matched, so equal lengths mean the target is
                // the source folder itself, and a longer target lies inside it. This picks the
                // "into self" or "into subfolder" wording.
                if (targetFolderId.length() == _folderIdForCopy.length()) {
                    doingSelfPaste = true;
                }

                // Throw an error
                String errorMessage = "";

                // Four messages cover move or copy, each into self or into a subfolder.
                if (_moveInsteadOfCopy) {
                    if (doingSelfPaste) {
                        errorMessage = _hostActivity.getResources().getString(R.string.FILEANDFOLDERS_CANNOT_MOVE_INTO_SELF);
                    } else {
                        errorMessage = _hostActivity.getResources().getString(R.string.FILEANDFOLDERS_CANNOT_MOVE_INTO_SUBFOLDER);
                    }
                } else {

                    if (doingSelfPaste) {
                        errorMessage = _hostActivity.getResources().getString(R.string.FILEANDFOLDERS_CANNOT_COPY_INTO_SELF);
                    } else {
                        errorMessage = _hostActivity.getResources().getString(R.string.FILEANDFOLDERS_CANNOT_COPY_INTO_SUBFOLDER);
                    }
                }

                RuntimeDialogs.displayError(_hostActivity, _hostActivity.getResources().getString(R.string.ERROR), errorMessage, false, 0, null);

            } else {

                // The dialog keeps its own copy of the source id, so the pending id is cleared at
                // once. Cancelling the dialog therefore also drops the pending paste.
                showPasteConfirmationDialog(_folderIdForCopy, boxname, targetFolderId, _moveInsteadOfCopy ? true : false, true);
                _folderIdForCopy = null;

            }
        }
    }

    /**
     * Copy folder at the given position.
     * @param position the position
     */
    private void copyFolder(int position) {
        // Wraps the adapter lookup and copyFolder(ContentValues) in a guard and logs failures.
        try {
            if (!_pageIsDying) {
                ContentValues folderDetails = _sharedFoldersContentsListAdapter.getItem(position);

                copyFolder(folderDetails);
            }
        } catch (Exception ex) {
            Timber.d("copyFolder  failed:" + ex.getMessage());
        }

    }

    /**
     * Create new folder on Cloud or sharepoint.
     * @param folderDetails
     */

    private void createNewFolder(ContentValues folderDetails) {
        // On a top-level page the parent is the shortcut's subscription path; deeper pages use the
        // folder's "id".
        String parentfolderID = null;

        if (_isTopLevelFolder) {
            parentfolderID = folderDetails.getAsString("subscriptionpath");

        } else {
            parentfolderID = folderDetails.getAsString("id");
        }
        final String id = parentfolderID;

        LayoutInflater inflator = _hostActivity.getLayoutInflater();
        View view = inflator.inflate(R.layout.native_page_fileandfolders_rename, null);

        // Configure the dialog controls

        TextView infoText = (TextView) view.findViewById(R.id.sharedFoldersRenameMessage);
        infoText.setTextSize(StyleManager.getNormalFontSize());

        final EditText newFolderName = (EditText) view.findViewById(R.id.sharedFoldersRenameItemNewName);

        // Show Dialog
        AlertDialog.Builder folderNameDialog = new AlertDialog.Builder(_hostActivity);
        folderNameDialog.setTitle("Add folder");
        folderNameDialog.setPositiveButton("Create", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Create
                if (newFolderName.getText().toString().trim().equalsIgnoreCase("")) {
                    dialog.dismiss();
                    AlertDialog.Builder emptyNameDialog = new AlertDialog.Builder(_hostActivity);
                    emptyNameDialog.setTitle("Missing name");
                    emptyNameDialog.setMessage(_hostActivity.getResources().getString(R.string.TARGET_FOLDER_NAME_EMPTY_ERROR_TEXT));
                    emptyNameDialog.setPositiveButton("OK", null);
                    emptyNameDialog.show();
                } else if (StringUtils.containsAny(newFolderName.getText().toString().trim(), "/\\%&?\"\'<>|")) {
                    dialog.dismiss();
                    AlertDialog.Builder invalidNameDialog = new AlertDialog.Builder(_hostActivity);
                    invalidNameDialog.setTitle("Invalid name");
                    invalidNameDialog.setMessage(_hostActivity.getResources().getString(R.string.TARGET_FOLDER_NAME_CONTAINS_INVALID_CHARACTERS_ERROR_TEXT));
                    invalidNameDialog.setPositiveButton("OK", null);
                    invalidNameDialog.show();
                } else {
                    InputMethodManager imm = (InputMethodManager) _hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(newFolderName.getWindowToken(), 0);
                    dialog.dismiss();
                    // Sends a DIR CREATE with the parent as FILEID and the new name as TARGETPATH.
                    // Only the cloud branch of performFileSystemAction builds a script for CREATE.
                    performFileSystemAction("CREATE", "DIR", id, newFolderName.getText().toString(), null);
                }
            }

        });
        folderNameDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        folderNameDialog.setView(view);
        folderNameDialog.show();

    }

    /**
     * Copy folder.
     * @param folderDetails the folder details
     */
    private void copyFolder(ContentValues folderDetails) {
        // Resets both pending values first. If the item has no usable "id", _folderIdForCopy stays
        // null and the returned target is then ignored.
        try {
            if (!_pageIsDying) {
                // Ok, get the folder ID
                _folderIdForCopy = null;
                _moveInsteadOfCopy = false;

                if (itemHasValidContentOnField(folderDetails, "id")) {
                    _folderIdForCopy = folderDetails.getAsString("id");
                }

                // Open a folder selection page with folder copy mode
                SharedFoldersMainPage foldersPage = new SharedFoldersMainPage("sharedfolderspageforcopy", SharedFoldersMainPage.SelectionMode.CopyPaste, _copyPasteHandler);
                foldersPage.setOnFolderSelectionReturnPage(this.getId());

                foldersPage.createView(_hostActivity, null, _vm);
                _vm.displayPage(foldersPage);
            }
        } catch (Exception ex) {
            Timber.d("copy folder" + ex.getMessage());
        }
    }

    /**
     * Move folder.
     * @param folderDetails the folder details
     */
    private void moveFolder(ContentValues folderDetails) {
        try {
            if (!_pageIsDying) {

                // Ok, get the folder ID
                _folderIdForCopy = null;
                // The move flag makes pasteFolder and the confirmation dialog use move wording and
                // send a DIR MOVE.
                _moveInsteadOfCopy = true;

                if (itemHasValidContentOnField(folderDetails, "id")) {
                    _folderIdForCopy = folderDetails.getAsString("id");
                }

                // Open a folder selection page with folder move mode
                SharedFoldersMainPage foldersPage = new SharedFoldersMainPage("sharedfolderspageforcopy", SharedFoldersMainPage.SelectionMode.Move, _copyPasteHandler);
                foldersPage.setOnFolderSelectionReturnPage(this.getId());

                foldersPage.createView(_hostActivity, null, _vm);
                _vm.displayPage(foldersPage);
            }
        } catch (Exception ex) {
            Timber.d("copy folder" + ex.getMessage());
        }
    }

    /**
     * Perform paste using the action manager.
     * @param targetFolderId the target folder ID (path)
     * @param boxname , name of the Box folder either (box folder or subfolder)
     */
    private void pasteFile(String targetFolderId, String boxname) {
        // Moving a file into the folder it already sits in is refused. The parent comes from
        // getPathNoEndSeparator, so "Team\Docs\a.txt" compared with the target "team\docs" is
        // refused. Copying into the same folder is allowed.
        if (_fileIdForCopy != null && targetFolderId != null) {
            if (_moveInsteadOfCopy && StringUtils.equalsIgnoreCase(targetFolderId, FilenameUtils.getPathNoEndSeparator(_fileIdForCopy))) {

                // The source file is already in the target folder
                String errorMessage = _hostActivity.getResources().getString(R.string.FILEANDFOLDERS_CANNOT_MOVE_FILE_INTO_SELF);

                RuntimeDialogs.displayError(_hostActivity, _hostActivity.getResources().getString(R.string.ERROR), errorMessage, false, 0, null);

            } else {

                // The pending id is cleared and the list refreshed as soon as the dialog is shown,
                // before the user confirms. The actual change appears on a later refresh or live
                // update.
                showPasteConfirmationDialog(_fileIdForCopy, boxname, targetFolderId, _moveInsteadOfCopy, false);
                _fileIdForCopy = null;
                refresh();
            }
        }
    }

    /**
     * Copy file.
     * @param position the position
     */
    protected void copyFile(int position) {
        // Protected so subclasses can start a copy. It resets the pending file id and clears the
        // move flag before reading the item.
        try {
            if (!_pageIsDying) {
                ContentValues fileDetails = _sharedFoldersContentsListAdapter.getItem(position);
                _fileIdForCopy = null;
                _moveInsteadOfCopy = false;

                if (itemHasValidContentOnField(fileDetails, "id")) {
                    _fileIdForCopy = fileDetails.getAsString("id");
                }

                // Open a folder selection page with folder copy mode
                SharedFoldersMainPage foldersPage = new SharedFoldersMainPage("sharedfolderspageforcopy", SharedFoldersMainPage.SelectionMode.CopyPaste, _copyPasteHandler);
                foldersPage.setOnFolderSelectionReturnPage(this.getId());

                foldersPage.createView(_hostActivity, null, _vm);
                _vm.displayPage(foldersPage);
            }
        } catch (Exception ex) {
            Timber.d("copy file" + ex.getMessage());
        }
    }

    /**
     * Move file.
     * @param position the position
     */
    protected void moveFile(int position) {
        try {
            if (!_pageIsDying) {

                ContentValues fileDetails = _sharedFoldersContentsListAdapter.getItem(position);
                _fileIdForCopy = null;
                // Same as copyFile, but with the move flag set and the picker opened in Move mode.
                _moveInsteadOfCopy = true;

                if (itemHasValidContentOnField(fileDetails, "id")) {
                    _fileIdForCopy = fileDetails.getAsString("id");
                }

                // Open a folder selection page with folder move mode
                SharedFoldersMainPage foldersPage = new SharedFoldersMainPage("sharedfolderspageforcopy", SharedFoldersMainPage.SelectionMode.Move, _copyPasteHandler);
                foldersPage.setOnFolderSelectionReturnPage(this.getId());

                foldersPage.createView(_hostActivity, null, _vm);
                _vm.displayPage(foldersPage);
            }
        } catch (Exception ex) {
            Timber.d("copy file" + ex.getMessage());
        }
    }

    /**
     * Delete file using the action manager.
     * @param position the position
     */
    protected void deleteFile(int position) {

        // Get the file ID
        final String fileID = _sharedFoldersContentsListAdapter.getItem(position).getAsString("id");

        // The dialog shows only the file name part of the id. For example, "Docs\a.txt" shows
        // "a.txt".
        String filename = FilenameUtils.getName(fileID);
        String confirmMsg = String.format(_hostActivity.getResources().getString(R.string.LOCAL_FILES_DELETE_FILE), filename);

        RuntimeDialogs.OnDismissListener dismissListener = new RuntimeDialogs.OnDismissListener() {

            @Override
            public void onVersionDialogDismiss(boolean shouldGetLatestVersion) {
            }

            @Override
            public void onDialogCancelled() {
            }

            @Override
            public void onConfirmDialogDismiss(boolean confirm) {
                // The FILE DELETE runs only on confirmation. The second argument is not a
                // destination for a delete.
                if (confirm) {
                    // Call the file system delete function
                    performFileSystemAction("DELETE", "FILE", fileID, "stin marmaga!!!", null);
                }
            }

            @Override
            public void onAlertDialogDismiss(int callerId, boolean shouldReturnToLauncherPage) {
            }
        };

        RuntimeDialogs.displayConfirmation(_hostActivity, _hostActivity.getResources().getString(R.string.PLEASE_CONFIRM), confirmMsg, dismissListener, true);

    }

    /**
     * Download file.
     * @param position the position
     */
    private void downloadFile(int position) {

        // Downloads the file with the openFile variant ending in 0. If a cached copy exists, it is
        // deleted first so the fresh download replaces it.
        try {

            ContentValues fileDetails = _sharedFoldersContentsListAdapter.getItem(position);

            // A missing id leaves FILEID empty; the request is still built and executed.
            String fileID = "";
            if (itemHasValidContentOnField(fileDetails, "id")) {
                fileID = fileDetails.getAsString("id");
            }

            ReplaceableItemsCollection downloadFileReplaceableItems = new ReplaceableItemsCollection();
            downloadFileReplaceableItems.getStorageForOthers().put("${FILEID}", fileID);

            String downloadFileAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_2547_DB8_9&n=name&b=binary&fileid=${FILEID},0)";
            // NOTE:the extra datafor the file being download in order locate in the datastore if localy downloaded
            String extraData;
            String finalActionStringForfileCheck;

            // Resolves only the ${CONFIG:…} parts; ${FILEID} is substituted by the VM during
            // execution.
            downloadFileAction = VariableResolver.getInstance().resolveVariables(downloadFileAction, VariablesPool.getInstance());
            // The cache key must be built the same way the cache stored it. With URL encoding
            // enabled, FILEID goes through the interpreter's map replacement; otherwise it is
            // substituted as plain text.
            if (CompilationConfiguration.shouldURLEncodeDataOnRemoteFileRequestMethods()) {
                extraData = VariableResolver.getInstance().resolveVariables("${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_2547_DB8_9&n=name&b=binary&fileid=${FILEID}", VariablesPool.getInstance());
                finalActionStringForfileCheck = ActionInterpreter.replaceValuesFromMap(extraData, downloadFileReplaceableItems, false, true, null);
            } else {
                extraData = VariableResolver.getInstance().resolveVariables("${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_2547_DB8_9&n=name&b=binary&fileid=${FILEID}", VariablesPool.getInstance());
                finalActionStringForfileCheck = StringUtils.replace(extraData, "${FILEID}", fileDetails.getAsString("id"));
            }

            // localCopyExists looks the built URL up in the local file cache.
            if (LocalFileCache.getInstance().localCopyExists(finalActionStringForfileCheck)) {

                // Delete the local copy first, then download it again
                EditRemoteFileHelper.setEnableOverrideFile(getHostActivity(), true);
                // Enables overwrite, then deletes the Downloads copy named after the item. For
                // example, the path ends in "/Downloads/report.pdf" when name is "report.pdf".
                LocalFileCache.getInstance().deleteFile(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads) + "/" + fileDetails.getAsString("name"));

            }
            // Do Download
            _vm.executeAction("", downloadFileAction, downloadFileReplaceableItems);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Downloads the remote file for editing.
     * @param fileDetails the clicked item
     */
    private void editRemoteFile(ContentValues fileDetails) {

        // Downloads a file for remote editing through the openFile variant ending in 5. The
        // request also carries the file's parent, so both FILEID and PARENT are placeholders.
        try {

            ReplaceableItemsCollection editRemoteFileReplaceableItems = new ReplaceableItemsCollection();
            editRemoteFileReplaceableItems.getStorageForOthers().put("${FILEID}", fileDetails.getAsString("id"));
            editRemoteFileReplaceableItems.getStorageForOthers().put("${PARENT}", fileDetails.getAsString("parent"));

            String editRemotefileAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_2547_DB8_9&n=name&b=binary&fileid=${FILEID}&parent=${PARENT},5)";
            // NOTE:the extra datafor the file being download in order locate in the datastore if localy downloaded
            String extraData;
            String finalActionStringForfileCheck;

            editRemotefileAction = VariableResolver.getInstance().resolveVariables(editRemotefileAction, VariablesPool.getInstance());
            if (CompilationConfiguration.shouldURLEncodeDataOnRemoteFileRequestMethods()) {
                extraData = VariableResolver.getInstance().resolveVariables("${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_2547_DB8_9&n=name&b=binary&fileid=${FILEID}&parent=${PARENT}", VariablesPool.getInstance());
                finalActionStringForfileCheck = ActionInterpreter.replaceValuesFromMap(extraData, editRemoteFileReplaceableItems, false, true, null);
            } else {
                extraData = VariableResolver.getInstance().resolveVariables("${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_2547_DB8_9&n=name&b=binary&fileid=${FILEID}&parent=${PARENT}", VariablesPool.getInstance());
                // Without URL encoding, both placeholders are replaced as plain text. The cache
                // key then contains the raw id and parent.
                finalActionStringForfileCheck = StringUtils.replace(StringUtils.replace(extraData, "${FILEID}", fileDetails.getAsString("id")), "${PARENT}", fileDetails.getAsString("parent"));
            }

            if (LocalFileCache.getInstance().localCopyExists(finalActionStringForfileCheck)) {
                // Delete the local copy first, then download it again
                EditRemoteFileHelper.setEnableOverrideFile(getHostActivity(), true);
                // Like downloadFile, an existing cached copy is removed before the new download.
                LocalFileCache.getInstance().deleteFile(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads) + "/" + fileDetails.getAsString("name"));

            }
            // Do Download
            _vm.executeAction("", editRemotefileAction, editRemoteFileReplaceableItems);

        } catch (Exception ex) {
            Timber.e(ex.getMessage());
        }

    }

    /**
     * Builds the confirmation text from one of four strings, by folder or file and move or copy.
     * The target label is boxname when non-empty, otherwise the destination. File.getName keeps
     * the part after the last name separator.
     */
    private void showPasteConfirmationDialog(String currentFileOrFolder, final String boxname, final String destinationFileOrFolder, final Boolean moveFileorFolder, final boolean isfolder) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(_hostActivity);
        String message;
        alertDialog.setTitle(_hostActivity.getString(R.string.PLEASE_CONFIRM));

        if (isfolder) {
            if (moveFileorFolder) {
                // A non-empty boxname replaces the destination path as the label, since "BOX"
                // destinations carry a display name.
                if (!(boxname == null || boxname.isEmpty())) {
                    File foldername = new File(boxname);
                    message = String.format(_hostActivity.getString(R.string.MOVE_FOLDER_CONFIRMATION) + " \'%s\'?", foldername.getName());
                } else {
                    File foldername = new File(destinationFileOrFolder);
                    message = String.format(_hostActivity.getString(R.string.MOVE_FOLDER_CONFIRMATION) + " \'%s\'?", foldername.getName());
                }
            } else {
                if (!(boxname == null || boxname.isEmpty())) {
                    File foldername = new File(boxname);
                    message = String.format(_hostActivity.getString(R.string.PASTE_FOLDER_CONFIRMATION) + " \'%s\'?", foldername.getName());
                } else {
                    File foldername = new File(destinationFileOrFolder);
                    message = String.format(_hostActivity.getString(R.string.PASTE_FOLDER_CONFIRMATION) + " \'%s\'?", foldername.getName());
                }
            }
            alertDialog.setMessage(message);
        } else {
            if (moveFileorFolder) {
                if (!(boxname == null || boxname.isEmpty())) {
                    File foldername = new File(boxname);
                    message = String.format(_hostActivity.getString(R.string.MOVE_FILE_CONFIRMATION) + " \'%s\'?", foldername.getName());
                } else {
                    message = String.format(_hostActivity.getString(R.string.MOVE_FILE_CONFIRMATION) + " \'%s\'?", new File(destinationFileOrFolder).getName());
                }
            } else {
                if (!(boxname == null || boxname.isEmpty())) {
                    File foldername = new File(boxname);
                    message = String.format(_hostActivity.getString(R.string.PASTE_FILE_CONFIRMATION) + " \'%s\'?", foldername.getName());
                } else {
                    message = String.format(_hostActivity.getString(R.string.PASTE_FILE_CONFIRMATION) + " \'%s\'?", new File(destinationFileOrFolder).getName());
                }
            }
            alertDialog.setMessage(message);
        }

        alertDialog.setIcon(android.R.drawable.ic_menu_help);

        // Only OK performs the change, passing the source id and destination captured when the
        // dialog was built.
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // isfolder picks DIR or FILE, and moveFileorFolder picks MOVE or COPY.
                if (isfolder) {
                    if (moveFileorFolder) {
                        // calling move function from this page
                        performFileSystemAction("MOVE", "DIR", currentFileOrFolder, destinationFileOrFolder, null);
                    } else {
                        performFileSystemAction("COPY", "DIR", currentFileOrFolder, destinationFileOrFolder, null);
                    }
                } else {
                    if (moveFileorFolder) {
                        // calling move function from this page
                        performFileSystemAction("MOVE", "FILE", currentFileOrFolder, destinationFileOrFolder, null);
                    } else {
                        performFileSystemAction("COPY", "FILE", currentFileOrFolder, destinationFileOrFolder, null);
                    }
                }

                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Download file and edit
     * @param fileDetails the clicked item
     */
    private void downloadAndEditFile(ContentValues fileDetails) {

        // The same flow as downloadFile, but using the openFile variant ending in 4 for download
        // and edit.
        try {

            ReplaceableItemsCollection downloadAndEditEReplaceableItems = new ReplaceableItemsCollection();
            downloadAndEditEReplaceableItems.getStorageForOthers().put("${FILEID}", fileDetails.getAsString("id"));
            String downloadAndEditFileAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_2547_DB8_9&n=name&b=binary&fileid=${FILEID},4)";
            // extra data we need to pass to check file is exist in local datastore or not
            String extraData;
            String finalActionStringForfileCheck;
            downloadAndEditFileAction = VariableResolver.getInstance().resolveVariables(downloadAndEditFileAction, VariablesPool.getInstance());
            if (CompilationConfiguration.shouldURLEncodeDataOnRemoteFileRequestMethods()) {
                extraData = VariableResolver.getInstance().resolveVariables("${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_2547_DB8_9&n=name&b=binary&fileid=${FILEID}", VariablesPool.getInstance());
                finalActionStringForfileCheck = ActionInterpreter.replaceValuesFromMap(extraData, downloadAndEditEReplaceableItems, false, true, null);
            } else {
                extraData = VariableResolver.getInstance().resolveVariables("${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_2547_DB8_9&n=name&b=binary&fileid=${FILEID}", VariablesPool.getInstance());
                finalActionStringForfileCheck = StringUtils.replace(extraData, "${FILEID}", fileDetails.getAsString("id"));
            }

            // An existing cached copy is deleted first, with overwrite enabled, so editing starts
            // from a fresh download.
            if (LocalFileCache.getInstance().localCopyExists(finalActionStringForfileCheck)) {

                // Delete the local copy first, then download it again
                EditRemoteFileHelper.setEnableOverrideFile(getHostActivity(), true);
                LocalFileCache.getInstance().deleteFile(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads) + "/" + fileDetails.getAsString("name"));
            }

            _vm.executeAction("", downloadAndEditFileAction, downloadAndEditEReplaceableItems);

        } catch (Exception ex) {}

    }

    /**
     * download and unzip the folder
     * @param fileDetails the item the user clicked
     */
    private void downloadAndUnzipFolder(ContentValues fileDetails) {
        // Downloads a ZIP through the openFile variant ending in 3. The cache lookup runs, but the
        // same action executes whether or not a local copy exists.
        try {

            ReplaceableItemsCollection downloadandunzipReplaceableItems = new ReplaceableItemsCollection();
            downloadandunzipReplaceableItems.getStorageForOthers().put("${FILEID}", fileDetails.getAsString("id"));
            String downloadandunzipFileAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_2547_DB8_9&n=name&b=binary&fileid=${FILEID},3)";
            //extra data used to check whether the file is present in the local data store
            String extraData;
            String finalActionStringForfileCheck;
            downloadandunzipFileAction = VariableResolver.getInstance().resolveVariables(downloadandunzipFileAction, VariablesPool.getInstance());
            if (CompilationConfiguration.shouldURLEncodeDataOnRemoteFileRequestMethods()) {
                extraData = VariableResolver.getInstance().resolveVariables("${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_2547_DB8_9&n=name&b=binary&fileid=${FILEID}", VariablesPool.getInstance());
                finalActionStringForfileCheck = ActionInterpreter.replaceValuesFromMap(extraData, downloadandunzipReplaceableItems, false, true, null);
            } else {
                extraData = VariableResolver.getInstance().resolveVariables("${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_2547_DB8_9&n=name&b=binary&fileid=${FILEID}", VariablesPool.getInstance());
                finalActionStringForfileCheck = StringUtils.replace(extraData, "${FILEID}", fileDetails.getAsString("id"));
            }
            if (LocalFileCache.getInstance().localCopyExists(finalActionStringForfileCheck)) {
                _vm.executeAction("", downloadandunzipFileAction, downloadandunzipReplaceableItems);
            } else {
                _vm.executeAction("", downloadandunzipFileAction, downloadandunzipReplaceableItems);
            }
        } catch (Exception ex) {
            Timber.e(ex.getMessage());
        }

    }

    /**
     * Preview specified file.
     * @param position the position
     */

    private void previewFile(int position) {
        // Hands the application context and the file id to PreviewFileTask, which does the preview
        // work.
        String fileID = _sharedFoldersContentsListAdapter.getItem(position).getAsString("id");

        PreviewFileTask previewTask = new PreviewFileTask();
        previewTask.execute(GlobalApplicationContext.getGlobalApplicationContext(), fileID);

    }

    /**
     * Shows the specified file details.
     * @param position the position
     */
    protected void showFileDetails(int position) {
        // Each detail defaults to an empty string when its field is missing or empty.
        ContentValues fileDetails = _sharedFoldersContentsListAdapter.getItem(position);

        // Get all possible file details data
        String filename = "";
        String fileSize = "";
        String fileLastModifiedDate = "";
        String fileLastAccessDate = "";
        String fileCreationDate = "";

        if (itemHasValidContentOnField(fileDetails, "name")) {
            filename = fileDetails.getAsString("name");
        }

        if (itemHasValidContentOnField(fileDetails, "ShortSize")) {
            fileSize = fileDetails.getAsString("ShortSize");
        }

        if (itemHasValidContentOnField(fileDetails, "size")) {
            // The byte count is appended to the short size. For example, "2 KB" and "2048" give "2
            // KB (2048 bytes)".
            fileSize = fileSize + String.format(" (%s bytes)", fileDetails.getAsString("size"));
        }

        if (itemHasValidContentOnField(fileDetails, "DateModified")) {
            // Strips a leading "{dt}" marker before formatting with DateTimeFormatter format 4.
            // The same is done for the access and creation dates.
            fileLastModifiedDate = DateTimeFormatter.getInstance().formatDateTime(StringUtils.removeStart(fileDetails.getAsString("DateModified"), "{dt}"), 4);
        }

        if (itemHasValidContentOnField(fileDetails, "DateAccessed")) {
            fileLastAccessDate = DateTimeFormatter.getInstance().formatDateTime(StringUtils.removeStart(fileDetails.getAsString("DateAccessed"), "{dt}"), 4);
        }

        if (itemHasValidContentOnField(fileDetails, "DateCreated")) {
            fileCreationDate = DateTimeFormatter.getInstance().formatDateTime(StringUtils.removeStart(fileDetails.getAsString("DateCreated"), "{dt}"), 4);
        }

        // Construct the dialog
        AlertDialog.Builder fileDetailsDialog = new AlertDialog.Builder(_hostActivity);
        fileDetailsDialog.setTitle("Details");

        // Add the OK button
        fileDetailsDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }

        });

        // Inflate the dialog layout
        LayoutInflater inflater = _hostActivity.getLayoutInflater();
        View view = null;
        // Cloud sessions use a separate details layout. Both layouts must contain the view ids
        // looked up below.
        if (SessionData.getInstance().isOperatingOnCloud()) {
            view = inflater.inflate(R.layout.native_page_cloud_folders_file_details, null);
        } else {
            view = inflater.inflate(R.layout.native_page_fileandfolders_file_details, null);
        }

        // Get view objects
        TextView filefolderFileDetailsFileName = (TextView) view.findViewById(R.id.filefolderFileDetailsFileNameValue);
        TextView filefolderFileDetailsSize = (TextView) view.findViewById(R.id.filefolderFileDetailsSizeValue);
        TextView filefolderFileDetailsModificationDate = (TextView) view.findViewById(R.id.filefolderFileDetailsModificationDateValue);
        TextView filefolderFileDetailsAccessDate = (TextView) view.findViewById(R.id.filefolderFileDetailsAccessDateValue);
        TextView filefolderFileDetailsCreationDate = (TextView) view.findViewById(R.id.filefolderFileDetailsCreationDateValue);

        // Set values
        filefolderFileDetailsFileName.setTextSize(StyleManager.getNormalFontSize());
        filefolderFileDetailsFileName.setTextColor(Color.BLACK);
        filefolderFileDetailsFileName.setText(filename);

        filefolderFileDetailsSize.setTextSize(StyleManager.getNormalFontSize());
        filefolderFileDetailsSize.setTextColor(Color.BLACK);
        filefolderFileDetailsSize.setText(fileSize);

        filefolderFileDetailsModificationDate.setTextSize(StyleManager.getNormalFontSize());
        filefolderFileDetailsModificationDate.setTextColor(Color.BLACK);
        filefolderFileDetailsModificationDate.setText(fileLastModifiedDate);

        // Last access date and creation date are not shown for local folders
        if (_usedForLocalFolders) {
            // Local pages hide the creation and access date rows.
            LinearLayout filefolderFileDetailsCreationDateRow = (LinearLayout) view.findViewById(R.id.filefolderFileDetailsCreationDate);
            filefolderFileDetailsCreationDateRow.setVisibility(View.GONE);

            LinearLayout filefolderFileDetailsAccessDateRow = (LinearLayout) view.findViewById(R.id.filefolderFileDetailsAccessDate);
            filefolderFileDetailsAccessDateRow.setVisibility(View.GONE);
        }

        // Creation date and access date are not shown for cloud files
        if (SessionData.getInstance().isOperatingOnCloud()) {

            // Cloud pages hide the same two rows. Otherwise those rows are styled and filled.
            LinearLayout filefolderFileDetailsCreationDateRow = (LinearLayout) view.findViewById(R.id.filefolderFileDetailsCreationDate);
            filefolderFileDetailsCreationDateRow.setVisibility(View.GONE);

            LinearLayout filefolderFileDetailsAccessDateRow = (LinearLayout) view.findViewById(R.id.filefolderFileDetailsAccessDate);
            filefolderFileDetailsAccessDateRow.setVisibility(View.GONE);

        } else {

            filefolderFileDetailsAccessDate.setTextSize(StyleManager.getNormalFontSize());
            filefolderFileDetailsAccessDate.setTextColor(Color.BLACK);
            filefolderFileDetailsAccessDate.setText(fileLastAccessDate);

            filefolderFileDetailsCreationDate.setTextSize(StyleManager.getNormalFontSize());
            filefolderFileDetailsCreationDate.setTextColor(Color.BLACK);
            filefolderFileDetailsCreationDate.setText(fileCreationDate);

        }

        // Display the dialog
        fileDetailsDialog.setView(view);
        AlertDialog dialog = fileDetailsDialog.show();

        // UI customization of the message text
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        if (messageText != null) {
            messageText.setTextSize(StyleManager.getBigFontSize());
        }
    }

    /**
     * Downloads and opens a file, using the openFile variant ending in 6 when openVCF is set and 1
     * otherwise. The cache key is built as in downloadFile, and the action runs whether or not a
     * cached copy exists.
     */
    private void openFileForView(ContentValues fileDetails) {
        try {

            ReplaceableItemsCollection downloadAndOpenFileReplaceableItems = new ReplaceableItemsCollection();
            downloadAndOpenFileReplaceableItems.getStorageForOthers().put("${FILEID}", fileDetails.getAsString("id"));
            String downloadAndOpenFileAction;
            if (openVCF) {
                downloadAndOpenFileAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_2547_DB8_9&n=name&b=binary&fileid=${FILEID},6)";
            } else {
                downloadAndOpenFileAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_2547_DB8_9&n=name&b=binary&fileid=${FILEID},1)";
            }

            // NOTE:the extra datafor the file being download in order locate in the datastore if localy downloaded
            String extraData;
            String finalActionStringForfileCheck;
            downloadAndOpenFileAction = VariableResolver.getInstance().resolveVariables(downloadAndOpenFileAction, VariablesPool.getInstance());
            if (CompilationConfiguration.shouldURLEncodeDataOnRemoteFileRequestMethods()) {
                extraData = VariableResolver.getInstance().resolveVariables("${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_2547_DB8_9&n=name&b=binary&fileid=${FILEID}", VariablesPool.getInstance());
                finalActionStringForfileCheck = ActionInterpreter.replaceValuesFromMap(extraData, downloadAndOpenFileReplaceableItems, false, true, null);
            } else {
                extraData = VariableResolver.getInstance().resolveVariables("${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_2547_DB8_9&n=name&b=binary&fileid=${FILEID}", VariablesPool.getInstance());
                finalActionStringForfileCheck = StringUtils.replace(extraData, "${FILEID}", fileDetails.getAsString("id"));
            }
            if (LocalFileCache.getInstance().localCopyExists(finalActionStringForfileCheck)) {
                // Do Download Unconditionally
                _vm.executeAction("", downloadAndOpenFileAction, downloadAndOpenFileReplaceableItems);
            } else {
                _vm.executeAction("", downloadAndOpenFileAction, downloadAndOpenFileReplaceableItems);
            }

        } catch (Exception ex) {
            Timber.e(ex.getMessage());
        }
    }

    // ////////////////////////////////////////////////////////////////////////////

    /// File attachment methods

    /**
     * Send attachments.
     */
    private void sendAttachments() {

        // Handle callback if the fragment was opened using the wrapper
        if (isUsedInActivityWrapper()) {
            // Three index-aligned lists are built from the checked items. For example, two checked
            // files give two ids, two names and two sizes at matching indexes.
            ArrayList<String> attachedFilesIds = new ArrayList<String>();
            ArrayList<String> attachedFilesNames = new ArrayList<String>();
            ArrayList<String> attachedFilesSizes = new ArrayList<String>();

            List<ContentValues> attachments = _sharedFoldersContentsListAdapter.getCheckedItems();
            for (ContentValues attachedItem : attachments) {
                attachedFilesIds.add(attachedItem.getAsString("id"));
                attachedFilesNames.add(attachedItem.getAsString("name"));
                attachedFilesSizes.add(attachedItem.getAsString("ShortSize"));
            }

            Intent data = new Intent();
            data.putExtra("fileids", attachedFilesIds);
            data.putExtra("filenames", attachedFilesNames);
            data.putExtra("filesizes", attachedFilesSizes);

            // Returns RESULT_OK with the three lists and finishes the wrapper activity, handing
            // control back to the activity that started it.
            getWrapperActivityInstance().setResult(Activity.RESULT_OK, data);
            getWrapperActivityInstance().finish();
        } else {
            // Attach the files to the email
            List<ContentValues> attachments = _sharedFoldersContentsListAdapter.getCheckedItems();
            // Outside a wrapper, each checked item is reported separately through
            // sendFileDetailsForAttachment.
            for (ContentValues attachedItem : attachments) {
                // Send the attachment details to the caller
                sendFileDetailsForAttachment(attachedItem);
            }
        }

    }

    /**
     * Notifies the caller that the file details items has been selected and the page should return from it.
     * @param attachedItem the attached item
     */
    private void sendFileDetailsForAttachment(ContentValues attachedItem) {
        // Without a caller handler, nothing is sent. Otherwise one FILE_FOR_ATTACHMENT_SELECTED
        // message carries the item's id, name and short size.
        if (_callerEventHandler != null) {
            Message msg = _callerEventHandler.obtainMessage(FILE_FOR_ATTACHMENT_SELECTED);
            Bundle msgData = new Bundle();
            msgData.putSerializable("fileid", attachedItem.getAsString("id"));
            msgData.putSerializable("filename", attachedItem.getAsString("name"));
            msgData.putSerializable("filesize", attachedItem.getAsString("ShortSize"));
            msg.setData(msgData);
            _callerEventHandler.sendMessage(msg);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////

    // ////////////////////////////////////////////////////////////////////////////
    // Setters and getters

    /**
     * Sets the name of the activity to return when the user has selected a destination folder.
     * @param page the new on folder selection return page
     */
    public void setOnFolderSelectionReturnPage(String page) {
        // The page id that the paste and attach buttons return to through goBackToPageWithScope.
        _onFolderSelectionReturnPage = page;
    }

    /**
     * Sets the shortcut details.
     * @param details the new shortcut details
     */
    public void setShortcutDetails(ContentValues details) {
        // Must be called before createView, because onViewCreated and the data queries read these
        // details.
        _shortcutDetails = details;
    }

    /**
     * Sets the single selection mode.
     * @param singleSelectionModeEnabled the new single selection mode
     */
    public void setSingleSelectionMode(boolean singleSelectionModeEnabled) {
        // Must be set before createView; onViewCreated decides between checkboxes and the hidden
        // attach button from it.
        _singleSelectionModeEnabled = singleSelectionModeEnabled;
    }

    // ////////////////////////////////////////////////////////////////////////////

    /*
     * (non-Javadoc)
     * @see gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProviderConsumer#
     * dataAvailableFromProvider(gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider,
     * gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch)
     */
    @Override
    public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
        // Results are dropped while the page is dying or while providers are blocked around
        // switching into or out of search mode.
        if (!_pageIsDying && !_isDataProviderBlocked) {

            // See if we are in activity wrapper or fragment mode for this page
            if (isUsedInActivityWrapper()) {
                // The data for the files are loaded using the file explorer activity wrapper
                getWrapperActivityInstance().hideProgressBar();
            } else {
                // Handle synchronisation of all data sources while in fragment mode
                if (_componentSynchronizer != null) {
                    // Counts this provider as finished under its owner id, which is this page's
                    // id.
                    _componentSynchronizer.sourceFinished(provider.getOwner());
                }

                // Reset the synchronizer only when all sources have finished
                if (_componentSynchronizer != null && _componentSynchronizer.allSourcesFinished()) {
                    // Dropping the synchronizer once every source has finished makes the next
                    // refresh create a fresh one.
                    _componentSynchronizer = null;
                }
            }

            // Any search progress dialog is closed when any provider reports.
            dismissProgessDialog();

            // Search results replace the list directly, bypassing the folder and file buffers. A
            // null or empty result leaves the list empty.
            if (_isSearchModeEnabled) {
                _sharedFoldersContents.clear();

                if (data != null && data.hasDataForInsertion()) {
                    for (ContentValues item : data.getDataForInsertion()) {
                        _sharedFoldersContents.add(item);
                    }
                }
                setListShown(true);
                _sharedFoldersContentsListAdapter.notifyDataSetChanged();
            } else {
                // Save the retreived contents to the internal buffer
                if (StringUtils.equals(provider.getLocalStoragePath(), _foldersDbStorageUri)) {
                    _sharedFoldersContentsBufferForFolders.clear();

                    if (data != null && data.hasDataForInsertion()) {
                        for (ContentValues item : data.getDataForInsertion()) {
                            _sharedFoldersContentsBufferForFolders.add(item);
                        }
                    }
                }

                if (StringUtils.equals(provider.getLocalStoragePath(), _filesDbStorageUri)) {
                    _sharedFoldersContentsBufferForFiles.clear();

                    if (data != null && data.hasDataForInsertion()) {
                        for (ContentValues item : data.getDataForInsertion()) {
                            _sharedFoldersContentsBufferForFiles.add(item);
                        }
                    }
                }
                // --- Merge the folders and files buffers into the list ---
                _sharedFoldersContents.clear();

                // First add the folder items
                if (SettingsForFoldersOptions.SupportedFeaturesForFolders.makeFilesInvisible) {
                    // With makeFilesInvisible set, only folder rows are shown. Otherwise folders
                    // come first, then files, each in the order the provider returned them.
                    for (ContentValues item : _sharedFoldersContentsBufferForFolders) {
                        _sharedFoldersContents.add(item);
                    }
                } else {
                    // Then add the file items
                    for (ContentValues item : _sharedFoldersContentsBufferForFolders) {
                        _sharedFoldersContents.add(item);
                    }
                    for (ContentValues item : _sharedFoldersContentsBufferForFiles) {
                        _sharedFoldersContents.add(item);
                    }
                }

                // --- Done ---

                // Update the adapter and the filtered list
                _sharedFoldersContentsListAdapter.getFilter().filter(null);
                // Filtering with null resets the adapter's filtered view to the rebuilt list
                // before the list is shown.
                setListShown(true);
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////

    // ////////////////////////////////////////////////////////////////////////////
    // Page logic methods

    /*
     * (non-Javadoc)
     * @see
     * gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePage#onCreateView(android.view.LayoutInflater
     * )
     */
    @Override
    public View onCreateView(LayoutInflater inflater) throws Exception {
        // The layout must contain every view id looked up in onViewCreated: the filter box, search
        // group, path line and the paste and attach groups.
        return inflater.inflate(R.layout.native_page_fileandfolders_content_list, null);
    }

    /*
     * (non-Javadoc)
     * @see
     * gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeListPage#onViewCreated(android
     * .app.Activity, java.lang.String, gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine)
     */
    @Override
    protected void onViewCreated(Activity activity, String pageDescription, VirtualMachineExecutionContext vm) throws Exception {
        // Ignored on a dying page. Otherwise it stores the activity and VM, then wires the
        // controls, settings, adapter, menus, providers and live updates in that order.
        if (!_pageIsDying) {
            _hostActivity = activity;
            _vm = vm;

            // Set the title and the file and folder settings for cloud or sharepoint
            if (SessionData.getInstance().isOperatingOnCloud()) {
                setTitle(_hostActivity.getString(R.string.CLOUD_FILEANDFOLDERS_CONTENTS_MAIN_PAGE_TITLE));
                SettingsForFilesOptions.initFilesSettings(SettingsForFilesOptions.ServerMode.Cloud);
                SettingsForFoldersOptions.initFoldersSettings(SettingsForFoldersOptions.FoldersMode.Cloud);
            } else {
                setTitle(_hostActivity.getString(R.string.SHARED_FILEANDFOLDERS_CONTENTS_MAIN_PAGE_TITLE));
                SettingsForFilesOptions.initFilesSettings(SettingsForFilesOptions.ServerMode.Sharepoint);
                SettingsForFoldersOptions.initFoldersSettings(SettingsForFoldersOptions.FoldersMode.Sharepoint);
            }
            // Retreive controls and add listeners
            _filterText = (EditText) _pageView.findViewById(R.id.quick_filter_box);
            // The quick filter only filters the adapter's items locally; it never fetches.
            _filterText.addTextChangedListener(_searchFilterTextWatcher);

            // Search controls
            _searchGroup = (LinearLayout) _pageView.findViewById(R.id.sharedFoldersSearchGroup);

            _sharedFoldersSearchButton = (Button) _pageView.findViewById(R.id.sharedFoldersSearchButton);
            _sharedFoldersSearchButton.setOnClickListener(_searchButtonClickListener);

            _searchBox = (EditText) _pageView.findViewById(R.id.search_box);

            // Set the folder path header
            _sharedFolderPathView = (TextView) _pageView.findViewById(R.id.sharedFoldersPathLine);

            if (_usedForLocalFolders) {
                setTitle(_hostActivity.getString(R.string.LOCAL_FILEANDFOLDERS_MAIN_PAGE_TITLE));
                // At the local storage root the path line is hidden. Elsewhere it shows the id
                // with the root removed; for example, root "/r" and id "/r/Docs" show "/Docs".
                if (StringUtils.equalsIgnoreCase(_shortcutDetails.getAsString("id"), FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root))) {
                    _sharedFolderPathView.setVisibility(View.GONE);
                } else {
                    _sharedFolderPathView.setText(StringUtils.removeStart(_shortcutDetails.getAsString("id"), FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root)));
                }

            } else {

                // Top-level pages show the subscription name for "BOX" paths, and the subscription
                // path otherwise.
                if (_isTopLevelFolder) {

                    if (itemHasValidContentOnField(_shortcutDetails, "subscriptionpath")) {
                        if (_shortcutDetails.getAsString("subscriptionpath").startsWith("BOX")) {
                            _sharedFolderPathView.setText(_shortcutDetails.getAsString("subscriptionname"));
                        } else {
                            _sharedFolderPathView.setText(_shortcutDetails.getAsString("subscriptionpath"));
                        }
                    }
                    // Top-level "SharepointFiles" pages store their subscription path in
                    // SessionData. Child pages compare it with their parent to set
                    // _renameNotAllowed.
                    if ((_shortcutDetails.getAsString("subscriptionid")).equals("SharepointFiles")) {

                        SessionData.getInstance().setSubscriptionpathOnTopLevel(_shortcutDetails.getAsString("subscriptionpath"));
                    }

                } else {
                    if (itemHasValidContentOnField(_shortcutDetails, "id")) {
                        if (_shortcutDetails.getAsString("id").startsWith("BOX")) {
                            _sharedFolderPathView.setText(_shortcutDetails.getAsString("name"));
                        } else {
                            _sharedFolderPathView.setText(_shortcutDetails.getAsString("id"));
                        }

                    }
                    // True only when this folder's parent equals the stored top-level path, i.e.
                    // the folder sits directly under the subscription root.
                    if (SessionData.getInstance().getSubscriptionpathOnTopLevel() != null && (SessionData.getInstance().getSubscriptionpathOnTopLevel().equals(_shortcutDetails.getAsString("parent")))) {
                        _renameNotAllowed = true;

                    } else {
                        _renameNotAllowed = false;
                    }
                }
            }
            //file settings permission
            if (itemHasValidContentOnField(_shortcutDetails, "permissionType")) {
                // Permission "1", "2" and "3" select Full, Read and None file and folder settings.
                // Any other value keeps the server-mode defaults set above.
                if (_shortcutDetails.getAsString("permissionType").equals("1")) {
                    // Permission "1", "2" and "3" override both static settings with Full, Read or
                    // None.
                    SettingsForFilesOptions.initFilesSettings(SettingsForFilesOptions.ServerMode.Full);
                    SettingsForFoldersOptions.initFoldersSettings(SettingsForFoldersOptions.FoldersMode.Full);

                } else if (_shortcutDetails.getAsString("permissionType").equals("2")) {
                    SettingsForFilesOptions.initFilesSettings(SettingsForFilesOptions.ServerMode.Read);
                    SettingsForFoldersOptions.initFoldersSettings(SettingsForFoldersOptions.FoldersMode.Read);

                } else if (_shortcutDetails.getAsString("permissionType").equals("3")) {

                    SettingsForFilesOptions.initFilesSettings(SettingsForFilesOptions.ServerMode.None);
                    SettingsForFoldersOptions.initFoldersSettings(SettingsForFoldersOptions.FoldersMode.None);

                }
            }
            _sharedFolderPathView.setTextSize(StyleManager.getSmallFontSize());
            _sharedFolderPathView.setSelected(true);

            // Set the empty text
            setEmptyText(R.string.empty_list_files_folders);

            // Create list adapter and use any available data
            _sharedFoldersContentsListAdapter = new SharedFoldersContentsListAdapter(_hostActivity, _sharedFoldersContents);
            // The adapter wraps the _sharedFoldersContents list instance itself. The buffers,
            // search results and backup restore all mutate that same list.
            setListAdapter(_sharedFoldersContentsListAdapter);
            // A new page starts with no items, so the list is shown only once data arrives in
            // dataAvailableFromProvider.
            setListShown(_sharedFoldersContentsListAdapter.getCount() > 0);

            // Register any required context menus for the list
            getListView().setOnCreateContextMenuListener(_contextMenuCreateListenerForFolderItemsOnly);

            // Page specific initialisations. First handle copy paste mode
            if (_selectionMode == SharedFoldersMainPage.SelectionMode.CopyPaste) {
                // Initialise the copy - paste panel and buttons
                _sharedFoldersPasteGroup = (LinearLayout) _pageView.findViewById(R.id.sharedFoldersPasteGroup);
                // CopyPaste mode shows the paste panel. Both of its buttons share
                // _copyPasteButtonClickListener.
                _sharedFoldersPasteGroup.setVisibility(View.VISIBLE);

                _sharedFoldersPasteButton = (Button) _pageView.findViewById(R.id.sharedFoldersPasteButton);
                _sharedFoldersPasteCancelButton = (Button) _pageView.findViewById(R.id.sharedFoldersPasteCancelButton);

                _sharedFoldersPasteButton.setOnClickListener(_copyPasteButtonClickListener);
                _sharedFoldersPasteCancelButton.setOnClickListener(_copyPasteButtonClickListener);

                // With the paste feature off, the paste button is disabled; cancel still works.
                if (SettingsForFilesOptions.SupportedFeaturesForFiles.filePaste == false) {
                    _sharedFoldersPasteButton.setEnabled(false);
                }
            }

            // Handle move mode
            if (_selectionMode == SharedFoldersMainPage.SelectionMode.Move) {
                // Reuse the Copy / Paste panel. Just rename the paste button caption
                _sharedFoldersPasteGroup = (LinearLayout) _pageView.findViewById(R.id.sharedFoldersPasteGroup);
                _sharedFoldersPasteGroup.setVisibility(View.VISIBLE);

                _sharedFoldersPasteButton = (Button) _pageView.findViewById(R.id.sharedFoldersPasteButton);
                // Move mode reuses the paste panel with the Move caption, so the click listener
                // treats both modes alike.
                _sharedFoldersPasteButton.setText(R.string.MOVE_BUTTON);

                _sharedFoldersPasteCancelButton = (Button) _pageView.findViewById(R.id.sharedFoldersPasteCancelButton);

                _sharedFoldersPasteButton.setOnClickListener(_copyPasteButtonClickListener);
                _sharedFoldersPasteCancelButton.setOnClickListener(_copyPasteButtonClickListener);

                if (SettingsForFilesOptions.SupportedFeaturesForFiles.filePaste == false) {
                    _sharedFoldersPasteButton.setEnabled(false);
                }

            }
            // Handler file and folder attachment selection and attaching modes
            if (_selectionMode == SharedFoldersMainPage.SelectionMode.Attach || _selectionMode == SharedFoldersMainPage.SelectionMode.Select) {
                // Initialise attachment panel and buttons
                _sharedFoldersAttachGroup = (LinearLayout) _pageView.findViewById(R.id.sharedFoldersAttachGroup);
                _sharedFoldersAttachGroup.setVisibility(View.VISIBLE);

                _sharedFoldersAttachButton = (Button) _pageView.findViewById(R.id.sharedFoldersAttachButton);
                _sharedFoldersAttachCancelButton = (Button) _pageView.findViewById(R.id.sharedFoldersAttachCancelButton);

                _sharedFoldersAttachButton.setOnClickListener(_attachButtonClickListener);
                // The attach button starts disabled; onItemCheckedChange enables it once at least
                // one item is checked.
                _sharedFoldersAttachButton.setEnabled(false);

                _sharedFoldersAttachCancelButton.setOnClickListener(_attachButtonClickListener);

                if (_selectionMode == SharedFoldersMainPage.SelectionMode.Select) {
                    _sharedFoldersAttachButton.setText(R.string.SELECT_BUTTON_CAPTION);
                }

                // Multi selection shows checkboxes and registers this page for check changes.
                if (!_singleSelectionModeEnabled) {
                    _sharedFoldersContentsListAdapter.setOnItemCheckedChangeListener(this);
                    _sharedFoldersContentsListAdapter.showSelectionCheckboxes();
                }

                // Enable only the cancel button if we are in single selection mode
                if (_singleSelectionModeEnabled) {
                    // Single selection hides the attach button and centres cancel. A tap on a file
                    // clicks the hidden button from code.
                    _sharedFoldersAttachButton.setVisibility(View.GONE);

                    // Restyle the layout
                    LinearLayout.LayoutParams cancelParams = (LinearLayout.LayoutParams) _sharedFoldersAttachCancelButton.getLayoutParams();
                    cancelParams.gravity = Gravity.CENTER_HORIZONTAL;
                    cancelParams.weight = 1f;
                    cancelParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    _sharedFoldersAttachCancelButton.setLayoutParams(cancelParams);
                }
            }

            // Create the menus and init any data providers
            createPageMenus();
            // Providers are created before registering for live updates, because that registration
            // reads each provider's local storage path.
            initialiseContentProviders();

            // Register the page for live updates from the push server
            registerForLiveUpdatesFromPush();
        }
    }

    /*
     * (non-Javadoc)
     * @see gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.Refreshable#refresh()
     */
    @Override
    public void refresh() {
        // Manual refresh including the reference datasource
        boolean useRdatasource = true;
        // A manual reload passes true; onLoadFinished and onReturnToPage pass false.
        refreshPageContent(useRdatasource);
    }

    /* (non-Javadoc)
     * @see gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.Page#getOptionsMenu()
     */
    @Override
    public PageOptionsMenu getOptionsMenu() {
        return _optionsMenu;
    }

    /* (non-Javadoc)
     * @see gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.AbstractPage#cleanUpIfPossible()
     */
    @Override
    public void cleanUpIfPossible() {
        // _pageIsDying is raised before anything is released, so listeners and provider callbacks
        // arriving later return early.
        super.cleanUpIfPossible();

        _pageIsDying = true;

        // Unregister all live updates notifications
        unRegisterFromPushLiveUpdates();

        // Live refresh infos
        if (_foldersRefreshInfo != null) {
            _foldersRefreshInfo = null;
        }

        if (_filesRefreshInfo != null) {
            _filesRefreshInfo = null;
        }

        // Members
        _hostActivity = null;
        _vm = null;
        _pageView = null;

        if (_sharedFoldersContents != null) {
            _sharedFoldersContents.clear();
            _sharedFoldersContents = null;
        }

        if (_sharedFoldersContentsBufferForFolders != null) {
            _sharedFoldersContentsBufferForFolders.clear();
            _sharedFoldersContentsBufferForFolders = null;
        }

        if (_sharedFoldersContentsBufferForFiles != null) {
            _sharedFoldersContentsBufferForFiles.clear();
            _sharedFoldersContentsBufferForFiles = null;
        }
        // After this the page cannot be shown again, since its view, adapter and lists are gone.
        _sharedFoldersContentsListAdapter = null;
    }

    /*
     * (non-Javadoc)
     * @see gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativenavigation.LoadFinishEnabled#
     * onLoadFinished()
     */
    @Override
    public void onLoadFinished() {
        // Also publishes this page through getInstance and starts the first load without the
        // reference data source.
        _filterText.requestFocus();
        instance = this;
        // Refresh normally
        boolean useRdatasource = false;
        refreshPageContent(useRdatasource);
    }

    /*
     * (non-Javadoc)
     * @see gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativenavigation.ReturnToPageEnabled#
     * onReturnToPage()
     */
    @Override
    public void onReturnToPage() {
        // Coming back to the page republishes it and refetches, picking up changes made by actions
        // on other pages.
        instance = this;
        // Refresh normally
        boolean useRdatasource = false;
        refreshPageContent(useRdatasource);
    }

    /**
     * Creates the pages menus.
     */
    protected void createPageMenus() {

        // Initialise the page menu
        _optionsMenu = new PageOptionsMenu();
        // Ids start at 100 and increase only when an item is added, so the ids stay contiguous
        // whatever entries are left out.
        int baseItemId = 100;
        OptionsMenuItem reloadFilesMenuitem;
        OptionsMenuItem searchFilesMenuitem;
        OptionsMenuItem returnToShortcutsMenuitem;
        OptionsMenuItem returnToHomeMenuitem;

        // Add common search menu items
        if ((_selectionMode == SharedFoldersMainPage.SelectionMode.Attach || _selectionMode == SharedFoldersMainPage.SelectionMode.Select) && !_isSearchModeEnabled) {
            searchFilesMenuitem = new OptionsMenuItem(baseItemId, 0, "Search", "searchsharedfiles");
            searchFilesMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_folder_search_secondary_48dp, getRequiredWidthForCurrentDensity()));
            _optionsMenu.add(searchFilesMenuitem);
            baseItemId++;
        }

        // Add the specific menu items depending the selection mode
        if (_selectionMode == SharedFoldersMainPage.SelectionMode.None) {
            // In None mode, Reload, Search and the feature-gated folder actions appear only
            // outside search mode. Shortcuts and Home appear in both.
            if (!_isSearchModeEnabled) {

                reloadFilesMenuitem = new OptionsMenuItem(baseItemId, 0, "Reload", "reloadsharedcontents");
                reloadFilesMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_refresh, getRequiredWidthForCurrentDensity()));
                _optionsMenu.add(reloadFilesMenuitem);
                baseItemId++;

                searchFilesMenuitem = new OptionsMenuItem(baseItemId, 0, "Search", "searchsharedfiles");
                searchFilesMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_folder_search_primary_48dp, getRequiredWidthForCurrentDensity()));
                _optionsMenu.add(searchFilesMenuitem);
                baseItemId++;
                if (SettingsForFoldersOptions.SupportedFeaturesForFolders.folderAdd) {
                    OptionsMenuItem createFolderInCloudMenuitem = new OptionsMenuItem(baseItemId, 0, "Add", "createnewfolder");
                    createFolderInCloudMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.add_new_shortcut_icon, getRequiredWidthForCurrentDensity()));
                    _optionsMenu.add(createFolderInCloudMenuitem);
                    baseItemId++;
                }
                // Copy, move, rename and delete of the current folder are offered only below the
                // top level.
                if (!_isTopLevelFolder) {

                    if (SettingsForFoldersOptions.SupportedFeaturesForFolders.folderCopy) {
                        OptionsMenuItem copyFolderMenuitem = new OptionsMenuItem(baseItemId, 0, "Copy folder", "copycurrentfolder");
                        copyFolderMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_copy, getRequiredWidthForCurrentDensity()));
                        _optionsMenu.add(copyFolderMenuitem);
                        baseItemId++;
                    }

                    if (SettingsForFoldersOptions.SupportedFeaturesForFolders.folderMove) {
                        OptionsMenuItem moveFolderMenuitem = new OptionsMenuItem(baseItemId, 0, "Move folder", "movecurrentfolder");
                        moveFolderMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_move, getRequiredWidthForCurrentDensity()));
                        _optionsMenu.add(moveFolderMenuitem);
                        baseItemId++;
                    }

                    // Rename also requires that the folder is not directly under the subscription
                    // root, per _renameNotAllowed.
                    if (SettingsForFoldersOptions.SupportedFeaturesForFolders.folderRename && !_renameNotAllowed) {
                        OptionsMenuItem renameFolderMenuitem = new OptionsMenuItem(baseItemId, 0, "Rename folder", "renamecurrentfolder");
                        renameFolderMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_rename, getRequiredWidthForCurrentDensity()));
                        _optionsMenu.add(renameFolderMenuitem);
                        baseItemId++;
                    }
                    if (SettingsForFoldersOptions.SupportedFeaturesForFolders.folderDelete) {
                        OptionsMenuItem deleteFolderMenuitem = new OptionsMenuItem(baseItemId, 0, "Delete folder", "deletecurrentfolder");
                        deleteFolderMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_delete, getRequiredWidthForCurrentDensity()));
                        _optionsMenu.add(deleteFolderMenuitem);
                        baseItemId++;
                    }
                }
            }
            // returntoshortcuts
            String pageName = (SessionData.getInstance().isOperatingOnCloud()) ? "Cloud folders" : "Shortcuts";
            returnToShortcutsMenuitem = new OptionsMenuItem(baseItemId, 0, pageName, "returntoshortcuts");
            returnToShortcutsMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.shortcuts_icon, getRequiredWidthForCurrentDensity()));
            _optionsMenu.add(returnToShortcutsMenuitem);
            baseItemId++;

            // returntohome
            returnToHomeMenuitem = new OptionsMenuItem(baseItemId, 0, _hostActivity.getString(R.string.HOME_PAGE_MENU_CAPTION), "returntohome");
            returnToHomeMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_apps, getRequiredWidthForCurrentDensity()));
            _optionsMenu.add(returnToHomeMenuitem);
            baseItemId++;
        }

    }

    /*
     * (non-Javadoc)
     * @see
     * gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePage#resolveAction(java.lang.String
     * )
     */
    @Override
    public CompiledAction resolveAction(String action) {
        // Maps each menu action string to its handler. It returns null in every case, including
        // after a handled action.
        if (!_pageIsDying) {
            if (StringUtils.equalsIgnoreCase(action, "reloadsharedcontents")) {
                refresh();
            } else if (StringUtils.equalsIgnoreCase(action, "searchsharedfiles")) {
                enableSearchFilesOnlineMode();
            } else if (StringUtils.equalsIgnoreCase(action, "createnewfolder")) {
                createNewFolder(_shortcutDetails);
            } else if (StringUtils.equalsIgnoreCase(action, "copycurrentfolder")) {
                // The folder actions use _shortcutDetails, i.e. the folder this page shows, not a
                // list item.
                copyFolder(_shortcutDetails);
            } else if (StringUtils.equalsIgnoreCase(action, "movecurrentfolder")) {
                moveFolder(_shortcutDetails);
            } else if (StringUtils.equalsIgnoreCase(action, "renamecurrentfolder")) {
                renameFolder(_shortcutDetails);
            } else if (StringUtils.equalsIgnoreCase(action, "deletecurrentfolder")) {
                deleteCurrentFolder(_shortcutDetails);
            } else if (StringUtils.equalsIgnoreCase(action, "returntoshortcuts")) {
                // Invoke the shortcuts page
                _vm.goBackToPageWithScope("sharedfolderspage");
            } else if (StringUtils.equalsIgnoreCase(action, "returntomyfiles")) {
                // Invoke the local folders page
                _vm.goBackToPageWithScope("localfolderspage");
            } else if (StringUtils.equalsIgnoreCase(action, "returntohome")) {
                _vm.returnToHomeScreen();
            }
        }

        return null;
    }

    // ////////////////////////////////////////////////////////////////////////////

    // ////////////////////////////////////////////////////////////////////////////
    // Search functionality related methods

    /**
     * Switches the page to online search mode.
     */
    private void enableSearchFilesOnlineMode() {
        // Does nothing if already searching. Providers are blocked first so a late folder or file
        // result cannot overwrite the emptied list.
        if (!_isSearchModeEnabled) {
            // Set the search mode
            _isDataProviderBlocked = true;
            _isSearchModeEnabled = true;

            // Stop any running progress bars
            _vm.stopProgressBar();

            // Hide the normal list contents and show the search bar
            backupFolderList();
            _sharedFoldersContentsListAdapter.notifyDataSetChanged();

            initialiseSearchProviders();
            showSearchBar();
        }
    }

    /**
     * Comes back from a search operation.
     */
    private void restoreNormalMode() {
        // Providers are blocked while the backup is restored, then unblocked. The path line,
        // hidden by performSearch, is shown again.
        _isDataProviderBlocked = true;

        // Hide the search bar and restore the normal list contents
        hideSearchBar();
        restoreFolderList();
        _sharedFoldersContentsListAdapter.notifyDataSetChanged();

        // Set the search mode
        _isSearchModeEnabled = false;
        _isDataProviderBlocked = false;
        _sharedFolderPathView.setVisibility(View.VISIBLE);
    }

    /**
     * Backup the current retrieved items.
     */
    private void backupFolderList() {
        // Copies references, not the ContentValues themselves. The backup is reused across
        // searches and cleared before each fill.
        if (_sharedFoldersContentsBackup == null) {
            _sharedFoldersContentsBackup = new ArrayList<ContentValues>();
        }

        _sharedFoldersContentsBackup.clear();
        for (ContentValues item : _sharedFoldersContents) {
            _sharedFoldersContentsBackup.add(item);
        }

        _sharedFoldersContents.clear();
    }

    /**
     * Restore the current retrieved items.
     */
    private void restoreFolderList() {
        // Without a previous backup, the list is left as it is.
        if (_sharedFoldersContentsBackup != null) {
            _sharedFoldersContents.clear();
            for (ContentValues item : _sharedFoldersContentsBackup) {
                _sharedFoldersContents.add(item);
            }
        }
    }

    /**
     * Displays the search bar.
     */
    private void showSearchBar() {
        // Each search starts with an empty box.
        _searchBox.setText("");
        _searchGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the search bar.
     */
    private void hideSearchBar() {
        _searchGroup.setVisibility(View.GONE);
    }

    // ////////////////////////////////////////////////////////////////////////////

    // ////////////////////////////////////////////////////////////////////////////
    // Data providers initialisation methods and setup methods

    /**
     * Sets up the data providers for this page.
     */
    protected void initialiseContentProviders() {

        // Initialise the data providers for folders and files
        initialiseFoldersContentProvider();
        // Folders are set up first, then files. The two are independent, and either may end up
        // null.
        initialiseFilesContentProvider();
    }

    /**
     * Sets up the folders content provider for this page.
     */
    private void initialiseFoldersContentProvider() {

        // Create a data provider using the factory class
        String providerDataSourceUrl = null;

        try {
            // An UnsupportedEncodingException leaves the URL null, and no folder provider is
            // created.
            providerDataSourceUrl = prepareDataSourceURL(_foldersDataSourceURL);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        if (providerDataSourceUrl != null) {

            // Fills in the ${CONFIG:…} parts of the URL, whose %s was already replaced by the
            // encoded path.
            String interpretedProviderDataSourceUrl = VariableResolver.getInstance().resolveVariables(providerDataSourceUrl, VariablesPool.getInstance());
            // The storage URI passed here is what dataAvailableFromProvider later matches to route
            // results into the folders buffer.
            _folderDataProvider = DataProviderFactory.createProvider(interpretedProviderDataSourceUrl, _foldersDbStorageUri);
            if (_folderDataProvider != null) {
                // The owner id is the page id, which the component synchronizer uses to count
                // finished sources.
                _folderDataProvider.setOwner(getId());
                _folderDataProvider.registerConsumer(this);

                // The mapper copies the listed columns onto the item fields used by the adapter
                // and menus.
                DataMapper datamapper = DataMapperFactory.createMapper(_foldersDbStorageUri, _foldersDataMap);
                _folderDataProvider.registerMapper(datamapper);

            }
        }
    }

    /**
     * Sets up the files content provider for this page.
     */
    private void initialiseFilesContentProvider() {

        // Create a data provider using the factory class
        String providerDataSourceUrl = null;

        try {
            providerDataSourceUrl = prepareDataSourceURL(_filesDataSourceURL);
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }

        if (providerDataSourceUrl != null) {

            String interpretedProviderDataSourceUrl = VariableResolver.getInstance().resolveVariables(providerDataSourceUrl, VariablesPool.getInstance());
            _fileDataProvider = DataProviderFactory.createProvider(interpretedProviderDataSourceUrl, _filesDbStorageUri);
            if (_fileDataProvider != null) {
                _fileDataProvider.setOwner(getId());
                _fileDataProvider.registerConsumer(this);

                DataMapper datamapper = DataMapperFactory.createMapper(_filesDbStorageUri, _filesDataMap);
                _fileDataProvider.registerMapper(datamapper);

            }
        }

    }

    /**
     * Sets up the data providers for search.
     */
    private void initialiseSearchProviders() {
        // Initialise the separate filesandfolder search data provider
        initialiseFilesAndFolderSearchProvider();
    }

    /**
     * Initialises the files and folder search provider.
     */
    private void initialiseFilesAndFolderSearchProvider() {
        // Created once per page. Its URL keeps ${PARENTPATH} and ${SEARCHSTRING}, which are filled
        // in per search.
        if (_filesandfolderSearchDataProvider == null) {
            // Create a static url provider
            String resolvedURL = VariableResolver.getInstance().resolveVariables(_filesandfoldersSearchDataSourceURL, VariablesPool.getInstance());
            // Create a data provider using the factory class
            _filesandfolderSearchDataProvider = DataProviderFactory.createProvider(resolvedURL, null);

            // A null storage path means search results are never written to or read from a local
            // table.
            if (_filesandfolderSearchDataProvider != null) {
                _filesandfolderSearchDataProvider.setOwner(getId());
                _filesandfolderSearchDataProvider.registerConsumer(this);
            }
        }
    }

    /**
     * Perform search.
     */
    private void performSearch() {

        // Hides the path line during search and unblocks providers, so the search result is
        // accepted.
        _sharedFolderPathView.setVisibility(View.GONE);
        _isDataProviderBlocked = false;

        // Is the provider allowed to use the reference datasource?
        boolean shouldUseReferenceDataSource = false;
        boolean providersAllowDifferential = true;

        // See if any of the used data providers are multi-level ones. In this case any page refresh synchronization
        // must be turned off
        if (_filesandfolderSearchDataProvider instanceof LocalAndRemoteDataProvider) {
            providersAllowDifferential = false;
        }

        // Initialise the component synchronizer
        if (_componentSynchronizer == null) {
            _componentSynchronizer = new ComponentRefreshSynchronizer(_pageRefreshSynchronizer);
        }

        _componentSynchronizer.setSupportsDifferential(getId(), providersAllowDifferential);

        // Try to get the number of suppliers
        int filesandfoldersSearchNumberOfSuppliers = 0;

        if (_filesandfolderSearchDataProvider != null) {
            // The number of suppliers tells the synchronizer how many sourceFinished calls
            // complete this search.
            filesandfoldersSearchNumberOfSuppliers = _filesandfolderSearchDataProvider.getNumberOfRegisteredSuppliers(shouldUseReferenceDataSource);
        }

        _componentSynchronizer.setNumberOfSources(getId(), filesandfoldersSearchNumberOfSuppliers);

        // parentpath is the subscription path on top-level pages and the folder id elsewhere. It
        // stays null if that field is missing.
        String parentpath = null;
        // get the parent id
        if (_isTopLevelFolder) {

            if (itemHasValidContentOnField(_shortcutDetails, "subscriptionpath")) {

                parentpath = _shortcutDetails.getAsString("subscriptionpath");

            }
        } else {
            if (itemHasValidContentOnField(_shortcutDetails, "id")) {

                parentpath = _shortcutDetails.getAsString("id");
            }
        }

        // complete the url now
        String extraParams;
        ReplaceableItemsCollection searchReplaceableItems = new ReplaceableItemsCollection();
        searchReplaceableItems.getStorageForOthers().put("${PARENTPATH}", parentpath);
        // The search text is used as typed, with no trimming.
        searchReplaceableItems.getStorageForOthers().put("${SEARCHSTRING}", _searchBox.getText().toString());

        extraParams = null;
        if (_filesandfolderSearchDataProvider.hasExtraParameters()) {
            extraParams = _filesandfolderSearchDataProvider.getExtraParameters();

            // Search placeholders are replaced first, then the ${CONFIG:…} variables.
            extraParams = VariableResolver.getInstance().replaceVariables(extraParams, searchReplaceableItems.getStorageForOthers());
            extraParams = VariableResolver.getInstance().resolveVariables(extraParams, VariablesPool.getInstance());
        }

        // This data source provider does not support local storage
        _filesandfolderSearchDataProvider.fetchData("", extraParams, false);

    }

    // ////////////////////////////////////////////////////////////////////////////

    // ////////////////////////////////////////////////////////////////////////////
    // Register for live updates from push server

    /**
     * Registers the component to receive live updates from the push server.
     */
    protected void registerForLiveUpdatesFromPush() {
        // Registers folders and then files. A missing provider or storage path skips that source's
        // registration.
        registerFoldersForLiveUpdatesFromPush();
        registerFilesForLiveUpdatesFromPush();
    }

    /**
     * Registers for live updates from push server for live update notifications related to the folders data source.
     */
    private void registerFoldersForLiveUpdatesFromPush() {
        if (_folderDataProvider != null) {

            String tableStoragePath = _folderDataProvider.getLocalStoragePath();
            if (tableStoragePath != null) {
                // The info ties this page id to the provider's local table, so a push update for
                // that table can refresh this page.
                _foldersRefreshInfo = new LiveRefreshInfo(getId(), getId(), tableStoragePath);
                _vm.registerLiveRefreshItem(_foldersRefreshInfo);
            }
        }
    }

    /**
     * Registers for live updates from push server for live update notifications related to the files data source.
     */
    private void registerFilesForLiveUpdatesFromPush() {
        if (_fileDataProvider != null) {

            String tableStoragePath = _fileDataProvider.getLocalStoragePath();
            if (tableStoragePath != null) {
                _filesRefreshInfo = new LiveRefreshInfo(getId(), getId(), tableStoragePath);
                _vm.registerLiveRefreshItem(_filesRefreshInfo);
            }
        }
    }

    /**
     * Un registers the page from push live updates notifications.
     */
    private void unRegisterFromPushLiveUpdates() {
        // Only the infos that were registered are unregistered. cleanUpIfPossible clears the
        // fields afterwards.
        if (_foldersRefreshInfo != null) {
            _vm.unRegisterLiveRefreshItem(_foldersRefreshInfo);
        }

        if (_filesRefreshInfo != null) {
            _vm.unRegisterLiveRefreshItem(_filesRefreshInfo);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////

    // ////////////////////////////////////////////////////////////////////////////
    // Data load and refresh methods

    /**
     * Refreshes the page content.
     * @param rdatasourceOnly the rdatasource only
     */
    protected void refreshPageContent(boolean rdatasourceOnly) {
        // Handle default load / manual live update case
        if (!_pageIsDying && !_isSearchModeEnabled && (_fileDataProvider != null || _folderDataProvider != null)) {

            // Check how the page is being used
            if (isUsedInActivityWrapper()) {
                // Use the activity wrapper progress bar until the data arrives
                getWrapperActivityInstance().showProgressBar();
            } else {
                // Is the provider allowed to use the reference datasource?
                boolean shouldUseReferenceDataSource = rdatasourceOnly;
                // Outside a wrapper, the synchronizer expects files plus folders suppliers. For
                // example, 2 and 2 give 4, and it resets after the fourth sourceFinished.
                boolean providersAllowDifferential = true;

                // See if any of the used data providers are multi-level ones. In this case any page refresh
                // synchronization must be turned off
                if (_fileDataProvider instanceof LocalAndRemoteDataProvider || _folderDataProvider instanceof LocalAndRemoteDataProvider) {
                    providersAllowDifferential = false;
                }

                // Initialise the component synchronizer
                if (_componentSynchronizer == null) {
                    _componentSynchronizer = new ComponentRefreshSynchronizer(_pageRefreshSynchronizer);
                }

                _componentSynchronizer.setSupportsDifferential(getId(), providersAllowDifferential);

                // Try to get the number of suppliers for both sources
                int filesNumberOfSuppliers = 0;
                int foldersNumberOfSuppliers = 0;

                if (_fileDataProvider != null) {
                    filesNumberOfSuppliers = _fileDataProvider.getNumberOfRegisteredSuppliers(shouldUseReferenceDataSource);
                }

                if (_folderDataProvider != null) {
                    foldersNumberOfSuppliers = _folderDataProvider.getNumberOfRegisteredSuppliers(shouldUseReferenceDataSource);
                }

                // A provider that is null contributes 0 to the total.
                int numberOfSuppliers = filesNumberOfSuppliers + foldersNumberOfSuppliers;
                _componentSynchronizer.setNumberOfSources(getId(), numberOfSuppliers);
            }

            // Always refresh files
            String extraParams;
            if (_fileDataProvider != null) {
                // Files are fetched before folders. A missing id or subscription path makes the
                // query null and skips that fetch.
                String preparedDbSelect = prepareDbSelectQuery(_filesDbSelect);
                if (preparedDbSelect != null) {

                    // resolveDbQuery fills variables in the SQL, including the table-name marker
                    // in the select string.
                    String interpretedRequest = VariableResolver.getInstance().resolveDbQuery(preparedDbSelect, VariablesPool.getInstance());
                    extraParams = null;
                    if (_fileDataProvider.hasExtraParameters()) {
                        extraParams = _fileDataProvider.getExtraParameters();
                        extraParams = VariableResolver.getInstance().resolveVariables(extraParams, VariablesPool.getInstance());
                    }
                    Timber.d("refresh page contents files: db[" + interpretedRequest + "] online [" + extraParams + "]");
                    // rdatasourceOnly is also passed to fetchData, so a manual refresh reaches the
                    // reference data source.
                    _fileDataProvider.fetchData(interpretedRequest, extraParams, rdatasourceOnly);
                }
            }

            // Always refresh folders
            if (_folderDataProvider != null) {
                String preparedDbSelect = prepareDbSelectQuery(_foldersDbSelect);
                if (preparedDbSelect != null) {

                    String interpretedRequest = VariableResolver.getInstance().resolveDbQuery(preparedDbSelect, VariablesPool.getInstance());
                    extraParams = null;
                    if (_folderDataProvider.hasExtraParameters()) {
                        extraParams = _folderDataProvider.getExtraParameters();
                        extraParams = VariableResolver.getInstance().resolveVariables(extraParams, VariablesPool.getInstance());
                    }
                    Timber.d("refresh page contents folders: db[" + interpretedRequest + "] online [" + extraParams + "]");

                    _folderDataProvider.fetchData(interpretedRequest, extraParams, rdatasourceOnly);
                }
            }
        }
    }

    /**
     * Prepare db select.
     * @param selectFormat the select format
     * @return the string
     */
    private String prepareDbSelectQuery(String selectFormat) {
        // Builds the select for this folder. It returns null when the needed field is missing,
        // which makes callers skip the fetch.
        String queryString = null;

        if (_isTopLevelFolder) {
            if (itemHasValidContentOnField(_shortcutDetails, "subscriptionpath")) {
                // Quotes are doubled for the SQL literal. For example, "O'Neil" becomes "O''Neil"
                // inside [parent]='%s', and double quotes are doubled the same way.
                if (_shortcutDetails.getAsString("subscriptionpath").contains("\'")) {
                    queryString = String.format(selectFormat, _shortcutDetails.getAsString("subscriptionpath").replace("\'", "\'\'").replace("\"", "\"\""));
                } else {
                    queryString = String.format(selectFormat, _shortcutDetails.getAsString("subscriptionpath"));
                }
            }

        }

        else {
            if (itemHasValidContentOnField(_shortcutDetails, "id")) {
                if (_shortcutDetails.getAsString("id").contains("\'")) {
                    queryString = String.format(selectFormat, _shortcutDetails.getAsString("id").replace("\'", "\'\'").replace("\"", "\"\""));
                } else {
                    queryString = String.format(selectFormat, _shortcutDetails.getAsString("id"));
                }
            }
        }
        return queryString;
    }

    /**
     * Form-encodes the folder path for the ParentPath query parameter. It returns null when the
     * needed field is missing.
     */
    private String prepareDataSourceURL(String dataSourceFormat) throws UnsupportedEncodingException {
        String urlString = null;
        if (_isTopLevelFolder) {
            if (itemHasValidContentOnField(_shortcutDetails, "subscriptionpath")) {

                // URLEncoder turns spaces into "+", which are then rewritten as "%20". For
                // example, "My Docs\a" becomes "My%20Docs%5Ca".
                urlString = String.format(dataSourceFormat, URLEncoder.encode(_shortcutDetails.getAsString("subscriptionpath"), "utf-8").replace("+", "%20"));

            }
        } else {
            if (itemHasValidContentOnField(_shortcutDetails, "id")) {

                urlString = String.format(dataSourceFormat, URLEncoder.encode(_shortcutDetails.getAsString("id"), "utf-8").replace("+", "%20"));
            }
        }
        return urlString;
    }

    // ////////////////////////////////////////////////////////////////////////////

    // ////////////////////////////////////////////////////////////////////////////
    // Events handling
    /*
     * (non-Javadoc)
     * @see gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePage#backPressed()
     */
    @Override
    public boolean backPressed() {
        // Clears getInstance. In a wrapper, Back leaves search mode first, or else finishes the
        // activity with "backpressed" true.
        boolean handled = true;
        instance = null;

        if (isUsedInActivityWrapper()) {
            // If in search mode, return to normal browsing mode
            if (_isSearchModeEnabled) {
                restoreNormalMode();
            } else {

                // Handle callback if the fragment was opened using the wrapper
                Intent data = new Intent();
                data.putExtra("backpressed", true);
                getWrapperActivityInstance().setResult(Activity.RESULT_CANCELED, data);
                getWrapperActivityInstance().finish();

            }
        } else {
            // If in search mode, return to normal browsing mode
            if (_isSearchModeEnabled) {
                restoreNormalMode();
            } else {
                // Returning false outside a wrapper and outside search lets the caller perform
                // normal back navigation.
                handled = false;
            }
        }
        return handled;
    }

    /*
     * (non-Javadoc)
     * @see
     * gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativenavigation.NativeRefreshable#refreshLocalOnly(
     * )
     */
    @Override
    public void nativeRefreshable_RefreshLocalOnly() {

        // Data only from the local supplier of each provider
        String interpretedRequest;

        // Get the query from each provider and make the request
        if (_fileDataProvider != null) {
            // Asks only each provider's local supplier, with no online parameters and no
            // synchronizer bookkeeping.
            String preparedDbSelect = prepareDbSelectQuery(_filesDbSelect);
            if (preparedDbSelect != null) {

                interpretedRequest = VariableResolver.getInstance().resolveDbQuery(preparedDbSelect, VariablesPool.getInstance());
                _fileDataProvider.getLocalSupplier().fetchData(interpretedRequest, null);
            }
        }

        if (_folderDataProvider != null) {
            String preparedDbSelect = prepareDbSelectQuery(_foldersDbSelect);
            if (preparedDbSelect != null) {
                interpretedRequest = VariableResolver.getInstance().resolveDbQuery(preparedDbSelect, VariablesPool.getInstance());

                _folderDataProvider.getLocalSupplier().fetchData(interpretedRequest, null);
            }
        }
    }

    /**
     * Shows the searching on server progress dialog.
     */
    private void showSearchingOnlineProgressDialog() {
        // Any earlier dialog is closed first, so at most one search progress dialog is showing.
        dismissProgessDialog();
        _progressIndicator = new ProgressIndicator(_hostActivity);
        _progressIndicator.showProgressDialog(_hostActivity.getResources().getString(R.string.SEARCHING_FILES_ON_SERVER));
    }

    /**
     * Dismiss the progress dialog.
     */
    private void dismissProgessDialog() {
        // Safe to call repeatedly: the field is cleared after dismissal.
        if (_progressIndicator != null) {
            _progressIndicator.dismiss();
            _progressIndicator = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePage#stopProgressIndicators()
     */
    @Override
    public void stopProgressIndicators() {
        dismissProgessDialog();
    }

    /**
     * Asks the user whether the file should be downloaded locally and downloads it on confirmation.
     * @param position, for which the attachment is initiated
     */
    private void showDownloadFileDialog(final int position) {
        // The dialog cannot be dismissed by Back or an outside tap; the user must press OK or
        // Cancel.
        final AlertDialog.Builder localdownloadDialog = new AlertDialog.Builder(_hostActivity);
        localdownloadDialog.setTitle(R.string.PLEASE_CONFIRM);
        localdownloadDialog.setMessage(R.string.download_file_locally);
        localdownloadDialog.setIcon(R.drawable.ic_email_mark_importance_high);
        localdownloadDialog.setCancelable(false);

        // Add the yes button
        localdownloadDialog.setPositiveButton(_hostActivity.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // OK downloads the file at the position captured when the dialog was built,
                // through downloadFile.
                downloadFile(position);
                dialog.dismiss();
            }
        });
        // Add the No button
        localdownloadDialog.setNegativeButton(_hostActivity.getResources().getString(R.string.CANCEL_BUTTON), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        localdownloadDialog.show();

    }
    // ////////////////////////////////////////////////////////////////////////////

}
