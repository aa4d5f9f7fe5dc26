/*
 * Shows one task's stored fields as a native page and offers edit, delete and move actions on it,
 * plus on-demand loading of the task's HTML body. The caller hands in the task row with
 * setTaskDetails, then createView inflates the layout, fills every field from that row in
 * prepareView and builds the options menu. Menu choices arrive through resolveAction; delete and
 * move first ask for confirmation, and onConfirmDialogDismiss runs whichever action its flag
 * marks, sending a script action to the virtual machine and then going back. Tapping the HTML
 * button requests the body, and when the data provider delivers it, a background thread posts a
 * message that renders it in the web view. After cleanUpIfPossible sets _pageIsDying, the guarded
 * handlers, listeners and menu actions do nothing.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.tasks;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.customweb.CustomWebViewClient;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.LiveRefreshInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.PageOptionsMenu;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailAttachmentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import org.json.JSONException;

import timber.log.Timber;

/**
 * The lint warnings silenced here are for calls above the minimum API level and for String.format
 * with the default locale. The page implements RuntimeDialogs.OnDismissListener because both the
 * delete and the move confirmation are shown with this page as listener and report back through
 * onConfirmDialogDismiss.
 */
@SuppressLint({ "NewApi", "DefaultLocale" })
public class TaskDetailsPage extends NativeApplicationPage implements RuntimeDialogs.OnDismissListener {
    // Message code for _taskDetailsEventHandler. It must stay different from
    // TasksMainPage.MOVE_TASK_TO_FOLDER, the code the folder selection page sends back.
    private static final int                RENDER_HTML_BODY             = 1;

    // Bold subject view, filled in prepareView; when the subject is present it also becomes the
    // page title.
    private TextView                        _taskSubject;
    // Looked up and given a click listener only when the task reports an attachment; otherwise it
    // stays null.
    private ImageView                       _attachmentExpander;
    // Group holding the plain-text body; shown by prepareView when only plain text exists, and
    // hidden again once an HTML body is rendered.
    private LinearLayout                    _taskPlainTextContentGroup;
    // One web view serves both bodies: the plain text converted to HTML in prepareView, and the
    // fetched HTML body in the RENDER_HTML_BODY handler case.
    private WebView                         _taskHTMLContent;
    // The task row being shown, supplied by setTaskDetails before createView. Fields are read by
    // key throughout the page; _BodyHTML is written into it when a body arrives, and this same
    // object is passed to the edit page.
    private ContentValues                   _taskDetails;
    // Starts the HTML body fetch; its listener is attached in prepareView whatever body fields the
    // row holds.
    private Button                          _viewHtmlBodyButton;
    // Shown while the HTML body is fetched; dismissProgessDialog closes it and resets the field to
    // null when rendering starts.
    private ProgressIndicator               _progressIndicator;

    // Built once in createView and returned by getOptionsMenu; it is null until createView has
    // run.
    private PageOptionsMenu                 _optionsMenu;

    // Storage URI for the local task store, used both to create the body data provider and to
    // build its mapper. The delete action repeats the same literal inline.
    String                                  _taskDbStorageUri            = "db:DBCgo/D0_11499_DB79";
    // Set after the first HTML button tap so the provider and the live refresh registration are
    // each created only once per page.
    private boolean                         _viewHtmlcontentProvidersInitialised;
    // True when _taskDetails holds an HTML body. prepareView sets it from the row and
    // dataAvailableFromProvider sets it when a body arrives; renderBodyText does nothing while it
    // is false.
    private boolean                         _containsHTMLBody;
    // The %s is filled with the escaped task id by prepareDbSelectQuery. The ^!^!^TBLNAME^!^!^
    // marker is left in place and handed to resolveDbQuery.
    String                                  _dbSelectHtmlBody            = "SELECT _BodyHTML from ^!^!^TBLNAME^!^!^  where [_Id]='%s'";
    // Mapping description handed to DataMapperFactory together with the storage URI. It is a
    // comma-separated list of colon-joined name pairs, and every pair here names the same field on
    // both sides.
    String                                  _dataMap                     = "_Id:_Id,_FolderId:_FolderId,_Subject:_Subject,hasDueDate:hasDueDate,_DueDate:_DueDate,_Priority:_Priority,_IsComplete:_IsComplete,_DateCompleted:_DateCompleted,_IsOverdue:_IsOverdue,_HasAttachment:_HasAttachment,_IsRecurring:_IsRecurring,_numOfDueDays:_numOfDueDays,_Owner:_Owner,hasStartDate:hasStartDate,_StartDate:_StartDate,hasDateCompleted:hasDateCompleted,_Status:_Status,_PercentageComplete:_PercentageComplete,_TotalWork:_TotalWork,_TotalWorkUnit:_TotalWorkUnit,_ActualWork:_ActualWork,_ActualWorkUnit:_ActualWorkUnit,_Mileage:_Mileage,_Billing:_Billing,_Companies:_Companies,_BodyText:_BodyText,_BodyHTML:_BodyHTML";
    // Reads the body from local storage. It stays null until the first HTML button tap, and also
    // if the factory returns null; while null, the refresh hook and the live refresh registration
    // skip their work.
    private DataProvider                    _htmlBodyFetchDataProvider;
    // Registered with the VM on the first body request and kept so that cleanUpIfPossible can
    // unregister the same object.
    private LiveRefreshInfo                 _refreshInfo;

    // Stored by the MOVE_TASK_TO_FOLDER handler case; the name feeds the confirmation question and
    // the id goes into the move action.
    private String                          _taskMoveTargetFolderName, _taskMoveTargetFolderId;

