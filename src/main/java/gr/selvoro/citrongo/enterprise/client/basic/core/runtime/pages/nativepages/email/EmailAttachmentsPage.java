/*
 * Shows the attachments of an email, event or task record and lets the user preview, download,
 * open, edit or unzip each one through a popup menu. The AbuseMeAs mode given at construction
 * selects the remote data source, offline table, select template, data map and openFile action
 * template. Callers set the record id and flags with setEmailId, and may pre-fill rows with
 * addAttachmentInfo, before createView, because menu and provider setup read those flags. Without
 * pre-filled rows, refreshPageContent asks the data provider to fetch, and
 * dataAvailableFromProvider replaces the row list and rebuilds the rows in refreshView.
 * cleanUpIfPossible marks the page as dying, so later provider callbacks, menu actions and
 * refreshes are ignored.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.settings.EncryptedSharedPreferences;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProviderFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.LocalAndRemoteDataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.PageRefreshSynchronizer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.ComponentRefreshSynchronizer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.PageOptionsMenu;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.LocalFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.HandleEmlAttachments;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.reflect.IPicselViewer;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;

import timber.log.Timber;

public class EmailAttachmentsPage extends NativeApplicationPage {

    /**
     * When true, rows arrive through addAttachmentInfo: no data provider is built, no Reload menu
     * item is added, and a refresh only redraws the rows.
     */
    private boolean _attachmentInfoIsProvided;
    /**
     * Id of the owning record, used for email, event and task modes alike. It fills the %s of the
     * select template and the ${ITEMID} value of every action and extra parameter string.
     */
    private String _emailId;
    /**
     * Container for the per-attachment rows. It is looked up again on every refreshView, so it is
     * only valid after createView has inflated _pageView.
     */
    private LinearLayout _attachmentDetailsHolder;
    /**
     * Outer group holding the header and rows. refreshView hides it when the list is empty and
     * shows it otherwise.
     */
    private LinearLayout _attachmentGroup;

    /**
     * Built once in createView and handed out unchanged by getOptionsMenu.
     */
    private PageOptionsMenu _optionsMenu;
    /**
     * Counts the sources that still owe data for one refresh. It is created lazily in
     * refreshPageContent and dropped in dataAvailableFromProvider once every source has reported,
     * so the next refresh starts a fresh count.
     */
    private ComponentRefreshSynchronizer _componentSynchronizer;
    /**
     * Stays null when attachment info is provided or when the factory returns no provider;
     * refreshPageContent then fetches nothing.
     */
    private DataProvider _dataProvider;

    private static final boolean _displayAttachmentsSize = false;

    // URI of offline database table where attachment values are stored
    private String _inboxFoldersDbStorageUri = "db:DBCgo/D0_11499_DB118";
    private String _otherFoldersDbStorageUri = "db:DBCgo/D0_11499_DB67";

    // URI of remote record which contains the datasoure info for updating the offline database table
    private String _inboxFoldersDataSourceURL = "^rdsrc^${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB118&cgo.fpo=1";
    /**
     * Used for emails outside the inbox that are not online-only; getresolvedDatasource picks it
     * when _belongsToInbox is false.
     */
    private String _otherFoldersDataSourceURL = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB67_2&emailId=${ITEMID}";

    /**
     * Chosen ahead of both folder URLs whenever the email record is online-only, regardless of
     * _belongsToInbox.
     */
    private String _onlineRecordsDataSourceURL = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB50_63&emailId=${ITEMID}";

    // Statement used to select the attachments files for an email from offline database table
    private String _emailDbSelect = "SELECT * from ^!^!^TBLNAME^!^!^  where (EmailId='%s') order by Name ASC";
    // 1 to 1 mapping between offline database table and webservice result
    private String _emailDataMap = "EmailId:EmailId,Name:Name,Size:Size,Id:Id";

    // URI of offline database table where attachment is stored
    private String _eventsDbStorageUri = "db:DBCgo/D0_11499_DB103";
    // URI of remote record which contains the datasoure info for updating the offline database table
    private String _eventsDataSourceURL = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB103_62&eventId=${ITEMID}";
    // Statement used to select the attachment file for an event from offline database table
    private String _eventsDbSelect = "SELECT * from ^!^!^TBLNAME^!^!^  where (EmailId='%s') order by Name ASC";
    // 1 to 1 mapping between offline database table and webservice result
    private String _eventsDataMap = "EmailId:EmailId,Name:Name,Size:Size,Id:Id";

    // URI of offline database table where attachment is stored
    private String _tasksDbStorageUri = "db:DBCgo/D0_11499_DB82";
    // URI of remote record which contains the datasoure info for updating the offline database table
    private String _tasksDataSourceURL = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB82_61&taskId=${ITEMID}";
    // Statement used to select the attachment file for a task from offline database table
    private String _tasksDbSelect = "SELECT * from ^!^!^TBLNAME^!^!^  where (EmailId='%s') order by Name ASC";
    // 1 to 1 mapping between offline database table and webservice result
    private String _tasksDataMap = "EmailId:EmailId,Name:Name,Size:Size,Id:Id";

    /**
     * One ContentValues per attachment, keyed Id, Name, Size and, from the four-argument
     * addAttachmentInfo, Type. Provider data replaces the whole list; it is set to null in
     * cleanUpIfPossible.
     */
    private ArrayList<ContentValues> _emailAttachments = new ArrayList<ContentValues>();

    /**
     * Shared with every ComponentRefreshSynchronizer this page creates; cleanUpIfPossible drops
     * it.
     */
    private PageRefreshSynchronizer _pageRefreshSynchronizer = new PageRefreshSynchronizer();

    /**
     * Set only by cleanUpIfPossible. Every entry point that touches views, the provider or _vm
     * checks it first.
     */
    private boolean _pageIsDying;

    /**
     * Only consulted in email mode, to pick the inbox URL and table over the other-folders ones.
     */
    private boolean _belongsToInbox = false;

    /**
     * When true, no mapper is registered, no local table is chosen for emails, fetches ignore the
     * local storage supplier on load, and a progress dialog is shown while fetching.
     */
    private boolean _isOnlineOnlyRecord = false;

    /**
     * Fixed for the life of the page; each getter and action builder branches on it, and the menu
     * click handler routes EmlAttachments to a separate handler.
     */
    private AbuseMeAs _abuseMode;

    /**
     * Non-null only while the online-fetch dialog is showing; dismissProgessDialog clears it.
     */
    private ProgressIndicator _progressIndicator;

    private static final boolean _previewFileOnline = false;
    private static final boolean _useGenericFileTypeIcon = false;


    /**
     * The page id goes to the parent page and is later used as the provider owner and synchronizer
     * key; setEmailId must still be called before createView.
     */
    public EmailAttachmentsPage(String id, AbuseMeAs abusemode) {
        super(id);
        _pageIsDying = false;
        _abuseMode = abusemode;
    }

    /**
     * Builds the openFile action for the current mode, resolves pool variables in it and runs it
     * on the page's VM. The record and attachment ids travel in the replaceable items, not in the
     * string, so only configuration variables are resolved here. Modes without a template, such as
     * NotesAttachment, return without running anything. Failures are logged at debug level rather
     * than thrown.
     */
    private void _previewEmailAttachmentClickListener(String emailId, String attachmentId) {
        try {
            ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();

            actionReplaceableItems.getStorageForOthers().put("${ITEMID}", emailId); // Id of the email record
            actionReplaceableItems.getStorageForOthers().put("${ATTID}", attachmentId); // Id of the attachment for the email record

            String downloadAndOpenAttachmentAction = "";
            // The three templates differ in the server method and in whether the id parameter is
            // named EmailId, eventId or taskId.
            if (_abuseMode == AbuseMeAs.NoMoreAbusePlease) { // If abuse is used in email attachments page
                downloadAndOpenAttachmentAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB16_1&n=Name&b=ByteArray&EmailId=${ITEMID}&AttachmentId=${ATTID},2)";
            } else if
                    (_abuseMode == AbuseMeAs.EventAttachment) { // If "event attachments page" abuses "emails attachments page" to show the attachment of an event
                downloadAndOpenAttachmentAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB104_50&n=Name&b=ByteArray&eventId=${ITEMID}&AttachmentId=${ATTID},2)";
            } else if (_abuseMode == AbuseMeAs.TaskAttachment){ // If "task attachments page" abuses "emails attachments page" to show the attachment of a task
                downloadAndOpenAttachmentAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB83_54&n=Name&b=ByteArray&taskId=${ITEMID}&AttachmentId=${ATTID},2)";
            } else {
                return;
            }

            downloadAndOpenAttachmentAction = VariableResolver.getInstance()
                    .resolveVariables(downloadAndOpenAttachmentAction, VariablesPool.getInstance());

            _vm.executeAction("", downloadAndOpenAttachmentAction, actionReplaceableItems);
        } catch (Exception e) {
            Timber.d("Error previewing file offline:" + e.getMessage());
        }
    }

    /**
     * Same shape as the other attachment action builders; it differs only in the trailing openFile
     * argument. The menu's Download item calls it for every non-EML mode and every extension.
     */
    private void _downloadEmailAttachmentClickListener(String emailId, String attachmentId) {
        try
        {
            //Download attachment action
            ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();

            actionReplaceableItems.getStorageForOthers().put("${ITEMID}", emailId);
            actionReplaceableItems.getStorageForOthers().put("${ATTID}", attachmentId);

            String downloadAttachmentAction = "";

            if(_abuseMode == AbuseMeAs.NoMoreAbusePlease)
            {
                downloadAttachmentAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB16_1&n=Name&b=ByteArray&EmailId=${ITEMID}&AttachmentId=${ATTID},0)";
            }
            else if(_abuseMode == AbuseMeAs.EventAttachment)
            {
                downloadAttachmentAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB104_50&n=Name&b=ByteArray&eventId=${ITEMID}&AttachmentId=${ATTID},0)";
            }
            else if(_abuseMode == AbuseMeAs.TaskAttachment)
            {
                downloadAttachmentAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB83_54&n=Name&b=ByteArray&taskId=${ITEMID}&AttachmentId=${ATTID},0)";
            }
            else
            {
                return;
            }

            downloadAttachmentAction = VariableResolver.getInstance().resolveVariables(downloadAttachmentAction, VariablesPool.getInstance());

            _vm.executeAction("", downloadAttachmentAction, actionReplaceableItems);

        } catch (Exception e) {
            // Errors are swallowed; the stack trace is printed only in builds with logging
            // enabled.
            if (CompilationConfiguration.isLoggingEnabled()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used for both Preview and Download-and-open when the extension matches the VCF string
     * resource, so contact files go through this template instead of the generic open action.
     */
    private void _downloadVCFFileAttachmentClickListener(String emailId, String attachmentId) {
        try {
            //Download attachment action
            ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();

            actionReplaceableItems.getStorageForOthers().put("${ITEMID}", emailId);
            actionReplaceableItems.getStorageForOthers().put("${ATTID}", attachmentId);

            String downloadAttachmentAction = "";

            if (_abuseMode == AbuseMeAs.NoMoreAbusePlease) {
                downloadAttachmentAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB16_1&n=Name&b=ByteArray&EmailId=${ITEMID}&AttachmentId=${ATTID},6)";
            } else if
                    (_abuseMode == AbuseMeAs.EventAttachment) { // If "event attachments page" abuses "emails attachments page" to show the attachment of an event
                downloadAttachmentAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB104_50&n=Name&b=ByteArray&eventId=${ITEMID}&AttachmentId=${ATTID},6)";
            } else if (_abuseMode == AbuseMeAs.TaskAttachment){ // If "task attachments page" abuses "emails attachments page" to show the attachment of a task
                downloadAttachmentAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB83_54&n=Name&b=ByteArray&taskId=${ITEMID}&AttachmentId=${ATTID},6)";
            } else {
                return;
            }

            downloadAttachmentAction = VariableResolver.getInstance().resolveVariables(downloadAttachmentAction, VariablesPool.getInstance());

            _vm.executeAction("", downloadAttachmentAction, actionReplaceableItems);

        } catch (Exception e) {
            if (CompilationConfiguration.isLoggingEnabled()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the chosen menu item to a HandleEmlAttachments action and passes the attachment's name
     * and type to it. PREVIEW is the default, so any other item, for example Download-and-unzip,
     * also results in a preview. Type may be null when the row was added without one.
     */
    private void mOpenEMLAttachmentsClickListener(String fileName,String type,MenuItem item) {
        HandleEmlAttachments.Action action = HandleEmlAttachments.Action.PREVIEW;
        if (item.getItemId() == R.id.action_attachemnt_preview)
            action = HandleEmlAttachments.Action.PREVIEW;
        else if (item.getItemId() == R.id.action_attachemnt_download)
            action = HandleEmlAttachments.Action.DOWNLOAD;
        else if (item.getItemId() == R.id.action_attachemnt_download_and_open)
            action = HandleEmlAttachments.Action.DOWNLOAD_AND_OPEN;
        else if (item.getItemId() == R.id.action_attachemnt_download_and_edit)
            action = HandleEmlAttachments.Action.DONWLOAD_AND_EDIT;

        HandleEmlAttachments.handleAction(action, fileName, type, _hostActivity);

    }

    /**
     * Invoke the correct action to download and edit the file
     */
    private void _downloadAndEditAttachmentClickListener(String emailId, String attachmentId) {
        // Unlike its siblings, this method gets the execution context from VirtualMachine rather
        // than the page's _vm field. It is only reached from the Download-and-edit item, which
        // this page shows only when the viewer checks allow editing the extension.
        try {
            //Download and edit attachment action
            ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();

            actionReplaceableItems.getStorageForOthers().put("${ITEMID}", emailId);
            actionReplaceableItems.getStorageForOthers().put("${ATTID}", attachmentId);

            String downloadAndEditFileAction = "";
            if (_abuseMode == AbuseMeAs.NoMoreAbusePlease) {
                downloadAndEditFileAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB16_1&n=Name&b=ByteArray&EmailId=${ITEMID}&AttachmentId=${ATTID},4)";
            } else if
                    (_abuseMode == AbuseMeAs.EventAttachment) { // If "event attachments page" abuses "emails attachments page" to show the attachment of an event
                downloadAndEditFileAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB104_50&n=Name&b=ByteArray&eventId=${ITEMID}&AttachmentId=${ATTID},4)";
            } else if (_abuseMode == AbuseMeAs.TaskAttachment){ // If "task attachments page" abuses "emails attachments page" to show the attachment of a task
                downloadAndEditFileAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB83_54&n=Name&b=ByteArray&taskId=${ITEMID}&AttachmentId=${ATTID},4)";
            } else {
                return;
            }

            downloadAndEditFileAction = VariableResolver.getInstance().resolveVariables(downloadAndEditFileAction, VariablesPool.getInstance());

            VirtualMachine.getVMExecutionContext().executeAction("", downloadAndEditFileAction, actionReplaceableItems);

        } catch (Exception e) {
            if (CompilationConfiguration.isLoggingEnabled()) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Invoke the correct action to download and open the file
     */
    private void _downloadAndOpenEmailAttachmentClickListener(String emailId, String attachmentId) {
        // Called for both the Preview and Download-and-open items whenever the extension is not
        // VCF, so the two menu entries run the same action.
        try {
            //Download and open attachment action
            ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();

            actionReplaceableItems.getStorageForOthers().put("${ITEMID}", emailId);
            actionReplaceableItems.getStorageForOthers().put("${ATTID}", attachmentId);

            String downloadAndOpenAttachmentAction = "";
            if (_abuseMode == AbuseMeAs.NoMoreAbusePlease) {
                downloadAndOpenAttachmentAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB16_1&n=Name&b=ByteArray&EmailId=${ITEMID}&AttachmentId=${ATTID},1)";
            } else if
                    (_abuseMode == AbuseMeAs.EventAttachment) { // If "event attachments page" abuses "emails attachments page" to show the attachment of an event
                downloadAndOpenAttachmentAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB104_50&n=Name&b=ByteArray&eventId=${ITEMID}&AttachmentId=${ATTID},1)";
            } else if (_abuseMode == AbuseMeAs.TaskAttachment){ // If "task attachments page" abuses "emails attachments page" to show the attachment of a task
                downloadAndOpenAttachmentAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB83_54&n=Name&b=ByteArray&taskId=${ITEMID}&AttachmentId=${ATTID},1)";
            } else {
                return;
            }

            downloadAndOpenAttachmentAction = VariableResolver.getInstance()
                    .resolveVariables(downloadAndOpenAttachmentAction, VariablesPool.getInstance());

            _vm.executeAction("", downloadAndOpenAttachmentAction, actionReplaceableItems);

        } catch (Exception e) {
            if (CompilationConfiguration.isLoggingEnabled()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Invoke the correct action to download unzip and open the file
     */
    private void _downloadAndUnzipAttachmentClickListener(String emailId, String attachmentId) {
        // Reached only from the Download-and-unzip item, which is shown only for extensions whose
        // MIME type isSupportedZipExtension accepts.
        try {
            //Download and unzip attachment action
            ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();

            actionReplaceableItems.getStorageForOthers().put("${ITEMID}", emailId);
            actionReplaceableItems.getStorageForOthers().put("${ATTID}", attachmentId);

            String downloadAndUnzipAttachmentAction = "";

            if (_abuseMode == AbuseMeAs.NoMoreAbusePlease) {
                downloadAndUnzipAttachmentAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB16_1&n=Name&b=ByteArray&EmailId=${ITEMID}&AttachmentId=${ATTID},3)";
            } else if
                    (_abuseMode == AbuseMeAs.EventAttachment) {// If "event attachments page" abuses "emails attachments page" to show the attachment of an event
                downloadAndUnzipAttachmentAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB104_50&n=Name&b=ByteArray&eventId=${ITEMID}&AttachmentId=${ATTID},3)";
            } else if (_abuseMode == AbuseMeAs.TaskAttachment){ // If "task attachments page" abuses "emails attachments page" to show the attachment of a task
                downloadAndUnzipAttachmentAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB83_54&n=Name&b=ByteArray&taskId=${ITEMID}&AttachmentId=${ATTID},3)";
            } else {
                return;
            }

            downloadAndUnzipAttachmentAction = VariableResolver.getInstance()
                    .resolveVariables(downloadAndUnzipAttachmentAction, VariablesPool.getInstance());

            _vm.executeAction("", downloadAndUnzipAttachmentAction, actionReplaceableItems);

        } catch (Exception e) {
            if (CompilationConfiguration.isLoggingEnabled()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the record id and the three flags that createView, the getters and refreshPageContent
     * read. Call it before createView, because changing the flags afterwards does not rebuild the
     * menu or the provider.
     */
    public void setEmailId(String emailID, boolean belongsToInboxFolder, boolean isOnlineOnlyRecord, boolean attachmentInfoIsProvided) {
        _emailId = emailID;
        _belongsToInbox = belongsToInboxFolder;
        _isOnlineOnlyRecord = isOnlineOnlyRecord;
        _attachmentInfoIsProvided = attachmentInfoIsProvided;
    }

    /**
     * Appends a row without a Type key; rows are shown in the order they are added, since only
     * provider data is sorted by the select statement.
     */
    public void addAttachmentInfo(String fileName, String fileSize, String fileId) {

        ContentValues attachmentInfo = new ContentValues();
        attachmentInfo.put("Id", fileId);
        attachmentInfo.put("Name", fileName);
        attachmentInfo.put("Size", fileSize);

        _emailAttachments.add(attachmentInfo);
    }

    public void addAttachmentInfo(String fileName, String fileSize, String fileId, String fileType) {

        ContentValues attachmentInfo = new ContentValues();
        attachmentInfo.put("Id", fileId);
        attachmentInfo.put("Name", fileName);
        attachmentInfo.put("Size", fileSize);
        // An empty or missing type leaves the Type key out, so attachment.getAsString("Type")
        // later returns null for that row.
        if (!StringUtils.isEmpty(fileType))
            attachmentInfo.put("Type", fileType);

        _emailAttachments.add(attachmentInfo);
    }

    /**
     * Called by the provider when a source delivers. It first reports the source to the
     * synchronizer and drops the synchronizer once all sources are done, then closes any fetch
     * dialog. Only a bunch with rows for insertion replaces the list and redraws; a null or empty
     * bunch leaves the current rows on screen. Nothing happens once the page is dying.
     */
    @Override
    public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
        if (!_pageIsDying) {

            if (_componentSynchronizer != null) {
                _componentSynchronizer.sourceFinished(provider.getOwner());
            }

            if (_componentSynchronizer != null && _componentSynchronizer.allSourcesFinished()) {
                _componentSynchronizer = null;
            }

            dismissProgessDialog();

            // The list is cleared and refilled wholesale, so rows from an earlier fetch or from
            // addAttachmentInfo are discarded rather than merged.
            if (data != null && data.hasDataForInsertion()) {
                if (data.hasDataForInsertion()) {
                    _emailAttachments.clear();
                    for (ContentValues dataItem : data.getDataForInsertion()) {
                        _emailAttachments.add(dataItem);
                    }
                }

                refreshView();
            }
        }
    }

    /**
     * Stores the activity and VM context, inflates the page layout with a transparent background
     * and sets the title. Menus come before providers, and both read the flags from setEmailId.
     * The view is built empty; rows appear once onLoadFinished or a refresh triggers
     * refreshPageContent.
     */
    @Override
    public void createView(Activity hostActivity, String pageDescription, VirtualMachineExecutionContext vmDataInstance)
            throws JSONException, Exception {

        _hostActivity = hostActivity;
        _vm = vmDataInstance;

        LayoutInflater inflater = hostActivity.getLayoutInflater();
        _pageView = inflater.inflate(R.layout.native_page_email_details_attachments, null);
        _pageView.setBackgroundColor(Color.TRANSPARENT);

        setTitle(_hostActivity.getString(R.string.EMAIL_ATTACHMENTS_PAGE_TITLE));

        createPageMenus();

        initialiseContentProviders();

    }

    /**
     * Indices start at 100 and increase per item added. With a provider, Reload gets 100 and Home
     * 101; with provided info, Reload is skipped and Home gets 100.
     */
    private void createPageMenus() {
        _optionsMenu = new PageOptionsMenu();

        int currentMenuIndex = 100;

        if (!_attachmentInfoIsProvided) {
            OptionsMenuItem reloadMenuitem =
                    new OptionsMenuItem(currentMenuIndex++, 0, "Reload", "reloadattachments");
            reloadMenuitem.setImageSource(NativePagesResourceProvider
                    .getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_refresh,
                            getRequiredWidthForCurrentDensity()));
            _optionsMenu.add(reloadMenuitem);
        }

        OptionsMenuItem returntohomeMenuitem =
                new OptionsMenuItem(currentMenuIndex++, 0,
                        _hostActivity.getString(R.string.HOME_PAGE_MENU_CAPTION), "returntohome");
        returntohomeMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(
                _hostActivity, R.drawable.ic_action_apps, getRequiredWidthForCurrentDensity()));
        _optionsMenu.add(returntohomeMenuitem);

    }

    /**
     * Handles the two menu action names case-insensitively and always returns null, so the caller
     * gets no compiled action back. Unknown names and calls after cleanup do nothing.
     */
    @Override
    public CompiledAction resolveAction(String action) {

        if (!_pageIsDying) {
            if (StringUtils.equalsIgnoreCase(action, "reloadattachments")) {
                refresh();
            } else if (StringUtils.equalsIgnoreCase(action, "returntohome")) {
                _vm.returnToHomeScreen();
            }
        }

        return null;
    }

    /**
     * Rebuilds every row from _emailAttachments. For each row it sets the name and a file-type
     * icon, reads the licence preference, decides from the extension which menu items to offer,
     * and attaches a popup to the row's action button. It then writes the count summary. With no
     * rows, the group is hidden and the row container is left untouched.
     */
    private void refreshView() {

        _attachmentGroup = (LinearLayout) _pageView.findViewById(R.id.emailAttachmentsGroup);
        _attachmentDetailsHolder =
                (LinearLayout) _pageView.findViewById(R.id.emailAttachmentsItemsDetails);

        int numOfAttachments = _emailAttachments.size();
        if (numOfAttachments > 0) {

            // Clears rows from the previous pass so a refresh does not duplicate them.
            _attachmentDetailsHolder.removeAllViews();

            for (final ContentValues attachment : _emailAttachments) {
                LayoutInflater inflater = _hostActivity.getLayoutInflater();
                View attachmentView =
                        inflater.inflate(R.layout.native_page_email_details_attachment_row, null);
                _attachmentDetailsHolder.addView(attachmentView);

                TextView attachmentFileName =
                        (TextView) attachmentView.findViewById(R.id.attachment_filename);
                /**
                 * Set font size
                 */
                attachmentFileName.setTextSize(StyleManager.getNormalFontSize());

                attachmentFileName.setClickable(false);

                String fileName = null;

                // A row with no usable Name keeps the layout's default text and gets the
                // unknown-document icon instead of a type icon.
                if (attachmentHaveValidContentOnField(attachment, "Name")) {
                    fileName = attachment.getAsString("Name");
                }


                if (fileName != null) {
                    attachmentFileName.setText(fileName);
                }

                final ImageView filetypeIcon =
                        (ImageView) attachmentView.findViewById(R.id.icon);

                final ImageButton action = (ImageButton) attachmentView.findViewById(R.id.action);

                if (fileName != null) {

                    filetypeIcon.setImageBitmap(NativePagesResourceProvider
                            .getIconForFileTypeAttachment(
                            GlobalApplicationContext.getGlobalApplicationContext(), fileName,
                            10f));

                } else {

                    filetypeIcon.setImageBitmap(NativePagesResourceProvider.getResizedResource(
                            GlobalApplicationContext.getGlobalApplicationContext(),
                            R.drawable.unknown_document_icon, 10f));
                }

                // The extension is taken from the file name as loaded; for example "Report.PDF"
                // becomes "pdf", so the later resource and zip checks compare lower case.
                final String fileExtention = StringUtils.lowerCase(FilenameUtils.getExtension(fileName));
                EncryptedSharedPreferences prefs =
                        new EncryptedSharedPreferences(GlobalApplicationContext
                                .getGlobalApplicationContext(), GlobalApplicationContext
                                .getGlobalApplicationContext().getSharedPreferences("AppData",
                                        Context.MODE_PRIVATE));

                // The licence flag defaults to false when the preference was never written, which
                // makes the viewer-based checks below fail for that row.
                boolean SmartOfficeLicence = prefs.getBoolean("SmartOfficeLicenceEnable", false);

                final boolean shouldBeHandledBySmartOffice = LocalFoldersContentsPage
                        .decideIfSmartOfficeWillOpenThefile(SmartOfficeLicence, fileExtention);

                // The listener captures this row's attachment and extension, but reads _emailId
                // and _abuseMode only when clicked, so it uses whatever values the page holds
                // then.
                action.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(_hostActivity.getActionBar()
                                .getThemedContext(), action);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.attachments_actions, popup.getMenu());

                        // Zip-like files only get the unzip item switched on here; preview, open
                        // and edit are never enabled for them, because the block below is skipped.
                        if (isSupportedZipExtension(fileExtention)) {
                            popup.getMenu().findItem(R.id.action_attachemnt_download_and_unzip)
                                    .setVisible(true);
                        }

                        if (!isSupportedZipExtension(fileExtention)) {
                            // Preview and Download-and-open are shown when the viewer is turned
                            // off in this build, when it is on and both the licence decision and
                            // the viewer's extension check pass, or when the extension equals the
                            // VCF or EML string resource.
                            if ((CompilationConfiguration.shouldUseSmartOfficeViewer() && shouldBeHandledBySmartOffice
                                    && IPicselViewer.isSupportedExtension(fileExtention))
                                    || !CompilationConfiguration.shouldUseSmartOfficeViewer()
                                    || _hostActivity.getResources().getString(R.string.VCF)
                                    .equalsIgnoreCase(fileExtention)
                                    || _hostActivity.getResources().getString(R.string.EML)
                                    .equalsIgnoreCase(fileExtention)) {

                                popup.getMenu().findItem(R.id.action_attachemnt_preview)
                                        .setVisible(true);
                                popup.getMenu().findItem(R.id.action_attachemnt_download_and_open)
                                        .setVisible(true);
                            }
                            // Editing requires all three: the viewer enabled in this build, the
                            // licence decision for this extension, and the viewer's edit check.
                            // This code only switches items on and never hides one.
                            if (CompilationConfiguration.shouldUseSmartOfficeViewer() && shouldBeHandledBySmartOffice
                                    && IPicselViewer.canEditThisFile(fileExtention)) {

                                popup.getMenu().findItem(R.id.action_attachemnt_download_and_edit)
                                        .setVisible(true);

                            }
                        }

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // In EML mode every item goes to the EML handler with this row's
                                // name and type, bypassing the server-backed actions below.
                                if (_abuseMode == AbuseMeAs.EmlAttachments) {
                                    mOpenEMLAttachmentsClickListener(attachment.getAsString("Name"),
                                            attachment.getAsString("Type"), item);
                                } else {
                                    if (item.getItemId() == R.id.action_attachemnt_preview) {
                                        if (_hostActivity.getResources().getString(R.string.VCF)//preview vcf
                                                .equalsIgnoreCase(fileExtention)) {
                                            _downloadVCFFileAttachmentClickListener(_emailId,
                                                    attachment.getAsString("Id"));
                                        } else {

                                            _downloadAndOpenEmailAttachmentClickListener(_emailId,
                                                    attachment.getAsString("Id"));
                                        }
                                    } else if (item.getItemId() ==
                                            R.id.action_attachemnt_download) {
                                        _downloadEmailAttachmentClickListener(_emailId,
                                                attachment.getAsString("Id"));
                                    } else if (item.getItemId() ==
                                            R.id.action_attachemnt_download_and_open) {
                                        if (_hostActivity.getResources().getString(R.string.VCF)//download and open vcf
                                                .equalsIgnoreCase(fileExtention)) {
                                            _downloadVCFFileAttachmentClickListener(_emailId,
                                                    attachment.getAsString("Id"));
                                        } else {
                                            _downloadAndOpenEmailAttachmentClickListener(_emailId,
                                                    attachment.getAsString("Id"));
                                        }

                                    } else if (item.getItemId() ==
                                            R.id.action_attachemnt_download_and_edit) {

                                        _downloadAndEditAttachmentClickListener(_emailId,
                                                attachment.getAsString("Id"));

                                    } else if (item.getItemId() ==
                                            R.id.action_attachemnt_download_and_unzip) {
                                        _downloadAndUnzipAttachmentClickListener(_emailId,
                                                attachment.getAsString("Id"));
                                    }
                                }
                                // Returning true marks the click as handled for every item,
                                // including ones no branch matched.
                                return true;
                            }


                        });

                        popup.show();
                    }
                });
            }

            TextView attachmentsSummaryText =
                    (TextView) _pageView.findViewById(R.id.emailAttachmentsHeaderSummary);
            /**
             * Set font size
             */
            attachmentsSummaryText.setTextSize(StyleManager.getNormalFontSize());

            // Example: one row shows "1 attachment"; three rows give "3 attachments" via the %d
            // format.
            if (numOfAttachments == 1) {
                attachmentsSummaryText.setText("1 attachment");
            } else {
                attachmentsSummaryText.setText(String.format("%d attachments", numOfAttachments));
            }

            _attachmentGroup.setVisibility(View.VISIBLE);
        } else {
            _attachmentGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the MIME type for the extension and accepts zip or generic binary types. For "zip"
     * this is application/zip; an unknown extension yields null from MimeTypeMap, which the list
     * does not contain, so the answer is false. A fresh list is built on every call.
     */
    private boolean isSupportedZipExtension(String extension) {
        ArrayList<String> zipMimeTypes = new ArrayList<String>();
        zipMimeTypes.add("application/zip");
        zipMimeTypes.add("application/octet-stream");

        MimeTypeMap map = MimeTypeMap.getSingleton();
        String mimetype = map.getMimeTypeFromExtension(extension);
        return zipMimeTypes.contains(mimetype);

    }

    /**
     * Used by the Reload item; passing true tells the provider to skip the local storage supplier,
     * so only remote sources are counted and fetched.
     */
    @Override
    public void refresh() {
        refreshPageContent(true);
    }

    @Override
    public PageOptionsMenu getOptionsMenu() {
        return _optionsMenu;
    }

    /**
     * Sets the dying flag first, so provider callbacks, menu actions and refreshes that arrive
     * later return at their guards instead of touching the fields released below.
     */
    @Override
    public void cleanUpIfPossible() {
        _pageIsDying = true;

        // Release all resources here
        _hostActivity = null;
        _vm = null;
        _pageView = null;
        if (_emailAttachments != null) {
            _emailAttachments.clear();
        }

        _emailAttachments = null;

        _dataProvider = null;
        _pageRefreshSynchronizer = null;
        _componentSynchronizer = null;
    }

    /**
     * Online-only records skip the local storage supplier on the first load, since no table is
     * kept for them; other records include it.
     */
    @Override
    public void onLoadFinished() {

        if (_isOnlineOnlyRecord) {
            refreshPageContent(true);
        } else {
            refreshPageContent(false);
        }
    }

    /**
     * Coming back to the page fetches again, including the local storage supplier.
     */
    @Override
    public void onReturnToPage() {
        refreshPageContent(false);
    }

    @Override
    public void stopProgressIndicators() {
        dismissProgessDialog();
    }

    /**
     * Only runs without provided info. It resolves the data source URL for the current mode,
     * creates a provider for it and the storage URI, sets this page as its owner and consumer, and
     * registers a mapper only when the record is not online-only. A mode without a URL or table
     * leaves the result to the factory; a null provider simply disables fetching.
     */
    private void initialiseContentProviders() {
        if (!_attachmentInfoIsProvided) {

            String resolvedDataSourceURL = getresolvedDatasource();

            String localStorageUri = getLocalStorageUri();
            String datamap = getDataMap();

            _dataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, localStorageUri);

            if (_dataProvider != null) {
                _dataProvider.setOwner(getId());

                _dataProvider.registerConsumer(this);

                // if we require local storage
                if (!_isOnlineOnlyRecord) {

                    DataMapper datamapper = DataMapperFactory.createMapper(localStorageUri, datamap);

                    _dataProvider.registerMapper(datamapper);

                }
            }
        }
    }

    /**
     * Nested choice: email mode picks the online, inbox or other-folders URL in that order of
     * precedence; event and task modes have one URL each; any other mode yields null. The chosen
     * URL is resolved against VariablesPool before it is returned.
     */
    private String getresolvedDatasource() {
        return _abuseMode == AbuseMeAs.NoMoreAbusePlease ? _isOnlineOnlyRecord ?
                VariableResolver.getInstance().resolveVariables(_onlineRecordsDataSourceURL, VariablesPool.getInstance())
                : _belongsToInbox ? VariableResolver.getInstance().resolveVariables(_inboxFoldersDataSourceURL, VariablesPool.getInstance())
                : VariableResolver.getInstance().resolveVariables(_otherFoldersDataSourceURL, VariablesPool.getInstance())
                : _abuseMode == AbuseMeAs.EventAttachment ?
                VariableResolver.getInstance().resolveVariables(_eventsDataSourceURL, VariablesPool.getInstance())
                : _abuseMode == AbuseMeAs.TaskAttachment ?
                VariableResolver.getInstance().resolveVariables(_tasksDataSourceURL, VariablesPool.getInstance())
                : null;
    }

    /**
     * Returns null for online-only emails and for modes with no table, such as NotesAttachment and
     * EmlAttachments. Event and task tables are returned even when their record is online-only.
     */
    private String getLocalStorageUri() {
        String uri = null;
        if (_abuseMode == AbuseMeAs.NoMoreAbusePlease) {
            uri = !_isOnlineOnlyRecord ? (_belongsToInbox ? _inboxFoldersDbStorageUri : _otherFoldersDbStorageUri)
                    : null;
        } else if (_abuseMode == AbuseMeAs.EventAttachment) {
            uri = _eventsDbStorageUri;
        } else if (_abuseMode == AbuseMeAs.TaskAttachment) {
            uri = _tasksDbStorageUri;
        }
        return uri;
    }

    /**
     * Same mode mapping as getDbSelect; modes other than email, event and task give null.
     */
    private String getDataMap() {
        return _abuseMode == AbuseMeAs.NoMoreAbusePlease ? _emailDataMap :
                _abuseMode == AbuseMeAs.EventAttachment ? _eventsDataMap :
                        _abuseMode == AbuseMeAs.TaskAttachment ? _tasksDataMap : null;
    }

    private String getDbSelect() {
        return _abuseMode == AbuseMeAs.NoMoreAbusePlease ? _emailDbSelect :
                _abuseMode == AbuseMeAs.EventAttachment ? _eventsDbSelect :
                        _abuseMode == AbuseMeAs.TaskAttachment ? _tasksDbSelect : null;
    }

    /**
     * With provided info this just redraws. Otherwise it marks the provider as non-differential
     * when it is a LocalAndRemoteDataProvider, tells the synchronizer how many suppliers will
     * answer for this flag, and starts the fetch. Online-only records fetch with no query behind a
     * progress dialog. Other records fetch with the resolved select query, or not at all when the
     * query cannot be built.
     */
    private void refreshPageContent(boolean ignoreLocalStorageProvider) {

        if (!_pageIsDying) {
            if (_attachmentInfoIsProvided) {
                refreshView();
            } else {
                if (_dataProvider != null) {

                    boolean supportDifferential = true;

                    if (_dataProvider instanceof LocalAndRemoteDataProvider) {
                        supportDifferential = false;
                    }

                    // An existing synchronizer is reused, so a refresh started before the previous
                    // one finished updates the same counter instead of starting a new one.
                    if (_componentSynchronizer == null) {
                        _componentSynchronizer =
                                new ComponentRefreshSynchronizer(_pageRefreshSynchronizer);
                    }

                    _componentSynchronizer.setSupportsDifferential(getId(), supportDifferential);
                    // The supplier count depends on the flag; with true, the local storage
                    // supplier is left out of the count, matching what fetchData will query.
                    int numberOfSources = _dataProvider != null ? _dataProvider
                            .getNumberOfRegisteredSuppliers(ignoreLocalStorageProvider) :
                            0;
                    _componentSynchronizer.setNumberOfSources(getId(), numberOfSources);

                    if (_dataProvider != null) {

                        // The dialog opens before the fetch and is closed in
                        // dataAvailableFromProvider or stopProgressIndicators.
                        if (_isOnlineOnlyRecord) { // if we do not need to store the contents on
                            // local db
                            showFetchingOnlineAttachmentDetailsProgressDialog();
                            String resolvedextraParameters = null;

                            // check if we need to provide some extra parameters
                            if (_dataProvider.hasExtraParameters()) {
                                // The record id is substituted first and pool variables second, so
                                // an extra parameter such as "id=${ITEMID}" receives the id before
                                // any remaining configuration variables are resolved.
                                ReplaceableItemsCollection actionReplaceableItems =
                                        new ReplaceableItemsCollection();
                                actionReplaceableItems.getStorageForOthers().put("${ITEMID}",
                                        _emailId);

                                // TODO - what about case when db select has more
                                // than one parameter?
                                resolvedextraParameters = _dataProvider.getExtraParameters();
                                // Replaces ${ITEMID} in parameters
                                resolvedextraParameters =
                                        VariableResolver.getInstance().replaceVariables(
                                                resolvedextraParameters,
                                                actionReplaceableItems.getStorageForOthers());
                                // Resolve variables from VariablesPool
                                resolvedextraParameters =
                                        VariableResolver.getInstance().resolveVariables(
                                                resolvedextraParameters,
                                                VariablesPool.getInstance());
                            }

                            // A null query tells the provider there is no local select for this
                            // record.
                            _dataProvider.fetchData(null, resolvedextraParameters,
                                    ignoreLocalStorageProvider);

                        } else { // if we need to do store the contents on local db

                            // The select template has one %s, filled with the email id by
                            // prepareDbSelectQuery.
                            String dbSelect = getDbSelect();
                            String dbSelectQuery = prepareDbSelectQuery(dbSelect);

                            // A null query means setEmailId was not given an id, and then no fetch
                            // is made and no data will arrive.
                            if (dbSelectQuery != null) {

                                String resolvedDbSelectQuery =
                                        VariableResolver.getInstance().resolveDbQuery(dbSelectQuery,
                                                VariablesPool.getInstance());
                                String resolvedextraParameters = null;

                                // check if we need to provide some extra parameters
                                if (_dataProvider.hasExtraParameters()) {
                                    ReplaceableItemsCollection actionReplaceableItems =
                                            new ReplaceableItemsCollection();
                                    actionReplaceableItems.getStorageForOthers().put("${ITEMID}",
                                            _emailId);

                                    // TODO - what about case when db select has more
                                    // than one parameter?
                                    resolvedextraParameters = _dataProvider.getExtraParameters();
                                    // Replaces ${ITEMID} in parameters
                                    resolvedextraParameters =
                                            VariableResolver.getInstance().replaceVariables(
                                                    resolvedextraParameters,
                                                    actionReplaceableItems.getStorageForOthers());
                                    // Resolve variables from VariablesPool
                                    resolvedextraParameters =
                                            VariableResolver.getInstance().resolveVariables(
                                                    resolvedextraParameters,
                                                    VariablesPool.getInstance());
                                }

                                _dataProvider.fetchData(resolvedDbSelectQuery,
                                        resolvedextraParameters, ignoreLocalStorageProvider);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Returns null for a null id. Single quotes are doubled before formatting, so the id O'Neil
     * becomes EmailId='O''Neil' inside the select.
     */
    private String prepareDbSelectQuery(String dbSelectFormatString) {
        // Quotes in the id are doubled so it stays inside the SQL string literal
        return _emailId == null ? null : String.format(dbSelectFormatString, _emailId.replace("'", "''"));
    }

    /**
     * Delegates to the parent page's check of whether the row holds usable content under the given
     * key.
     */
    private boolean attachmentHaveValidContentOnField(ContentValues attachmentItem,
                                                      String fieldName) {
        return itemHasValidContentOnField(attachmentItem, fieldName);
    }

    /**
     * Shows progress indicator before getting attachment details
     */
    private void showFetchingOnlineAttachmentDetailsProgressDialog() {
        // A new indicator is created on each call, with the fetching message from resources.
        _progressIndicator = new ProgressIndicator(_hostActivity);
        _progressIndicator.showProgressDialog((_hostActivity
                .getResources().getString
                        (R.string.FETCHING_ATTACHMENT_DETAILS_IN_PROGRESS)));
    }

    /**
     * Safe to call repeatedly: the field is nulled after dismissal, so a second call finds nothing
     * to close.
     */
    private void dismissProgessDialog() {
        // Dismiss attachments download progress/loading dialogue
        if (_progressIndicator != null) {
            _progressIndicator.dismiss();
            _progressIndicator = null;
        }
    }

    /**
     * Selects which record type the page serves. Email, event and task each have a data source,
     * table and action templates in this class; NotesAttachment has none, so every getter returns
     * null and the action builders return early; EmlAttachments sends menu picks to
     * HandleEmlAttachments.
     */
    public enum AbuseMeAs {
        NoMoreAbusePlease,
        EventAttachment,
        NotesAttachment,
        TaskAttachment,
        EmlAttachments
    }
}