    // Built with the no-argument constructor, so it binds to the looper of the thread that
    // constructs the page. Messages from the render thread and from the folder picker are
    // therefore handled on that thread, which is where the web view and dialogs are touched.
    @SuppressLint("HandlerLeak")
    private Handler                         _taskDetailsEventHandler     = new Handler() {

                                                                            @Override
                                                                            public void handleMessage(Message msg) {
                                                                                // Every message is dropped once the page has been
                                                                                // cleaned up, because _hostActivity and _vm are null
                                                                                // from then on.
                                                                                if (!_pageIsDying) {
                                                                                    switch (msg.what) {
                                                                                        case RENDER_HTML_BODY:
                                                                                            // The progress dialog opened by the HTML button is
                                                                                            // closed before the web view is set up.
                                                                                            dismissProgessDialog();
                                                                                            // Hiding the plain-text group leaves only the web
                                                                                            // view, which now receives the HTML body.
                                                                                            _taskPlainTextContentGroup.setVisibility(View.GONE);
                                                                                            // These settings repeat applyWebviewStyles: no saved
                                                                                            // passwords or form data, JavaScript off, and zoom
                                                                                            // enabled.
                                                                                            WebSettings webViewSettings = _taskHTMLContent.getSettings();
                                                                                            webViewSettings.setSavePassword(false);
                                                                                            webViewSettings.setSaveFormData(false);
                                                                                            webViewSettings.setJavaScriptEnabled(false);
                                                                                            // setDisplayZoomControls exists only from API 11.
                                                                                            // The on-screen zoom buttons are hidden when the
                                                                                            // device reports a multi-touch screen and shown
                                                                                            // otherwise.
                                                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                                                                                boolean supportMultiTouch = _hostActivity.getPackageManager().hasSystemFeature(
                                                                                                        PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
                                                                                                webViewSettings.setDisplayZoomControls(!supportMultiTouch);
                                                                                            }
                                                                                            webViewSettings.setSupportZoom(true);
                                                                                            webViewSettings.setBuiltInZoomControls(true);
                                                                                            // The initial scale is a percentage from
                                                                                            // getWebViewZoom, for example 300 on a density-2.0
                                                                                            // screen with the extra-bigger font preference.
                                                                                            _taskHTMLContent.setInitialScale(getWebViewZoom());
                                                                                            _taskHTMLContent.scrollTo(0, 0);
                                                                                            webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                                                                                            // The application resources directory is the base
                                                                                            // URL, so relative links and images inside the HTML
                                                                                            // resolve against it; the final empty argument is
                                                                                            // the history URL.
                                                                                            String baseURL = FileSystemLocations.getApplicationResourcesDirAbsolutePath();
                                                                                            _taskHTMLContent.loadDataWithBaseURL(baseURL, _taskDetails.getAsString("_BodyHTML"),
                                                                                                    "text/html", "UTF-8", "");
                                                                                            _taskHTMLContent.setVisibility(View.VISIBLE);
                                                                                            break;
                                                                                        // Sent back by the folder picker opened in moveTask,
                                                                                        // carrying the chosen folder's name under FolderName
                                                                                        // and its id under FolderID.
                                                                                        case TasksMainPage.MOVE_TASK_TO_FOLDER: // target folder selected
                                                                                            Bundle folderData = msg.getData();
                                                                                            _taskMoveTargetFolderName = folderData.getString("FolderName");
                                                                                            _taskMoveTargetFolderId = folderData.getString("FolderID");
                                                                                            // Choosing the folder the task is already in,
                                                                                            // compared ignoring case, shows a warning and ends
                                                                                            // here, so no confirmation and no move follow.
                                                                                            if (itemHasValidContentOnField(_taskDetails, "_FolderId")
                                                                                                    && StringUtils.equalsIgnoreCase(_taskDetails.getAsString("_FolderId"), _taskMoveTargetFolderId)) {
                                                                                                RuntimeDialogs
                                                                                                        .displayWarning(
                                                                                                                _hostActivity,
                                                                                                                _hostActivity.getResources()
                                                                                                                        .getString(R.string.CANNOT_MOVE_TASK),
                                                                                                                _hostActivity.getResources()
                                                                                                                        .getString(
                                                                                                                                R.string.PLEASE_CHOOSE_ANOTHER_FOLDER),
                                                                                                                false, 0, null);
                                                                                                break;
                                                                                            }
                                                                                            // The flag must be set before the dialog appears,
                                                                                            // because onConfirmDialogDismiss reads it to learn
                                                                                            // that a move, not a delete, is being confirmed.
                                                                                            _shouldExecuteTaskMove = true;
                                                                                            // The question is built from an English literal with
                                                                                            // the folder name inserted, e.g. a folder named
                                                                                            // Archive gives Move selected task to folder
                                                                                            // 'Archive'?
                                                                                            String confirmationMessage = String.format("Move selected task to folder '%s'?",
                                                                                                    _taskMoveTargetFolderName);
                                                                                            RuntimeDialogs.displayConfirmation(_hostActivity,
                                                                                                    _hostActivity.getResources().getString(R.string.PLEASE_CONFIRM),
                                                                                                    confirmationMessage, TaskDetailsPage.this, false);
                                                                                            break;
                                                                                    }
                                                                                }
                                                                            };
                                                                        };

    // Opens the attachments list for this task. It reuses EmailAttachmentsPage in its
    // TaskAttachment mode, passing the task's _Id where an email id is expected. Any exception
    // while building or showing that page is only logged at debug level.
    private View.OnClickListener            _attachmentExpanderOnClickListener = new View.OnClickListener() {

                                                                                   @Override
                                                                                   public void onClick(View view) {
                                                                                       try {
                                                                                           if (!_pageIsDying) {
                                                                                               EmailAttachmentsPage taskAttachmentsPage = new EmailAttachmentsPage(
                                                                                                       "taskattachments",
                                                                                                       EmailAttachmentsPage.AbuseMeAs.TaskAttachment);
                                                                                               taskAttachmentsPage.setEmailId(_taskDetails.getAsString("_Id"), false, false,
                                                                                                       false);
                                                                                               // The page's view is created before the VM displays
                                                                                               // it, the same order used for the edit page and the
                                                                                               // folder picker.
                                                                                               taskAttachmentsPage.createView(_hostActivity, null, _vm);
                                                                                               _vm.displayPage(taskAttachmentsPage);
                                                                                           }
                                                                                       } catch (Exception e) {
                                                                                           Timber.d("expand attachments "
                                                                                                   + e.getMessage());
                                                                                       }
                                                                                   }
                                                                               };

    // Starts loading the HTML body: it shows a progress dialog, creates the provider and live
    // refresh entry on the first tap only, then hands the VM a script action that sends the
    // request with this task's id.
    private View.OnClickListener            _viewHtmlBodyOnClickListener = new View.OnClickListener() {

                                                                             @Override
                                                                             public void onClick(View view) {
                                                                                 if (!_pageIsDying) {
                                                                                     showFetchingHTMLBodyProgressDialog();
                                                                                     // Provider creation has to come before the live
                                                                                     // refresh registration, because the registration
                                                                                     // reads the provider's local storage path.
                                                                                     if (!_viewHtmlcontentProvidersInitialised) {
                                                                                         initialiseContentProviders();
                                                                                         registerForLiveUpdatesFromPush();
                                                                                         _viewHtmlcontentProvidersInitialised = true;
                                                                                     }
                                                                                     // Without a valid _Id the request is still sent,
                                                                                     // carrying an empty task id.
                                                                                     String taskId = "";
                                                                                     if (itemHasValidContentOnField(_taskDetails, "_Id")) {
                                                                                         taskId = _taskDetails.getAsString("_Id");
                                                                                     }
                                                                                     // ${TASKID} goes into the per-action collection
                                                                                     // passed to executeAction, while the ${CONFIG:...}
                                                                                     // parts of the action are resolved first against
                                                                                     // VariablesPool.
                                                                                     ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
                                                                                     actionReplaceableItems.getStorageForOthers()
                                                                                             .put("${TASKID}", taskId);
                                                                                     // A sendData script action whose URL is built from
                                                                                     // the configured scheme and server plus the task id
                                                                                     // and a log label. Its numeric arguments are 0,0 and
                                                                                     // its caption empty, whereas the move and delete
                                                                                     // actions pass 1,1 and a caption.
                                                                                     String fetchHtmlBodyAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB107_56&taskId=${TASKID}&cgo.log=Get Task HTML body',0,0,'')";
                                                                                     fetchHtmlBodyAction = VariableResolver
                                                                                             .getInstance()
                                                                                             .resolveVariables(fetchHtmlBodyAction,
                                                                                                     VariablesPool.getInstance());
                                                                                     _vm.executeAction("", fetchHtmlBodyAction,
                                                                                             actionReplaceableItems);
                                                                                 }
                                                                             }
                                                                         };

    // These two flags tell the shared confirmation callback which action to run; each is set just
    // before its dialog is shown and cleared in onConfirmDialogDismiss.
    private boolean                         _shouldExecuteTaskMove       = false;
    private boolean                         _shouldExecuteTaskDelete     = false;
    // Set by cleanUpIfPossible. The handler, the click listeners and the menu actions check it
    // first, because _vm and _hostActivity are nulled at the same moment.
    private boolean                         _pageIsDying                 = false;

    // Only stores the page id; no view or data exists until setTaskDetails and createView have
    // been called.
    public TaskDetailsPage(String id) {
        super(id);
    }

    // Returns the web view's initial scale in percent: the font preference picks a ratio, which is
    // multiplied by screen density and 100 and then truncated to an int. For example the
    // extra-bigger preference on density 2.0 gives 1.5 × 2.0 × 100 = 300, and an unknown
    // preference falls back to ratio 1.0, so density 1.5 gives 150.
    private int getWebViewZoom() {
        float density = _hostActivity.getResources().getDisplayMetrics().density;
        int fontPreference = SessionData.getInstance().getUserFontPreference();
        float fontConfigURatio = 1.0f;
        switch (fontPreference) {
            case StyleManager.USER_PREF_TEXT_FONT_SIZE_XTRA_SMALLER:
                fontConfigURatio = 0.8f;
                break;
            case StyleManager.USER_PREF_TEXT_FONT_SIZE_SMALLER:
                fontConfigURatio = 0.9f;
                break;
            case StyleManager.USER_PREF_TEXT_FONT_SIZE_NORMAL:
                fontConfigURatio = 1.0f;
                break;
            case StyleManager.USER_PREF_TEXT_FONT_SIZE_BIGGER:
                fontConfigURatio = 1.2f;
                break;
            case StyleManager.USER_PREF_TEXT_FONT_SIZE_XTRA_BIGGER:
                fontConfigURatio = 1.5f;
                break;
            default:
                fontConfigURatio = 1.0f;
                break;
        }
        return (int) (fontConfigURatio * density * 100.0f);
    }

    // Called when a provider has data. Only a delivery from the body provider that has rows for
    // insertion is used: the first row's _BodyHTML is copied into _taskDetails, the body flag is
    // set and rendering starts. A row without a valid _BodyHTML is ignored.
    @Override
    public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
        if (!_pageIsDying && provider == _htmlBodyFetchDataProvider && data != null && data.hasDataForInsertion()
                && data.hasDataForInsertion()) {
            // Only the first row is read, since the select query picks rows by a single task id.
            ContentValues dataItem = data.getDataForInsertion().get(0);
            if (itemHasValidContentOnField(dataItem, "_BodyHTML")) {
                _taskDetails.put("_BodyHTML", dataItem.getAsString("_BodyHTML"));
                _containsHTMLBody = true;
                renderBodyText();
            }
        }
    }

    // Rendering is handed to a short-lived thread that waits 600 ms and then posts
    // RENDER_HTML_BODY, so the web view is configured on the handler's thread rather than inside
    // the provider callback. If the sleep is interrupted, the message is sent at once. Nothing
    // happens while _containsHTMLBody is false.
    public void renderBodyText() {
        if (_containsHTMLBody) {
            Thread htmlBodyDisplayThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(600);
                    } catch (Exception e) {
                        // ignore exception
                    }
                    _taskDetailsEventHandler.sendEmptyMessage(TaskDetailsPage.RENDER_HTML_BODY);
                }
            };
            htmlBodyDisplayThread.start();
        }
    }

    // Builds four menu items with ids counting up from 100: Edit 100, Delete 101, Move 102 and
    // Home 103. The last string of each item is the action name that resolveAction matches, and
    // each icon is resized to the width required for the current screen density.
    private void createPageMenus() {
        _optionsMenu = new PageOptionsMenu();
        int menuItemId = 100;
        OptionsMenuItem editTaskMenuitem = new OptionsMenuItem(menuItemId++, 0, "Edit", "edittask");
        editTaskMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity,
                R.drawable.ic_action_edit, getRequiredWidthForCurrentDensity()));
        _optionsMenu.add(editTaskMenuitem);
        OptionsMenuItem deleteTaskMenuitem = new OptionsMenuItem(menuItemId++, 0, "Delete", "deletetask");
        deleteTaskMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity,
                R.drawable.ic_action_delete, getRequiredWidthForCurrentDensity()));
        _optionsMenu.add(deleteTaskMenuitem);
        OptionsMenuItem moveTaskMenuitem = new OptionsMenuItem(menuItemId++, 0, "Move", "movetask");
        moveTaskMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity,
                R.drawable.ic_action_move, getRequiredWidthForCurrentDensity()));
        _optionsMenu.add(moveTaskMenuitem);

        // Return to home
        OptionsMenuItem returnToHomeMenuitem = new OptionsMenuItem(menuItemId++, 0,
                _hostActivity.getString(R.string.HOME_PAGE_MENU_CAPTION), "returntohome");
        returnToHomeMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity,
                R.drawable.ic_action_apps, getRequiredWidthForCurrentDensity()));
        _optionsMenu.add(returnToHomeMenuitem);
    }

    // Maps the action names given in createPageMenus to local methods, ignoring case; unknown
    // names do nothing. It returns null for every name, since all the work is done inside this
    // method.
    @Override
    public CompiledAction resolveAction(String action) {
        if (!_pageIsDying) {
            if (StringUtils.equalsIgnoreCase(action, "edittask")) {
                editTask();
            } else if (StringUtils.equalsIgnoreCase(action, "movetask")) {
                moveTask();
            } else if (StringUtils.equalsIgnoreCase(action, "deletetask")) {
                deleteTask();
            } else if (StringUtils.equalsIgnoreCase(action, "returntohome")) {
                // Going home needs no confirmation and is handled entirely by the VM.
                _vm.returnToHomeScreen();
            }
        }
        return null;
    }

    /**
     * Edit task
     */
    private void editTask() {
        try {
            if (!_pageIsDying) {
                String folderId = _taskDetails.getAsString("_FolderId");
                TaskAddEditPage taskEditPage = new TaskAddEditPage("taskcreate", folderId,
                        TaskAddEditPage.TaskEditMode.Edit);
                taskEditPage.setTaskDetails(_taskDetails);
                taskEditPage.createView(_hostActivity, null, _vm);
                _vm.displayPage(taskEditPage);
            }
        } catch (Exception e) {
            Timber.d("edit task:" + e.getMessage());
        }
    }

    /**
     * Move task
     */
    private void moveTask() {
        try {
            if (!_pageIsDying) {
                // The true flag and the handler make TasksMainPage act as a folder picker. Its
                // answer comes back as message TasksMainPage.MOVE_TASK_TO_FOLDER.
                TasksMainPage folderSelectionPage = new TasksMainPage("folderselection", true,
                        _taskDetailsEventHandler);
                folderSelectionPage.createView(_hostActivity, null, _vm);
                _vm.displayPage(folderSelectionPage);
            }
        } catch (Exception e) {
            Timber.d("move task" + e.getMessage());
        }
    }

    // Runs after a move is confirmed. It reads _Id and _Title from the task, using empty strings
    // when they are missing, puts them and the target folder id into the action's replaceable
    // items, resolves the configuration variables and has the VM run the action, then goes back
    // one page. Any exception is swallowed without a message.
    private void proceedWithMoveTask() {
        try {
            String taskId = "";
            String taskTitle = "";
            if (itemHasValidContentOnField(_taskDetails, "_Id")) {
                taskId = _taskDetails.getAsString("_Id");
            }
            if (itemHasValidContentOnField(_taskDetails, "_Title")) {
                taskTitle = _taskDetails.getAsString("_Title");
            }
            ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
            actionReplaceableItems.getStorageForOthers().put("${TASKID}", taskId);
            actionReplaceableItems.getStorageForOthers().put("${SUBJECT}", taskTitle);
            actionReplaceableItems.getStorageForOthers().put("${FOLDERID}", _taskMoveTargetFolderId);
            // ${FOLDERID}, ${TASKID} and ${SUBJECT} have matching entries in
            // actionReplaceableItems, which goes to executeAction together with this string.
            String moveTaskAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB93_53&folderId=${FOLDERID}&TaskId=${TASKID}&cgo.log=Move task ${SUBJECT}.',1,1,'Move task ${SUBJECT}')";
            moveTaskAction = VariableResolver.getInstance().resolveVariables(moveTaskAction,
                    VariablesPool.getInstance());
            _vm.executeAction("", moveTaskAction, actionReplaceableItems);
            // Back navigation follows executeAction directly, so this page closes once the action
            // has been handed to the VM.
            _vm.backPressed(false);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Delete task
     */
    private void deleteTask() {
        String taskTitle = "";
        if (itemHasValidContentOnField(_taskDetails, "_Subject")) {
            taskTitle = _taskDetails.getAsString("_Subject");
        }
        _shouldExecuteTaskDelete = true;
        // The U_WANT_TO_DELETE_TASK resource is a format string with one placeholder, filled with
        // the subject.
        String confirmationMessage = String.format(_hostActivity.getResources()
                .getString(R.string.U_WANT_TO_DELETE_TASK), taskTitle);
        RuntimeDialogs.displayConfirmation(_hostActivity, _hostActivity.getResources().getString(R.string.PLEASE_CONFIRM),
                confirmationMessage, this, false);
    }

    // Runs after a delete is confirmed. Like the move, it fills ${TASKID} and ${SUBJECT} from _Id
    // and _Title, using empty strings when missing, resolves configuration variables, runs the
    // action and goes back; exceptions are swallowed.
    private void proceedWithDeleteTask() {
        try {
            String taskId = "";
            String taskTitle = "";
            if (itemHasValidContentOnField(_taskDetails, "_Id")) {
                taskId = _taskDetails.getAsString("_Id");
            }
            if (itemHasValidContentOnField(_taskDetails, "_Title")) {
                taskTitle = _taskDetails.getAsString("_Title");
            }
            ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
            actionReplaceableItems.getStorageForOthers().put("${TASKID}", taskId);
            actionReplaceableItems.getStorageForOthers().put("${SUBJECT}", taskTitle);
            // Two script commands joined by a semicolon: first a delete in the local task store
            // whose where clause wraps ${TASKID} in _iris_apos; markers, then a sendData request
            // carrying the same id. The local delete comes first in the string.
            String deleteTaskAction = "cgo:delete(True,"
                    + "db:DBCgo/D0_11499_DB79"
                    + ",'[_Id]=_iris_apos;${TASKID}_iris_apos;');cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB78_55&AppointmentId=${TASKID}&cgo.log=Delete task ${SUBJECT}.',1,1,'Delete task ${SUBJECT}')";
            deleteTaskAction = VariableResolver.getInstance().resolveVariables(deleteTaskAction,
                    VariablesPool.getInstance());
            _vm.executeAction("", deleteTaskAction, actionReplaceableItems);
            _vm.backPressed(false);
        } catch (Exception e) {
            // ignore
        }
    }

    // Must run after setTaskDetails, because prepareView reads _taskDetails. _hostActivity and _vm
    // are stored first since prepareView and createPageMenus use both. The default title set here
    // is replaced by the subject in prepareView when one exists.
    @Override
    public void createView(Activity hostActivity, String pageDescription, VirtualMachineExecutionContext vmDataInstance)
            throws JSONException, Exception {

        _hostActivity = hostActivity;
        _vm = vmDataInstance;

        setTitle(_hostActivity.getString(R.string.TASK_DETAILS_PAGE_TITLE));

        LayoutInflater inflater = hostActivity.getLayoutInflater();

        // Inflated with no parent view; the result becomes this page's root view.
        _pageView = inflater.inflate(R.layout.native_page_task_details, null);

        _pageView.setBackgroundColor(Color.TRANSPARENT);

        prepareView();

        createPageMenus();
    }

    // Fills the layout from _taskDetails in a fixed order: overdue line, subject, dates, priority,
    // status, completion, owner, optional groups, attachments and body. Optional groups are hidden
    // with GONE when their field is not valid, and integer flags count as true only when equal to
    // 1.
    @SuppressLint("DefaultLocale")
    private void prepareView() {
        // ------------------------- Overdue / reminder ------------------------
        TextView taskDetailsOverdueInfoLine = (TextView) _pageView.findViewById(R.id.taskDetailsOverdueLine);
        taskDetailsOverdueInfoLine.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        taskDetailsOverdueInfoLine.setTextSize(StyleManager.getBigFontSize());
        // parseColor reads an eight-digit value as #AARRGGBB, so the A0 prefix is the alpha byte
        // and the background is partly transparent.
        taskDetailsOverdueInfoLine.setBackgroundColor(Color.parseColor("#A0" + "FFD700"));
        boolean isComplete, isOverDue, hasDueDate;
        // The value -1 stands for a missing day count and matches none of the conditions below.
        int numOfDueDays = -1;
        String overdueText = null;

        if (itemHasValidContentOnField(_taskDetails, "_IsComplete")
                && (_taskDetails.getAsInteger("_IsComplete") == 1)) {
            isComplete = true;
        } else {
            isComplete = false;
        }
        if (itemHasValidContentOnField(_taskDetails, "_IsOverdue")
                && (_taskDetails.getAsInteger("_IsOverdue")) == 1) {
            isOverDue = true;
        } else {
            isOverDue = false;
        }
        if (itemHasValidContentOnField(_taskDetails, "hasDueDate")
                && (_taskDetails.getAsInteger("hasDueDate") == 1)) {
            hasDueDate = true;
        } else {
            hasDueDate = false;
        }
        if (itemHasValidContentOnField(_taskDetails, "_numOfDueDays")) {
            numOfDueDays = _taskDetails.getAsInteger("_numOfDueDays");
        }

        // The conditions exclude each other, so at most one text is chosen. Examples: not complete
        // and not overdue with 5 days gives Due in 5 days; overdue with 14 gives Overdue by 14
        // days and with 15 The task is overdue. A task not overdue and 15 or more days out, or
        // overdue at 0 days, gets no text.
        if (isComplete) {
            overdueText = "This task has been completed";
        }
        // Only the due-today case also needs hasDueDate; the other cases rely on the day count
        // alone.
        if (!isComplete && !isOverDue && hasDueDate && numOfDueDays == 0) {
            overdueText = "Due today";
        }
        if (!isComplete && !isOverDue && numOfDueDays == 1) {
            overdueText = "Due tomorrow";
        }
        if (!isComplete && !isOverDue && numOfDueDays > 1 && numOfDueDays < 15) {
            overdueText = String.format("Due in %d days", numOfDueDays);
        }
        if (!isComplete && isOverDue && numOfDueDays == 1) {
            overdueText = "Due yesterday";
        }
        if (!isComplete && isOverDue && numOfDueDays > 1 && numOfDueDays < 15) {
            overdueText = String.format("Overdue by %d days", numOfDueDays);
        }
        if (!isComplete && isOverDue && numOfDueDays > 14) {
            overdueText = "The task is overdue";
        }

        // With no text the view keeps the visibility the layout gives it.
        if (overdueText != null) {
            taskDetailsOverdueInfoLine.setText(overdueText);
            taskDetailsOverdueInfoLine.setVisibility(View.VISIBLE);
        }

        // ------------------------- Subject ------------------------
        _taskSubject = (TextView) _pageView.findViewById(R.id.taskDetailsSubject);
        _taskSubject.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        _taskSubject.setTextSize(StyleManager.getBigFontSize());
        // The subject also replaces the page title set in createView.
        if (itemHasValidContentOnField(_taskDetails, "_Subject")) {
            _taskSubject.setText(_taskDetails.getAsString("_Subject"));
            setTitle(_taskDetails.getAsString("_Subject"));
        } else {
            _taskSubject.setText("");
        }

        // ------------------------- start time ------------------------
        TextView taskStartTimeLabel = (TextView) _pageView.findViewById(R.id.taskDetailsStartTimeLabel);
        taskStartTimeLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        taskStartTimeLabel.setTextSize(StyleManager.getNormalFontSize());
        taskStartTimeLabel.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));
        TextView taskStartTime = (TextView) _pageView.findViewById(R.id.taskDetailsStartTimeValue);
        taskStartTime.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        taskStartTime.setTextSize(StyleManager.getNormalFontSize());
        // The date is shown only when hasStartDate is 1. A leading {dt} marker is stripped before
        // formatting, and the formatter receives 1 as its second argument; otherwise None is
        // shown.
        if (itemHasValidContentOnField(_taskDetails, "hasStartDate")
                && (_taskDetails.getAsInteger("hasStartDate") == 1)) {
            String formattedDate = DateTimeFormatter.getInstance().formatDateTime(
                    StringUtils.removeStart(_taskDetails.getAsString("_StartDate"), "{dt}"),
                    1);
            taskStartTime.setText(formattedDate);
        } else {
            taskStartTime.setText("None");
        }

        // ------------------------- due date ------------------------
        TextView taskDueDateLabel = (TextView) _pageView.findViewById(R.id.taskDetailsDueDateLabel);
        taskDueDateLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        taskDueDateLabel.setTextSize(StyleManager.getNormalFontSize());
        taskDueDateLabel.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));
        TextView taskDueDate = (TextView) _pageView.findViewById(R.id.taskDetailsDueDateValue);
        taskDueDate.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        taskDueDate.setTextSize(StyleManager.getNormalFontSize());
        // Same rule as the start date, driven by hasDueDate and _DueDate.
        if (itemHasValidContentOnField(_taskDetails, "hasDueDate")
                && (_taskDetails.getAsInteger("hasDueDate") == 1)) {
            String formattedDate = DateTimeFormatter.getInstance().formatDateTime(
                    StringUtils.removeStart(_taskDetails.getAsString("_DueDate"), "{dt}"),
                    1);
            taskDueDate.setText(formattedDate);
        } else {
            taskDueDate.setText("None");
        }

        // ------------------------- priority ------------------------
        TextView taskPriorityLabel = (TextView) _pageView.findViewById(R.id.taskPriorityLabel);
        taskPriorityLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        taskPriorityLabel.setTextSize(StyleManager.getNormalFontSize());
        taskPriorityLabel.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));
        TextView taskPriority = (TextView) _pageView.findViewById(R.id.taskPriorityValue);
        taskPriority.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        taskPriority.setTextSize(StyleManager.getNormalFontSize());
        // Priority codes 0, 1 and 2 show Low, Normal and High; a missing value shows Normal, and
        // any other number leaves the view's text unchanged.
        if (itemHasValidContentOnField(_taskDetails, "_Priority")) {
            int priority = _taskDetails.getAsInteger("_Priority");
            if (priority == 0) {
                taskPriority.setText("Low");
            } else if (priority == 1) {
                taskPriority.setText("Normal");
            } else if (priority == 2) {
                taskPriority.setText("High");
            }
        } else {
            taskPriority.setText("Normal");
        }

        // ------------------------- status ------------------------
        TextView taskStatusLabel = (TextView) _pageView.findViewById(R.id.taskStatusLabel);
        taskStatusLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        taskStatusLabel.setTextSize(StyleManager.getNormalFontSize());
        taskStatusLabel.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));
        TextView taskStatus = (TextView) _pageView.findViewById(R.id.taskStatusValue);
        taskStatus.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        taskStatus.setTextSize(StyleManager.getNormalFontSize());
        // Status codes 0 to 4 show the five labels; a missing value shows Not Started, and any
        // other number leaves the text unchanged.
        if (itemHasValidContentOnField(_taskDetails, "_Status")) {
            int status = _taskDetails.getAsInteger("_Status");
            if (status == 0) {
                taskStatus.setText("Not Started");
            } else if (status == 1) {
                taskStatus.setText("In progress");
            } else if (status == 2) {
                taskStatus.setText("Completed");
            } else if (status == 3) {
                taskStatus.setText("Waiting on others");
            } else if (status == 4) {
                taskStatus.setText("Deferred");
            }
        } else {
            taskStatus.setText("Not Started");
        }

        // ------------------------- % complete ------------------------
        TextView taskPercentageCompleteLabel = (TextView) _pageView.findViewById(R.id.taskCompletionLabel);
        taskPercentageCompleteLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        taskPercentageCompleteLabel.setTextSize(StyleManager.getNormalFontSize());
        taskPercentageCompleteLabel.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));
        TextView taskPercentComplete = (TextView) _pageView.findViewById(R.id.taskCompletionValue);
        taskPercentComplete.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        taskPercentComplete.setTextSize(StyleManager.getNormalFontSize());
        // _PercentageComplete holds a step rather than a percent, each step worth 25: step 3 shows
        // 75 and step 4 shows 100. A missing value shows 0, and steps outside 0 to 4 leave the
        // text unchanged.
        if (itemHasValidContentOnField(_taskDetails, "_PercentageComplete")) {
            int percentageStep = _taskDetails.getAsInteger("_PercentageComplete");
            if (percentageStep == 0) {
                taskPercentComplete.setText("0");
            } else if (percentageStep == 1) {
                taskPercentComplete.setText("25");
            } else if (percentageStep == 2) {
                taskPercentComplete.setText("50");
            } else if (percentageStep == 3) {
                taskPercentComplete.setText("75");
            } else if (percentageStep == 4) {
                taskPercentComplete.setText("100");
            }
        } else {
            taskPercentComplete.setText("0");
        }

        // ------------------------- owner ------------------------
        TextView taskOwnerLabel = (TextView) _pageView.findViewById(R.id.taskOwnerLabel);
        taskOwnerLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        taskOwnerLabel.setTextSize(StyleManager.getNormalFontSize());
        taskOwnerLabel.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));
        TextView taskOwner = (TextView) _pageView.findViewById(R.id.taskOwnerValue);
        taskOwner.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        taskOwner.setTextSize(StyleManager.getNormalFontSize());
        // When _Owner is not valid the value view keeps its layout text.
        if (itemHasValidContentOnField(_taskDetails, "_Owner")) {
            taskOwner.setText(_taskDetails.getAsString("_Owner"));
        }

        // ------------- completion date --------------------------------
        LinearLayout taskDateCompletedGroup = (LinearLayout) _pageView.findViewById(R.id.taskDateCompletedGroup);
        // The group is hidden when hasDateCompleted is missing or not 1. In the second case the
        // label and value are still styled and filled, only not visible.
        if (!itemHasValidContentOnField(_taskDetails, "hasDateCompleted")) {
            taskDateCompletedGroup.setVisibility(View.GONE);
        } else // has date completed field, if says yes. Then we show. Otherwise hide.
        {
            boolean hasDateCompleted = _taskDetails.getAsInteger("hasDateCompleted") == 1;
            if (!hasDateCompleted) {
                taskDateCompletedGroup.setVisibility(View.GONE);
            }
            TextView taskDateCompletedLabel = (TextView) _pageView.findViewById(R.id.taskDateCompletedLabel);
            taskDateCompletedLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            taskDateCompletedLabel.setTextSize(StyleManager.getNormalFontSize());
            taskDateCompletedLabel.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));
            TextView taskCompletedDate = (TextView) _pageView.findViewById(R.id.taskDateCompletedValue);
            taskCompletedDate.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            taskCompletedDate.setTextSize(StyleManager.getNormalFontSize());

            String formattedDate = DateTimeFormatter.getInstance().formatDateTime(
                    StringUtils.removeStart(_taskDetails.getAsString("_DateCompleted"), "{dt}"),
                    1);
            taskCompletedDate.setText(formattedDate);
        }

        // --------------------- total work ------------------------------
        LinearLayout taskTotalWorkGroup = (LinearLayout) _pageView.findViewById(R.id.taskTotalWorkGroup);
        // A zero total also hides the group, yet the value text is still set. A valid unit is
        // appended after a space, so 8 with unit hours shows 8 hours.
        if (!itemHasValidContentOnField(_taskDetails, "_TotalWork")) {
            taskTotalWorkGroup.setVisibility(View.GONE);
        } else {
            int totalWork = _taskDetails.getAsInteger("_TotalWork");
            if (totalWork == 0) {
                taskTotalWorkGroup.setVisibility(View.GONE);
            }
            TextView taskTotalWorkLabel = (TextView) _pageView.findViewById(R.id.taskTotalWorkLabel);
            taskTotalWorkLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            taskTotalWorkLabel.setTextSize(StyleManager.getNormalFontSize());
            taskTotalWorkLabel.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));
            TextView taskTotalWork = (TextView) _pageView.findViewById(R.id.taskTotalWorkValue);
            taskTotalWork.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            taskTotalWork.setTextSize(StyleManager.getNormalFontSize());
            taskTotalWork
                    .setText(_taskDetails.getAsString("_TotalWork")
                            + (itemHasValidContentOnField(_taskDetails, "_TotalWorkUnit") ? (" " + _taskDetails
                                    .getAsString("_TotalWorkUnit")) : ""));
        }

        // ---------------- actual work group -----------------------------------
        LinearLayout taskActualWorkGroup = (LinearLayout) _pageView.findViewById(R.id.taskActualWorkGroup);
        // Same rules as total work: a missing or zero value hides the group, and a valid unit is
        // appended after a space.
        if (!itemHasValidContentOnField(_taskDetails, "_ActualWork")) {
            taskActualWorkGroup.setVisibility(View.GONE);
        } else {
            int actualWork = _taskDetails.getAsInteger("_ActualWork");
            if (actualWork == 0) {
                taskActualWorkGroup.setVisibility(View.GONE);
            }
            TextView taskActualWorkLabel = (TextView) _pageView.findViewById(R.id.taskActualWorkLabel);
            taskActualWorkLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            taskActualWorkLabel.setTextSize(StyleManager.getNormalFontSize());
            taskActualWorkLabel.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));
            TextView taskActualWork = (TextView) _pageView.findViewById(R.id.taskActualWorkValue);
            taskActualWork.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            taskActualWork
                    .setTextSize(StyleManager.getNormalFontSize());
            taskActualWork
                    .setText(_taskDetails.getAsString("_ActualWork")
                            + (itemHasValidContentOnField(_taskDetails, "_ActualWorkUnit") ? (" " + _taskDetails
                                    .getAsString("_ActualWorkUnit")) : ""));

        }

        // --------------------- mileage -------------------------------------
        LinearLayout taskMilageGroup = (LinearLayout) _pageView.findViewById(R.id.taskMilageGroup);
        // Mileage, billing and companies are shown as plain strings and hidden only when their
        // field is not valid; no zero check applies to them.
        if (!itemHasValidContentOnField(_taskDetails, "_Mileage")) {
            taskMilageGroup.setVisibility(View.GONE);
        } else {
            TextView taskMilageLabel = (TextView) _pageView.findViewById(R.id.taskMilageLabel);
            taskMilageLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            taskMilageLabel.setTextSize(StyleManager.getNormalFontSize());
            taskMilageLabel.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));
            TextView taskMileage = (TextView) _pageView.findViewById(R.id.taskMilageValue);
            taskMileage.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            taskMileage
                    .setTextSize(StyleManager.getNormalFontSize());
            taskMileage.setText(_taskDetails.getAsString("_Mileage"));
        }

        // ------------------ billing info ---------------------------
        LinearLayout taskBillingInfoGroup = (LinearLayout) _pageView.findViewById(R.id.taskBillingInfoGroup);
        if (!itemHasValidContentOnField(_taskDetails, "_Billing")) {
            taskBillingInfoGroup.setVisibility(View.GONE);
        } else {
            TextView taskBillingInfoLabel = (TextView) _pageView.findViewById(R.id.taskBillingInfoLabel);
            taskBillingInfoLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            taskBillingInfoLabel.setTextSize(StyleManager.getNormalFontSize());
            taskBillingInfoLabel.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));
            TextView taskBilling = (TextView) _pageView.findViewById(R.id.taskBillingInfoValue);
            taskBilling.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            taskBilling.setTextSize(StyleManager.getNormalFontSize());
            taskBilling.setText(_taskDetails.getAsString("_Billing"));
        }

        LinearLayout taskCompanyInfoGroup = (LinearLayout) _pageView.findViewById(R.id.taskCompanyInfoGroup);
        if (!itemHasValidContentOnField(_taskDetails, "_Companies")) {
            taskCompanyInfoGroup.setVisibility(View.GONE);
        } else {
            TextView taskCompanyInfoLabel = (TextView) _pageView.findViewById(R.id.taskCompanyInfoLabel);
            taskCompanyInfoLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            taskCompanyInfoLabel.setTextSize(StyleManager.getNormalFontSize());
            taskCompanyInfoLabel.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));
            TextView taskCompanyInfo = (TextView) _pageView.findViewById(R.id.taskCompanyInfoValue);
            taskCompanyInfo.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            taskCompanyInfo.setTextSize(StyleManager.getNormalFontSize());
            taskCompanyInfo.setText(_taskDetails.getAsString("_Companies"));
        }
        // -------------- attachments --------------------------------
        LinearLayout attachmentGroup = (LinearLayout) _pageView.findViewById(R.id.taskDetailsAttachmentsGroup);
        // The group shows only when _HasAttachment is present and equals 1.
        if (_taskDetails.containsKey("_HasAttachment") && (_taskDetails.getAsInteger("_HasAttachment") == 1)) {
            attachmentGroup.setVisibility(View.VISIBLE);
            TextView attachmentsSummaryText = (TextView) _pageView
                    .findViewById(R.id.taskDetailsAttachmentsHeaderSummary);
            attachmentsSummaryText.setTextSize(StyleManager.getNormalFontSize());
            String attachmentText = "Attachments";
            // AttachmentsCount is not in _dataMap and comes only from the row passed in; without
            // it the summary reads Attachments. A count of 1 gives 1 attachment, and any other
            // count, including 0, uses the plural form, e.g. 3 attachments.
            if (_taskDetails.containsKey("AttachmentsCount") && _taskDetails.getAsInteger("AttachmentsCount") != null) {
                int numOfAttachments = _taskDetails.getAsInteger("AttachmentsCount");
                if (numOfAttachments == 1) {
                    attachmentText = "1 attachment";
                } else {
                    attachmentText = String.format("%d attachments", numOfAttachments);
                }
            }
            attachmentsSummaryText.setText(attachmentText);
            _attachmentExpander = (ImageView) _pageView.findViewById(R.id.taskDetailsAttachmentsHeaderExpander);
            // Both the expander icon and the whole group open the attachments page through the
            // same listener.
            _attachmentExpander.setOnClickListener(_attachmentExpanderOnClickListener);
            _attachmentExpander.setClickable(true);
            attachmentGroup.setOnClickListener(_attachmentExpanderOnClickListener);
        } else {
            attachmentGroup.setVisibility(View.GONE);
        }
        // An HTML body already in the row is only flagged here; prepareView itself never renders
        // it.
        _containsHTMLBody = itemHasValidContentOnField(_taskDetails, "_BodyHTML");
        boolean containsPlainTextBody = itemHasValidContentOnField(_taskDetails, "_BodyText");
        _taskHTMLContent = (WebView) _pageView.findViewById(R.id.taskDetailHTMLBody);
        // The custom client receives the activity and the VM, so navigation inside either body is
        // handled by it.
        _taskHTMLContent.setWebViewClient(new CustomWebViewClient(_hostActivity, _vm));
        _taskPlainTextContentGroup = (LinearLayout) _pageView.findViewById(R.id.taskDetailsPlainTextBodyGroup);
        _viewHtmlBodyButton = (Button) _pageView.findViewById(R.id.taskDetailsViewHTMLTextButton);
        _viewHtmlBodyButton.setOnClickListener(_viewHtmlBodyOnClickListener);
        // Plain text is shown only when no HTML body exists. Linkify adds link spans for web
        // addresses, emails, phone numbers and map addresses, Html.toHtml turns the spans into
        // anchors and escaped text, and the result is wrapped in a body element and loaded into
        // the web view.
        if ((!_containsHTMLBody) && (containsPlainTextBody)) {
            _taskPlainTextContentGroup.setVisibility(View.VISIBLE);
            applyWebviewStyles(_taskHTMLContent);
            Spannable spannableBodyText = new SpannableString(_taskDetails.getAsString("_BodyText"));
            Linkify.addLinks(spannableBodyText, Linkify.ALL);
            String htmlText = "<body>" + Html.toHtml(spannableBodyText) + "</body>";
            _taskHTMLContent.loadData(htmlText, "text/html", "UTF-8");
            _taskHTMLContent.setVisibility(View.VISIBLE);
        }
    }

    // Applies to the plain-text body the same settings the RENDER_HTML_BODY case applies to the
    // HTML body: password and form-data saving off, JavaScript off, zoom on with the scale from
    // getWebViewZoom, scrolled to the top, normal layout.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void applyWebviewStyles(WebView webview) {
        WebSettings webViewSettings = webview.getSettings();
        webViewSettings.setSavePassword(false);
        webViewSettings.setSaveFormData(false);
        webViewSettings.setJavaScriptEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            boolean supportMultiTouch = _hostActivity.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
            webViewSettings.setDisplayZoomControls(!supportMultiTouch);
        }
        webViewSettings.setSupportZoom(true);
        webViewSettings.setBuiltInZoomControls(true);
        webview.setInitialScale(getWebViewZoom());
        webview.scrollTo(0, 0);
        webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    }

    // No work is done here; the body is re-read only through nativeRefreshable_RefreshLocalOnly.
    @Override
    public void refresh() {
    }

    @Override
    public PageOptionsMenu getOptionsMenu() {
        return _optionsMenu;
    }

    // The dying flag is set first so later messages and clicks do nothing, and live refresh is
    // unregistered before _vm is nulled because the unregister call goes through _vm.
    @Override
    public void cleanUpIfPossible() {
        _pageIsDying = true;
        unRegisterFromPushLiveUpdates();
        _vm = null;
        _hostActivity = null;
    }

    @Override
    public void onLoadFinished() {
    }

    @Override
    public void onReturnToPage() {
    }

    // Stores the row itself; it must be set before createView, and later values such as _BodyHTML
    // are written into this same object.
    public void setTaskDetails(ContentValues selectedTask) {
        _taskDetails = selectedTask;
    }

    // Creates a fresh indicator on each call; dismissProgessDialog closes whichever one was
    // created last.
    private void showFetchingHTMLBodyProgressDialog() {
        _progressIndicator = new ProgressIndicator(_hostActivity);
        _progressIndicator.showProgressDialog(
                _hostActivity.getResources().getString(R.string.FETCHING_HTML_BODY_IN_PROGRESS), true);
    }

    // Resetting the field after dismissing makes a repeated call do nothing.
    private void dismissProgessDialog() {
        if (_progressIndicator != null) {
            _progressIndicator.dismiss();
            _progressIndicator = null;
        }
    }

    // Creates the body provider from the storage URI with no data source URL, names this page as
    // owner and consumer so deliveries reach dataAvailableFromProvider, and attaches a mapper
    // built from _dataMap. If the factory returns null, nothing is registered.
    private void initialiseContentProviders() {
        String resolvedDataSourceURL = null; // data source URL is left unresolved
        _htmlBodyFetchDataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, _taskDbStorageUri);
        if (_htmlBodyFetchDataProvider != null) {
            _htmlBodyFetchDataProvider.setOwner(getId());
            _htmlBodyFetchDataProvider.registerConsumer(this);
            DataMapper datamapper = DataMapperFactory.createMapper(_taskDbStorageUri, _dataMap);
            _htmlBodyFetchDataProvider.registerMapper(datamapper);
        }
    }

    // Registers a live refresh entry keyed by this page's id for the provider's local storage
    // path, only when both the provider and that path exist; the entry is kept in _refreshInfo for
    // later unregistering.
    private void registerForLiveUpdatesFromPush() {
        if (_htmlBodyFetchDataProvider != null) {
            String localStoragePath = _htmlBodyFetchDataProvider.getLocalStoragePath();
            if (localStoragePath != null) {
                _refreshInfo = new LiveRefreshInfo(getId(), getId(), localStoragePath);
                _vm.registerLiveRefreshItem(_refreshInfo);
            }
        }
    }

    // Does nothing when no entry was registered, for example when the HTML button was never
    // tapped.
    private void unRegisterFromPushLiveUpdates() {
        if (_refreshInfo != null) {
            _vm.unRegisterLiveRefreshItem(_refreshInfo);
        }
    }

    // Re-reads the body from local storage: builds the select for this task's id, resolves it with
    // resolveDbQuery and asks the provider to fetch, with this page registered as its consumer.
    // Nothing happens before the provider exists or when the task has no valid _Id.
    @Override
    public void nativeRefreshable_RefreshLocalOnly() {
        if (_htmlBodyFetchDataProvider != null) {
            String dbSelectQuery = prepareDbSelectQuery(_dbSelectHtmlBody);
            if (dbSelectQuery != null) {
                String resolvedDbSelectQuery = VariableResolver.getInstance().resolveDbQuery(dbSelectQuery,
                        VariablesPool.getInstance());
                _htmlBodyFetchDataProvider.fetchData(resolvedDbSelectQuery, null, false);
            }
        }
    }

    // Returns null when the task has no valid _Id, which makes the caller skip the fetch. Example:
    // an id of a'b ends the query with where [_Id]='a''b'.
    private String prepareDbSelectQuery(String dbSelectFormatString) {
        if (!itemHasValidContentOnField(_taskDetails, "_Id")) {
            return null;
        }
        // escape quotes so the id stays inside the SQL string literal
        return String.format(dbSelectFormatString, _taskDetails.getAsString("_Id").replace("'", "''"));
    }

    // Nothing is done when an alert dialog closes.
    @Override
    public void onAlertDialogDismiss(int callerId, boolean abortApplication) {
    }

    // Cancelling clears both flags. Each flag is cleared before its action
    // runs, so the action is not repeated by a later confirmation.
    @Override
    public void onConfirmDialogDismiss(boolean confirmed) {
        // Only a confirmed dialog runs an action; the move flag is checked before the delete flag.
        if (confirmed) {
            if (_shouldExecuteTaskMove) {
                _shouldExecuteTaskMove = false;
                proceedWithMoveTask();
            }
            if (_shouldExecuteTaskDelete) {
                _shouldExecuteTaskDelete = false;
                proceedWithDeleteTask();
            }
        } else {
            _shouldExecuteTaskMove = false;
            _shouldExecuteTaskDelete = false;
        }
    }

    // Version dialogs need no handling on this page.
    @Override
    public void onVersionDialogDismiss(boolean getVersionNow) {
    }

    // A cancelled dialog leaves both action flags as they are; only onConfirmDialogDismiss clears
    // them.
    @Override
    public void onDialogCancelled() {
    }
}
