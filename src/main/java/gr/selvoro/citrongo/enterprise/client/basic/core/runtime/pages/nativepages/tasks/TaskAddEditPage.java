/*
 * Shows a form for creating a new task or editing an existing one, posts it through the runtime's
 * virtual machine and, when editing, also updates the task row in the local database. createView
 * stores the host activity and VM, then prepareView binds the text fields, date pickers, three
 * spinners, attachment group and buttons. In Edit mode prepareView reads _taskDetails, so
 * setTaskDetails must be called first. Saving validates the subject and dates, builds URL-encoded
 * form data, places it in a postData action template and hands the result to the VM, with upload
 * jobs for local attachments of new tasks. A modified flag set by text watchers and attachment
 * changes, plus the spinner values in Edit mode, decides whether cancel or back first asks for
 * confirmation through the dialog dismiss callbacks.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ContentValuesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ActionInterpreter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.PageOptionsMenu;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities.EmbeddedAttachmentUtilities;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.FilesAndFoldersMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.SharedFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.SharedFoldersMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileJob;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.GeneralPurposeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.TimeAndDatePickerDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;

import timber.log.Timber;

/**
 * Implements the dialog dismiss listener so that the discard confirmation opened by the cancel
 * button or by back reports its answer to onConfirmDialogDismiss.
 */
@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class TaskAddEditPage extends NativeApplicationPage implements
		RuntimeDialogs.OnDismissListener {

	// New posts a create form whose fields include the folder id and attachment lists; Edit posts
	// an update form keyed by the task id, also writes the local row and hides the attach button.
	public enum TaskEditMode {
		New,
		Edit
	}

	// Fixed by the constructor; every save, validation and cancel path branches on it.
	private TaskEditMode _editMode;
	
	private Button _saveButton;
	private Button _cancelButton;
	private EditText _taskSubject;
	private EditText _taskStartTimeText;
	private ImageView _pickStartTimeButton;
	private EditText _taskDueDateText;
	private ImageView _pickDueDateButton;
	private EditText _taskDescription;

	// Holds the selected status spinner position, 0 to 4, matching _taskStatusItems; this index,
	// not the label, is what gets posted and stored locally.
	private int _taskStatus;
	String[] _taskStatusItems = { "Not started", "In progress", "Completed",
			"Waiting on others", "Deferred" };

	// Selected priority position, 0 to 2, matching _taskPriorityItems.
	private int _taskPriority;
	String[] _taskPriorityItems = { "Low", "Normal", "High" };

	// Holds the spinner position, not the percentage: choosing "50" stores 2, and that 2 is what
	// is posted and written to _PercentageComplete.
	private int _percentageComplete;
	String[] _taskCompleteItems = { "0", "25", "50", "75", "100" };

	// Start timestamp in milliseconds, refreshed from the field's tag by saveTask; 0 means no
	// start date was picked.
	private long _startDateTimestamp = 0;
	// Due timestamp in milliseconds, refreshed from the field's tag by saveTask; 0 means no due
	// date.
	private long _endDateTimestamp = 0;

	// Sent as the hfldFolderId field when creating a task; Edit mode does not post it.
	private String _taskFolderId = null;
	// Row values of the task being edited; the page reads _Id, _Subject, _StartDate, _DueDate,
	// _BodyText, _Status, _Priority, _PercentageComplete, hasStartDate and hasDueDate from it.
	private ContentValues _taskDetails;

	private static final boolean _supportLocalFilesInAttachments = true;
	private LinearLayout _attachmentGroup;
	private TextView _attachedFilesHeadersummary;
	private ImageView _attachmentGroupExpander;
	private View _attachmentGroupSeparator;
	private LinearLayout _attachmentItemsGroup;
	private Button _attachButton;
	// Created on the first added attachment; each entry pairs with one row view in
	// _attachmentItemsGroup whose tag is that same AttachmentInfo object.
	private ArrayList<AttachmentInfo> _attachments;
	// Mirrors whether the item list is shown, so the expander click knows whether to collapse or
	// expand.
	private boolean _attachmentGroupIsExpanded;

	// Running total of attachment sizes as parsed by computeFileSize: increased for each added
	// row, decreased for each removed one, and formatted into the group header.
	private double _totalSizeOfAttachments;

	/******************************************************************************************************************
	 * HOOKS FOR RECEIVING DATA FROM THE LOCAL SHARED FOLDER PICKER
	 *****************************************************************************************************************/
	private String _attachedFileName;
	// The three _attached* fields pass the last picked file from the handler to
	// addNewAttachmentItem, so they must be assigned before that call.
	private String _attachedFileSize;
	private String _attachedFileId;

	// Only SharedFoldersContentsPage.FILE_FOR_ATTACHMENT_SELECTED, a picked attachment, is
	// handled; other codes are ignored. The file id, name
	// and size must all be non-empty, or the file is refused with a toast.
	private Handler _attachmentSelectedHandler = new Handler() {
		// Messages are ignored once the page is dying, so a late selection cannot touch views that
		// are no longer used.
		public void handleMessage(Message msg) {
			if (!_pageIsDying) {
				switch (msg.what) {
				// An attachment was picked
				case SharedFoldersContentsPage.FILE_FOR_ATTACHMENT_SELECTED:

					// The picker sends all three values as strings under the bundle keys "fileid",
					// "filename" and "filesize".
					final String fileId = msg.getData().getString("fileid");
					final String fileName = msg.getData()
							.getString("filename");
					final String filesize = msg.getData().getString("filesize");

					if(fileId != null && fileId.length() > 0 && fileName != null && fileName.length() > 0 && filesize !=null && filesize.length() > 0){
						// Marking the data as modified makes a later cancel or back ask for
						// confirmation before the attachment is dropped.
						_taskDataIsModified = true;
						_attachedFileName = fileName;
						_attachedFileSize = filesize;
						_attachedFileId = fileId;
						// The row is added first so that updateAttachmentGroupState counts the new
						// entry and includes its size in the header.
						addNewAttachmentItem();
						updateAttachmentGroupState();				
					}
					else
						Toast.makeText(_hostActivity, "Cannot attach file...", Toast.LENGTH_LONG).show();
					break;
				}
			}
		}
	};

	// Appends one attachment built from the _attached* fields: records it in _attachments,
	// inflates a row with a file-type icon, a "name (size)" label and a remove button, and adds
	// its size to the total. The header and group visibility are left to
	// updateAttachmentGroupState, which callers run next.
	private void addNewAttachmentItem() {

		if (_attachments == null)
			_attachments = new ArrayList<AttachmentInfo>();

		AttachmentInfo attachmentInfo = new AttachmentInfo(_attachedFileName,_attachedFileSize, _attachedFileId);
		_attachments.add(attachmentInfo);

		LayoutInflater inflater = _hostActivity.getLayoutInflater();
		View attachmentRow = inflater.inflate(
				R.layout.native_page_email_compose_attachment, null);
		ImageView fileIcon = (ImageView) attachmentRow.findViewById(R.id.emailComposeAttachmentFileHeaderClip);
		TextView fileName = (TextView) attachmentRow.findViewById(R.id.emailComposeAttachmentsFileHeaderSummary);
		ImageView attachmentRemover = (ImageView) attachmentRow.findViewById(R.id.emailComposeAttachmentFileRemove);

		// The icon is chosen from the file name's type; with no name the generic unknown-document
		// icon is used.
		if (_attachedFileName != null) {
			Bitmap fileTypeIcon = NativePagesResourceProvider.getIconForFileTypeAttachment(_hostActivity,_attachedFileName, 10.0F);
			fileIcon.setImageBitmap(fileTypeIcon);
		} else
			fileIcon.setImageBitmap(NativePagesResourceProvider.getResizedResource(_hostActivity,R.drawable.unknown_document_icon, 10.0F));

		fileName.setTextSize(StyleManager.getNormalFontSize());
		// The size text is shown as received, for example "plan.pdf (120 KB)".
		fileName.setText(String.format("%s (%s)", _attachedFileName,
				_attachedFileSize));

		attachmentRemover
				.setOnClickListener(_attachmentRemoverOnClickListener);
		attachmentRemover.setClickable(true);
		// The remove button carries its row and the row carries its AttachmentInfo, so the shared
		// remover listener can find both from the clicked view alone.
		attachmentRemover.setTag(attachmentRow);

		attachmentRow.setTag(attachmentInfo);
		_attachmentItemsGroup.addView(attachmentRow);
		// computeFileSize turns the size text into the number that is summed here and later
		// formatted for the header.
		_totalSizeOfAttachments += EmbeddedAttachmentUtilities
				.computeFileSize(_attachedFileSize);
	}

	private void updateAttachmentGroupState() {

		// With no attachments left, the group is hidden and the page stays marked as modified. With one
		// or more, the header shows the count and total size, for example "2 attachments (...)".
		if (_attachments == null || _attachments.size() <= 0) {

			// The group header itself is hidden, and hideAttachments also resets the expander icon
			// and state for the next attachment.
			_attachmentGroup.setVisibility(View.GONE);

			hideAttachments();
			_taskDataIsModified = true;
		} else {
			String formattedSize = GeneralPurposeFormatter
					.formatFilesize(_totalSizeOfAttachments);
			int numberOfAttachments = _attachments.size();

			// Exactly one attachment takes the singular wording; any other count uses "%d
			// attachments".
			if (numberOfAttachments == 1)
				_attachedFilesHeadersummary.setText(String.format(
						"1 attachment (%s)", formattedSize));
			else
				_attachedFilesHeadersummary.setText(String.format(
						"%d attachments (%s)", numberOfAttachments, formattedSize));

			_attachmentGroup.setVisibility(View.VISIBLE);

			// After every add or remove the item list is expanded so the change is visible.
			showAttachments();
			_taskDataIsModified = true;
		}

	}

	// Expands the item list and separator, switches the expander to its "less" icon and records
	// the expanded state used by the expander toggle.
	private void showAttachments() {
		_attachmentGroupSeparator.setVisibility(View.VISIBLE);
		_attachmentItemsGroup.setVisibility(View.VISIBLE);
		_attachmentGroupExpander
				.setImageResource(R.drawable.ic_action_expand_less);
		_attachmentGroupIsExpanded = true;
	}

	// Collapses the item list and separator, switches the expander to its "more" icon and records
	// the collapsed state.
	private void hideAttachments() {
		_attachmentGroupSeparator.setVisibility(View.GONE);
		_attachmentItemsGroup.setVisibility(View.GONE);
		_attachmentGroupExpander
				.setImageResource(R.drawable.ic_action_expand_more);
		_attachmentGroupIsExpanded = false;

	}

	// Holds one attachment's name, size text and id; it does not override equals, so removing it
	// from _attachments matches this exact object.
	private class AttachmentInfo {
		private String _attachedFileName;
		private String _attachedFileSize;
		private String _attachedFileId;

		public AttachmentInfo(String fileName, String filesize, String fileId) {
			_attachedFileName = fileName;
			_attachedFileSize = filesize;
			_attachedFileId = fileId;
		}

		public String getAttachmentName() {
			return _attachedFileName;
		}

		public String getAttachmentSize() {
			return _attachedFileSize;
		}

		public String getAttachmentId() {
			return _attachedFileId;
		}

		/**
		 * An id that starts with "/data/" and contains the internal storage root path is a device
		 * file; such files are sent as upload jobs, while all other ids go into the id and name
		 * lists of the form.
		 */
		public boolean isLocalFile() {
			return StringUtils.startsWith(_attachedFileId, "/data/")
					&& StringUtils
							.contains(
									_attachedFileId,
									FileSystemLocations
											.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root));
		}
	}

	// Only records the mode and folder; no views exist until createView runs.
	public TaskAddEditPage(String pageID, String taskFolderId, TaskEditMode editMode) {
		super(pageID);
		_editMode = editMode;
		_taskFolderId = taskFolderId;
	}

	// Hides the soft keyboard using each of the four text fields' window tokens; called before
	// dialogs, saving and opening the file picker.
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) _hostActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_taskSubject.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(_taskDueDateText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(_taskStartTimeText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(_taskDescription.getWindowToken(), 0);
	}

	// Validates the form and, when it passes, creates or updates the task. Errors on the subject
	// and due fields are cleared first so only the current problem is marked.
	protected void saveTask() {

		_taskSubject.setError(null);
		_taskDueDateText.setError(null);
		// Both timestamps are reread from the fields' picker tags; a field with no tag yields ""
		// and so a timestamp of 0.
		String startTs = getTimeStampFromTimePickerField(_taskStartTimeText, _startDateTimestamp);
		_startDateTimestamp = startTs.length() > 0 ? Long.parseLong(startTs) : 0;
		String endTs = getTimeStampFromTimePickerField(_taskDueDateText, _endDateTimestamp);
		_endDateTimestamp = endTs.length() > 0 ? Long.parseLong(endTs) : 0;

		// A subject made only of spaces counts as empty and blocks saving.
		if (_taskSubject.getText().toString().trim().equalsIgnoreCase("")) {
			_taskSubject.setError(_hostActivity
					.getString(R.string.SUBJECT_CANNOT_BE_EMPTY_ERROR_TEXT));
			_taskSubject.requestFocus();
		} else if (_endDateTimestamp != 0 && _startDateTimestamp > _endDateTimestamp) {
			_taskDueDateText.setError(_hostActivity
					.getString(R.string.SELECT_DATE));
			_taskDueDateText.requestFocus();
		} else if (_endDateTimestamp > _startDateTimestamp
				&& _startDateTimestamp == 0) {
			_taskStartTimeText.setError(_hostActivity
					.getString(R.string.SELECT_DATE));
			_taskStartTimeText.requestFocus();
		} else {
			Toast.makeText(_hostActivity, "Saving task", Toast.LENGTH_SHORT)
					.show();
			if (_editMode == TaskEditMode.New)
				createNewTask();
			else if (_editMode == TaskEditMode.Edit)
				saveEditedTask();
		}
	}

	// In Edit mode, compares the spinner values with the stored _Status, _Priority and
	// _PercentageComplete as well as the modified flag; in New mode only the flag counts, because
	// spinners start at 0 and do not set it.
	private boolean containsUnsavedModifications() {
		boolean containsModifications = false;
		if (_editMode == TaskEditMode.Edit) {

			int previousStatus = 0;
			if (_taskDetails != null)
				previousStatus = _taskDetails.getAsInteger("_Status");

			int previousPriority = 0;
			if (_taskDetails != null)
				previousPriority = _taskDetails.getAsInteger("_Priority");

			int previousPercentageComplete = 0;
			if (_taskDetails != null)
				previousPercentageComplete = _taskDetails
						.getAsInteger("_PercentageComplete");

			if (_taskDataIsModified || _taskStatus != previousStatus
					|| _taskPriority != previousPriority
					|| _percentageComplete != previousPercentageComplete)
				containsModifications = true;
		} else
			containsModifications = _taskDataIsModified;
		return containsModifications;
	}

	// Gives each local attachment a form key numbered from 1 in list order, e.g. the second local
	// file gets the suffix "_002_". Returns null when there are no attachments, and an empty map
	// when none of them are local.
	private HashMap<String, AttachmentInfo> getLocalAttachmentJobMapping() {
		HashMap<String, AttachmentInfo> mapping = null;
		if (_attachments != null && _attachments.size() != 0) {
			mapping = new HashMap<String, TaskAddEditPage.AttachmentInfo>();
			int currentAttachmentId = 1;
			for (AttachmentInfo attachment : _attachments) {
				if (!attachment.isLocalFile())
					continue;

				// Local file field key, suffixed with the local
				// attachment's three-digit number
				String fieldIdTemplate = "LocalFileAPA91bFxLP135gB0c";
				fieldIdTemplate += "_%03d_";

				fieldIdTemplate = String.format(fieldIdTemplate,
						currentAttachmentId);
				mapping.put(fieldIdTemplate, attachment);

				currentAttachmentId++;
			}
		}
		return mapping;
	}

	// Builds the three local-file fields appended to the form. With no mapping each field is
	// empty; with keys K1 and K2 the Binary field becomes "K1.Binary=,K2.Binary=", and likewise
	// for FileName and DateTime. Keys follow HashMap order, not their numbering.
	private String getLocalAttachmentsList(
			HashMap<String, AttachmentInfo> attachmentMapping) {
		String attachmentsList = "";
		if (attachmentMapping == null || attachmentMapping.size() == 0) {
			// Create "empty" attachments list
			attachmentsList = "&LocalFile50_11499_.Binary=&LocalFile50_11499_.FileName=&LocalFile50_11499_.DateTime=";
		} else {
			StringBuilder attachmentsListFormData = new StringBuilder();

			StringBuilder serializedBinaries = new StringBuilder();
			StringBuilder serializedFileNames = new StringBuilder();
			StringBuilder serializedFileDates = new StringBuilder();

			for (String streamKey : attachmentMapping.keySet()) {

				String dataKey = streamKey;
				dataKey += ".Binary=";

				serializedBinaries.append(dataKey).append(",");

				String fileName = streamKey;
				fileName += ".FileName=";

				serializedFileNames.append(fileName).append(",");

				String fileDate = streamKey;
				fileDate += ".DateTime=";
				serializedFileDates.append(fileDate).append(",");
			}
			String serializedBinariesStr = serializedBinaries.toString();
			// Each builder ends with a separator after its last key, which is trimmed so the list
			// holds only the keys joined by commas.
			if (StringUtils.endsWith(serializedBinariesStr, ",")) {
				serializedBinariesStr = StringUtils.removeEnd(
						serializedBinariesStr, ",");
			}

			String serializedFileNamesStr = serializedFileNames.toString();
			if (StringUtils.endsWith(serializedFileNamesStr, ",")) {
				serializedFileNamesStr = StringUtils.removeEnd(
						serializedFileNamesStr, ",");
			}
			
			String serializedFileDatesStr = serializedFileDates.toString();
			if (StringUtils.endsWith(serializedFileDatesStr, ",")) {
				serializedFileDatesStr = StringUtils.removeEnd(
						serializedFileDatesStr, ",");
			}

			attachmentsListFormData.append(
					"&LocalFile50_11499_.Binary=").append(serializedBinariesStr);
			
			attachmentsListFormData.append(
					"&LocalFile50_11499_.FileName=").append(serializedFileNamesStr);
			
			attachmentsListFormData.append(
					"&LocalFile50_11499_.DateTime=").append(serializedFileDatesStr);
						
			attachmentsList = attachmentsListFormData.toString();
		}

		return attachmentsList;
	}

	// Posts a new task. The modified flag is cleared first so that leaving the page afterwards
	// does not prompt. Exceptions are only logged, so a failed build stays on the page without a
	// message.
	private void createNewTask() {

		try {
			_taskDataIsModified = false;

			String postActionCallMessage = "Create task ${SUBJECT}.";
			// The template keeps ${CONFIG:...}, ${SUBJECT} and %FORMDATA placeholders that are
			// resolved from the item storage and pools below.
			String actionTemplate = "cgo:postData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB137_95&cgo.log=";
			actionTemplate += postActionCallMessage + "',";
			actionTemplate += "%FORMDATA";
			actionTemplate += ",1,1,'";
			actionTemplate += "Create task ${SUBJECT}')";

			ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
			actionReplaceableItems.getStorageForOthers().put("${SUBJECT}",
					_taskSubject.getText().toString());

			ContentValuesPool formValuesDataPool = new ContentValuesPool();

			ContentValues formDataValues = new ContentValues();
			
			// Collect form data and attachments
			HashMap<String, AttachmentInfo> attachmentMapping = getLocalAttachmentJobMapping();
			// ContentValues keeps one value per key, so the value that stays is collectFormData's,
			// which itself ends with the same local-attachment fields.
			formDataValues.put("%FORMDATA",
					String.format("%s", getLocalAttachmentsList(attachmentMapping)));
			formDataValues.put("%FORMDATA",
					collectFormData(attachmentMapping));

			formValuesDataPool.addContentValues(
					"",
					formDataValues);

			// The template is passed first with the form-data pool and then with the global
			// variables pool, collecting replacements into the storage that already holds
			// ${SUBJECT}.
			VariableResolver.getInstance().findReplaceableItems(
					actionTemplate, formValuesDataPool,
					actionReplaceableItems.getStorageForOthers());

			// Resolve named global variable references
			VariableResolver.getInstance().findReplaceableItems(
					actionTemplate, VariablesPool.getInstance(),
					actionReplaceableItems.getStorageForOthers());

			// Any attachment gives a non-null mapping, so the action is compiled and each local
			// file is attached as an upload job under the same key used in the form data; with no
			// attachments the template is executed directly.
			if (attachmentMapping != null) {
				ActionInterpreter actionInterpreter = new ActionInterpreter();
				CompiledAction action = actionInterpreter.parse(actionTemplate,
						actionReplaceableItems);

				for (String streamKey : attachmentMapping.keySet()) {
					AttachmentInfo attachment = attachmentMapping
							.get(streamKey);
					UploadFileJob postingFileJob = new UploadFileJob(
							attachment.getAttachmentId(),
							LocalFileIndexer.getInstance().getFileSize(
									attachment.getAttachmentId()));
					action.addExternalDependency(streamKey, postingFileJob);
				}
				_vm.executeAction(action);
			} else
				_vm.executeAction("", actionTemplate, actionReplaceableItems);

			// The page is left right after the action is handed to the VM, without waiting for its
			// result.
			_vm.backPressed(false);
		} catch (Exception e) {
			Timber.d("createNewTask()" + e.getMessage());
		}
	}

	// Posts the edited task. Attachments are not posted in Edit mode, so the form ends with the
	// empty local-file fields from collectFormData(null).
	private void saveEditedTask() {

		try {
			_taskDataIsModified = false;

			String postActionCallMessage = "Update task ${SUBJECT}.";
			String actionTemplate = "cgo:postData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB84_48&cgo.log=";
			actionTemplate += postActionCallMessage + "',";
			actionTemplate += "%FORMDATA";
			actionTemplate += ",1,1,'";
			actionTemplate += "Update task ${SUBJECT}')";

			ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
			actionReplaceableItems.getStorageForOthers().put("${SUBJECT}",
					_taskSubject.getText().toString());

			ContentValuesPool formValuesDataPool = new ContentValuesPool();

			ContentValues formDataValues = new ContentValues();

			formDataValues.put("%FORMDATA",
					collectFormData(null));

			formValuesDataPool.addContentValues(
					"",
					formDataValues);

			VariableResolver.getInstance().findReplaceableItems(
					actionTemplate, formValuesDataPool,
					actionReplaceableItems.getStorageForOthers());

			// Resolve named global variable references
			VariableResolver.getInstance().findReplaceableItems(
					actionTemplate, VariablesPool.getInstance(),
					actionReplaceableItems.getStorageForOthers());

			_vm.executeAction("", actionTemplate, actionReplaceableItems);

			// The local row is written as well as posted, and the VM then goes back two pages.
			updateTaskLocally();
			_vm.goBackNPages(2);

		} catch (Exception e) {
			Timber.d("saveEditedTask" + e.getMessage());
		}
	}

	// Writes the current form values into the local task row. Single quotes are doubled, so a
	// subject O'Neil becomes 'O''Neil'. A date with no tag is stored as "{dt}" alone. Failures are
	// only logged.
	private void updateTaskLocally() {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("_Subject='");
			// Single quotes are doubled to keep the SQL literals intact
			sb.append(_taskSubject.getText().toString().replace("'", "''"));

			sb.append("',_StartDate='");
			sb.append("{dt}"
					+ getTimeStampFromTimePickerField(_taskStartTimeText,
							_startDateTimestamp));

			sb.append("',_DueDate='");
			sb.append("{dt}"
					+ getTimeStampFromTimePickerField(_taskDueDateText,
							_endDateTimestamp));
			sb.append("',_BodyText='");
			sb.append(_taskDescription.getText().toString().replace("'", "''"));

			sb.append("',_Status='");
			sb.append(String.valueOf(_taskStatus));

			sb.append("',_Priority='");
			sb.append(String.valueOf(_taskPriority));

			sb.append("',_PercentageComplete='");
			sb.append(String.valueOf(_percentageComplete));

			sb.append("'");

			// The row is chosen by _Id from _taskDetails, so this runs only for an edited task
			// that has details.
			String sql = String.format("update D0_11499_DB79 set"
					+ " %s where ([_Id]='%s')", sb.toString(),
					_taskDetails.getAsString("_Id"));

			sb.setLength(0);

			_vm.databaseExecuteSQL("DBCgo", sql);
		} catch (Exception e) {
			Timber.d("updateTaskLocally()" + e.getMessage());
		}
	}

	// Builds URL-encoded UTF-8 form fields whose names differ by mode; dates are sent as "{dt}"
	// plus milliseconds, so 1700000000000 encodes as "%7Bdt%7D1700000000000" and a missing date as
	// "%7Bdt%7D". Status, priority and percentage are sent as spinner positions.
	private String collectFormData(
			HashMap<String, AttachmentInfo> attachmentMapping) {
		String formData;
		try {
			StringBuffer formDataBuilder = new StringBuffer();

			if (_editMode == TaskEditMode.New) {
				// New mode sends the folder id and, for non-local attachments only, comma-joined
				// names and ids.
				formDataBuilder //
						.append("&txtSubject_11499_=") //
						.append(URLEncoder.encode(_taskSubject.getText()
								.toString(), "UTF-8")) //
						.append("&dtpckrStartDate_11499_=") //
						.append(URLEncoder//
								.encode("{dt}"
										+ getTimeStampFromTimePickerField(
												_taskStartTimeText,
												_startDateTimestamp), "UTF-8"))//
						.append("&dtpckrDueDate_11499_=")
						.append(URLEncoder.encode(
								"{dt}"
										+ getTimeStampFromTimePickerField(
												_taskDueDateText,
												_endDateTimestamp), "UTF-8"))//
						.append("&lkAttachment_11499_=")
						.append(URLEncoder.encode(getAttachmentsFileNameList(),
								"UTF-8"))//
						.append("&txtBody_11499_=")
						.append(URLEncoder.encode(_taskDescription.getText()
								.toString(), "UTF-8"))//
						.append("&hfldFolderId_11499_=")
						.append(URLEncoder.encode(_taskFolderId, "UTF-8"))//
						.append("&hdfldAttachmentPath_11499_=")
						.append(URLEncoder
								.encode(getAttachmentsFileIdList(), "UTF-8"))//
						.append("&cmbStatus_11499_=")
						.append(URLEncoder.encode(String.valueOf(_taskStatus),
								"UTF-8"))//
						.append("&cmbPriority_11499_=")
						.append(URLEncoder.encode(String.valueOf(_taskPriority),
								"UTF-8"))//
						.append("&cmbPercent_11499_=")
						.append(URLEncoder.encode(
								String.valueOf(_percentageComplete), "UTF-8"));
			} else if (_editMode == TaskEditMode.Edit) {
				// Edit mode sends the task's _Id and uses differently named date and percentage
				// fields, with no attachment fields.
				formDataBuilder //
						.append("&txtSubject_11499_=") //
						.append(URLEncoder.encode(_taskSubject.getText()
								.toString(), "UTF-8")) //
						.append("&DateTimePicker1_11499_=") //
						.append(URLEncoder//
								.encode("{dt}"
										+ getTimeStampFromTimePickerField(
												_taskStartTimeText,
												_startDateTimestamp), "UTF-8"))//
						.append("&DateTimePicker2_11499_=")
						.append(URLEncoder.encode(
								"{dt}"
										+ getTimeStampFromTimePickerField(
												_taskDueDateText,
												_endDateTimestamp), "UTF-8"))//
						.append("&txtBody_11499_=")
						.append(URLEncoder.encode(_taskDescription.getText()
								.toString(), "UTF-8"))//
						.append("&HiddenField1_11499_=")
						.append(URLEncoder.encode(
								_taskDetails.getAsString("_Id"), "UTF-8"))//
						.append("&cmbStatus_11499_=")
						.append(URLEncoder.encode(String.valueOf(_taskStatus),
								"UTF-8"))//
						.append("&cmbPriority_11499_=")
						.append(URLEncoder.encode(String.valueOf(_taskPriority),
								"UTF-8"))//
						.append("&ComboBox1_11499_=")
						.append(URLEncoder.encode(
								String.valueOf(_percentageComplete), "UTF-8"));
			}

			// The local-file fields come last in both modes, empty when the mapping is null.
			formDataBuilder.append(getLocalAttachmentsList(attachmentMapping));

			formData = formDataBuilder.toString();
		} catch (Exception e) {
			// Any exception while building the form yields empty form data.
			formData = "";
		}

		return formData;
	}

	// Opens the shared folders browser in Attach mode with the page's handler and sets this page
	// as the return page, so a picked file comes back through _attachmentSelectedHandler.
	private View.OnClickListener _attachButtonOnClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			if (!_pageIsDying) {
				try {
					hideSoftKeyboard();
					// Allow file selection from local shared folders
					FilesAndFoldersMainPage fileBrowserPage = new FilesAndFoldersMainPage(
							"sharedfolderspage",
							SharedFoldersMainPage.SelectionMode.Attach,
							_attachmentSelectedHandler);
					fileBrowserPage.createView(_hostActivity, null, _vm);
					fileBrowserPage
							.setOnFolderSelectionReturnPage(getId());
					_vm.displayPage(fileBrowserPage);
				} catch (Exception e) {
					Timber.d("_attachButtonOnClickListener"+e.getMessage());
					}
			}
		}
	};

	// With unsaved changes a confirmation is shown and its answer goes to onConfirmDialogDismiss;
	// without changes the page is left at once.
	private View.OnClickListener _cancelButtonOnClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			if (!_pageIsDying) {
				if (containsUnsavedModifications()) {
					hideSoftKeyboard();
					RuntimeDialogs.displayConfirmation(
							_hostActivity,
							_hostActivity.getResources().getString(
									R.string.TASK_CREATION_CANCEL_TITLE),
							_editMode == TaskEditMode.New ? _hostActivity.getResources().getString(
									R.string.TASK_CREATION_CANCEL_MSG) : _hostActivity.getResources().getString(
											R.string.TASK_EDIT_CANCEL_MSG),
							TaskAddEditPage.this, true);
				}
				else
					_vm.backPressed(false);
			}
		}
	};

	// Hides the keyboard and runs the validation and save path.
	private View.OnClickListener _saveButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (!_pageIsDying) {
				hideSoftKeyboard();
				saveTask();
			}
		}
	};

	// Each picker button is tagged with its date field in prepareView, so one listener serves
	// both; saveTask later reads the picked timestamp from that field's TIMESTAMP_EXTRA tag.
	private View.OnClickListener _datePickOnClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			EditText dateTimeBox = (EditText) view.getTag();
			TimeAndDatePickerDialog dateTimePicker = new TimeAndDatePickerDialog(_hostActivity, dateTimeBox,false, 3);
			
			dateTimePicker.show();
		}
	};

	// Any text change in the four watched fields, including picker updates to the date fields
	// after setup, marks the task as modified.
	private TextWatcher _taskFieldsTextWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable editable) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			_taskDataIsModified = true;
		}
	};

	// Set by text edits and attachment changes; cleared when saving or discarding.
	private boolean _taskDataIsModified;

	// Finds the row from the button's tag and the AttachmentInfo from the row's tag, removes both,
	// subtracts the file size from the total and refreshes the header.
	private View.OnClickListener _attachmentRemoverOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (!_pageIsDying) {
				Toast.makeText(_hostActivity, "Attachment removed",
						Toast.LENGTH_SHORT).show();
				View parentView = (View) view.getTag();
				_attachmentItemsGroup.removeView(parentView);
				AttachmentInfo info = (AttachmentInfo) parentView.getTag();
				if (info != null && _attachments != null)
					_attachments.remove(info);

				_totalSizeOfAttachments -= EmbeddedAttachmentUtilities
						.computeFileSize(info.getAttachmentSize());
				updateAttachmentGroupState();
			}
		}
	};

	// Toggles the attachment item list between shown and hidden.
	private View.OnClickListener _attachmentGroupExpanderOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (!_pageIsDying) {
				if (_attachmentGroupIsExpanded)
					hideAttachments();
				else
					showAttachments();
			}
		}
	};

	// Checked by the click listeners and the attachment handler; while true they do nothing.
	private boolean _pageIsDying = false;

	// Must be called before createView in Edit mode, because prepareView and later saves read
	// these values.
	public void setTaskDetails(ContentValues selectedTask) {
		_taskDetails = selectedTask;
	}

	// Task values arrive through setTaskDetails rather than from a data provider, so provider data
	// is ignored.
	@Override
	public void dataAvailableFromProvider(DataProvider dataProvider,
			DataBunch dataBunch) {

	}

	// Stores the activity and VM before prepareView, which reads both while binding the views.
	@Override
	public void createView(Activity hostActivity, String param,
			VirtualMachineExecutionContext vmDataInstance)
			throws JSONException, Exception {
		_hostActivity = hostActivity;
		_vm = vmDataInstance;
		setTitle(_hostActivity.getString(R.string.NEW_TASK));
		LayoutInflater inflater = hostActivity.getLayoutInflater();
		_pageView = inflater.inflate(R.layout.native_page_task_create, null);
		prepareView();
	}

	// Binds and styles every form control, fills values from _taskDetails in Edit mode, and
	// attaches the listeners and text watchers.
	private void prepareView() {

		TextView subjectLabel = (TextView) _pageView
				.findViewById(R.id.taskCreateSubjectLabel);
		subjectLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		subjectLabel.setTextSize(StyleManager.getNormalFontSize());
		subjectLabel.setTextColor(_vm.getContext().getResources()
				.getColor(R.color.dark_blue));

		_taskSubject = (EditText) _pageView
				.findViewById(R.id.taskCreateSubjectValue);
		_taskSubject.setTextSize(StyleManager.getNormalFontSize());

		if (_editMode == TaskEditMode.Edit) {			

			if (itemHasValidContentOnField(_taskDetails, "_Subject"))
				_taskSubject.setText(_taskDetails.getAsString("_Subject"));

		}

		TextView startLabel = (TextView) _pageView
				.findViewById(R.id.taskCreateStartDateLabel);
		startLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		startLabel.setTextSize(StyleManager.getNormalFontSize());
		startLabel.setTextColor(_vm.getContext().getResources()
				.getColor(R.color.dark_blue));

		_taskStartTimeText = (EditText) _pageView
				.findViewById(R.id.taskCreateStartDateText);
		_taskStartTimeText.setTextSize(StyleManager.getNormalFontSize());
		String startTime = null;
		if (_editMode == TaskEditMode.Edit) {
			// A start date is shown only when hasStartDate is 1; otherwise the field shows "None"
			// and gets no timestamp tag.
			if (itemHasValidContentOnField(_taskDetails, "hasStartDate")
					&& _taskDetails.getAsInteger("hasStartDate").intValue() == 1) {
				String formattedDate = DateTimeFormatter.getInstance()
						.formatDateTime(StringUtils.removeStart(_taskDetails.getAsString("_StartDate"), "{dt}"),1);
				_taskStartTimeText
						.setText(formattedDate);
				startTime = _taskDetails.getAsString("_StartDate");
			} else
				_taskStartTimeText.setText("None");
		}

		// Only a "{dt}" value sets the tag, so in New mode the field starts untagged and saveTask
		// reads 0.
		setTimePickerTextFieldTag(_taskStartTimeText, startTime);

		_pickStartTimeButton = (ImageView) _pageView
				.findViewById(R.id.taskCreateStartDatePickerButton);
		// The button carries its field so _datePickOnClickListener knows which field to fill.
		_pickStartTimeButton.setTag(_taskStartTimeText);
		_pickStartTimeButton.setOnClickListener(_datePickOnClickListener);
		_pickStartTimeButton.setClickable(true);

		TextView dueDateLabel = (TextView) _pageView
				.findViewById(R.id.taskCreateDueDateLabel);
		dueDateLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		dueDateLabel.setTextSize(StyleManager.getNormalFontSize());
		dueDateLabel.setTextColor(_vm.getContext().getResources()
				.getColor(R.color.dark_blue));

		_taskDueDateText = (EditText) _pageView
				.findViewById(R.id.taskCreateDueDateText);
		_taskDueDateText.setTextSize(StyleManager.getNormalFontSize());
		String dueDate = null;
		if (_editMode == TaskEditMode.Edit) {
			// Same rule as the start date, using hasDueDate and _DueDate.
			if (itemHasValidContentOnField(_taskDetails, "hasDueDate")
					&& _taskDetails.getAsInteger("hasDueDate").intValue() == 1) {
				String formattedDate = DateTimeFormatter.getInstance()
						.formatDateTime(StringUtils.removeStart(_taskDetails.getAsString("_DueDate"), "{dt}"),1);
				_taskDueDateText
						.setText(formattedDate);
				dueDate = _taskDetails.getAsString("_DueDate");
			} else
				_taskDueDateText.setText("None");
		}

		setTimePickerTextFieldTag(_taskDueDateText, dueDate);

		_pickDueDateButton = (ImageView) _pageView
				.findViewById(R.id.taskCreateDueDatePickerButton);
		_pickDueDateButton.setTag(_taskDueDateText);
		_pickDueDateButton.setOnClickListener(_datePickOnClickListener);
		_pickDueDateButton.setClickable(true);

		TextView statusLabel = (TextView) _pageView
				.findViewById(R.id.taskCreateStatusLabel);
		statusLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		statusLabel.setTextSize(StyleManager.getNormalFontSize());
		statusLabel.setTextColor(_vm.getContext().getResources()
				.getColor(R.color.dark_blue));

		Spinner taskStatusSelector = (Spinner) _pageView
				.findViewById(R.id.taskCreateStatusSpinner);
		ArrayAdapter<String> taskStatusSelectorItemsArray = new ArrayAdapter<String>(
				_pageView.getContext(), android.R.layout.simple_spinner_item,
				_taskStatusItems);
		taskStatusSelectorItemsArray
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taskStatusSelector.setAdapter(taskStatusSelectorItemsArray);
		taskStatusSelector
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						// Each position is stored as the same number, 0 to 4.
						if (position == 0)
							_taskStatus = 0;
						else if (position == 1)
							_taskStatus = 1;
						else if (position == 2)
							_taskStatus = 2;
						else if (position == 3)
							_taskStatus = 3;
						else if (position == 4)
							_taskStatus = 4;
					};

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// Starts at 0; in Edit mode the spinner is moved to the stored index, which reaches
		// _taskStatus through the listener.
		_taskStatus = 0;

		if (_editMode == TaskEditMode.Edit) {
			// The stored _Status is used directly as a spinner position, so it must be 0 to 4.
			int taskStatus = _taskDetails.getAsInteger("_Status");
			taskStatusSelector.setSelection(taskStatus);
		}

		TextView priorityLabel = (TextView) _pageView
				.findViewById(R.id.taskCreatePriorityLabel);
		priorityLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		priorityLabel.setTextSize(StyleManager.getNormalFontSize());
		priorityLabel.setTextColor(_vm.getContext().getResources()
				.getColor(R.color.dark_blue));

		Spinner taskPrioritySelector = (Spinner) _pageView
				.findViewById(R.id.taskCreatePrioritySpinner);
		ArrayAdapter<String> taskPrioritySelectorItemsArray = new ArrayAdapter<String>(
				_pageView.getContext(), android.R.layout.simple_spinner_item,
				_taskPriorityItems);
		taskPrioritySelectorItemsArray
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taskPrioritySelector.setAdapter(taskPrioritySelectorItemsArray);
		taskPrioritySelector
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						if (position == 0)
							_taskPriority = 0;
						else if (position == 1)
							_taskPriority = 1;
						else if (position == 2)
							_taskPriority = 2;
					};

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		_taskPriority = 0;

		if (_editMode == TaskEditMode.Edit) {
			int taskPriority = _taskDetails.getAsInteger("_Priority");			
			// The stored _Priority is used as a position and must be 0 to 2.
			taskPrioritySelector.setSelection(taskPriority);
		}

		TextView completionLabel = (TextView) _pageView
				.findViewById(R.id.taskCreateCompletePercentageLabel);
		completionLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		completionLabel.setTextSize(StyleManager.getNormalFontSize());
		completionLabel.setTextColor(_vm.getContext().getResources()
				.getColor(R.color.dark_blue));

		Spinner taskCompletedSelector = (Spinner) _pageView
				.findViewById(R.id.taskCreateCompletePercentageSpinner);
		ArrayAdapter<String> taskCompletedSelectorItemsArray = new ArrayAdapter<String>(
				_pageView.getContext(), android.R.layout.simple_spinner_item,
				_taskCompleteItems);
		taskCompletedSelectorItemsArray
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taskCompletedSelector.setAdapter(taskCompletedSelectorItemsArray);
		taskCompletedSelector
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						if (position == 0)
							_percentageComplete = 0;
						else if (position == 1)
							_percentageComplete = 1;
						else if (position == 2)
							_percentageComplete = 2;
						else if (position == 3)
							_percentageComplete = 3;
						else if (position == 4)
							_percentageComplete = 4;
					};

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		_percentageComplete = 0;

		if (_editMode == TaskEditMode.Edit) {
			int taskPercentageComplete = _taskDetails
					.getAsInteger("_PercentageComplete");
			// The stored _PercentageComplete is a position 0 to 4, e.g. 3 selects "75".
			taskCompletedSelector.setSelection(taskPercentageComplete);
		}

		TextView descriptionLabel = (TextView) _pageView
				.findViewById(R.id.taskCreateDescriptionLabel);
		descriptionLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		descriptionLabel.setTextSize(StyleManager.getNormalFontSize());
		descriptionLabel.setTextColor(_vm.getContext().getResources()
				.getColor(R.color.dark_blue));

		_taskDescription = (EditText) _pageView
				.findViewById(R.id.taskCreateDescriptionValue);
		_taskDescription.setTextSize(StyleManager.getNormalFontSize());

		if (_editMode == TaskEditMode.Edit) {

			if (itemHasValidContentOnField(_taskDetails, "_BodyText"))
				_taskDescription.setText(_taskDetails.getAsString("_BodyText"));

		}

		_attachmentGroup = (LinearLayout) _pageView
				.findViewById(R.id.taskCreateAttachmentsGroup);
		_attachedFilesHeadersummary = (TextView) _pageView
				.findViewById(R.id.taskCreateAttachmentsHeaderSummary);
		_attachmentGroupExpander = (ImageView) _pageView
				.findViewById(R.id.taskCreateAttachmentsHeaderExpander);
		_attachmentGroupExpander
				.setOnClickListener(_attachmentGroupExpanderOnClickListener);
		_attachmentGroupExpander.setClickable(true);
		_attachmentGroupSeparator = _pageView
				.findViewById(R.id.taskCreateAttachmentItemsDetailsSeparator);

		_attachmentItemsGroup = (LinearLayout) _pageView
				.findViewById(R.id.taskCreateAttachmentItemsDetails);
		_attachedFilesHeadersummary.setTextSize(StyleManager
				.getNormalFontSize());

		_saveButton = (Button) _pageView
				.findViewById(R.id.taskCreateSaveButton);
		_saveButton.setOnClickListener(_saveButtonOnClickListener);

		_attachButton = (Button) _pageView
				.findViewById(R.id.taskCreateAttachButton);
		_attachButton.setOnClickListener(_attachButtonOnClickListener);

		_cancelButton = (Button) _pageView
				.findViewById(R.id.taskCreateCancelButton);
		_cancelButton.setOnClickListener(_cancelButtonOnClickListener);

		// Edits never carry attachments, so the attach button is removed from the layout.
		if (_editMode == TaskEditMode.Edit)
			_attachButton.setVisibility(View.GONE);

		// Watchers are attached only after the fields are filled, so the loaded values do not
		// count as edits.
		setTextWatcher();

		_taskDataIsModified = false;
	}

	private void setTextWatcher() {
		_taskSubject.addTextChangedListener(_taskFieldsTextWatcher);
		_taskDueDateText.addTextChangedListener(_taskFieldsTextWatcher);
		_taskStartTimeText.addTextChangedListener(_taskFieldsTextWatcher);
		_taskDescription.addTextChangedListener(_taskFieldsTextWatcher);
	}

	// For a value such as "{dt}1700000000000", removes quotes and the "{dt}" marker, shows the
	// date in format 3 and tags the field with 1700000000000. Null, unmarked or non-numeric values
	// leave the field and tag unchanged.
	private void setTimePickerTextFieldTag(EditText timePickerText,
			String timestampValue) {

		if (timestampValue != null
				&& StringUtils.startsWith(timestampValue,
						"{dt}")) {

			timestampValue = StringUtils
					.remove(
							timestampValue,
							"\"");

			timestampValue = StringUtils.replace(timestampValue,
					"{dt}", "");
			try {
				long timestamp = Long.parseLong(timestampValue);
				
				String formattedDate = DateTimeFormatter.getInstance()	
						.formatDateTime(timestamp,3);

				
				timePickerText.setText(formattedDate);
				timePickerText.setTag(TimeAndDatePickerDialog.TIMESTAMP_EXTRA,
						Long.valueOf(timestamp));
			} catch (NumberFormatException e) {
			}
		}
	}

	// Returns the field's TIMESTAMP_EXTRA tag as decimal text, for example "1700000000000", or ""
	// when the tag is missing or not a Long.
	private String getTimeStampFromTimePickerField(EditText timePickerText,
			long valueToBeAssigned) {
		String timestampText = "";
		try {
			Long timeStamp = (Long) timePickerText
					.getTag(TimeAndDatePickerDialog.TIMESTAMP_EXTRA);
			// Fails when the field carries no timestamp tag
			extractYearMonthDayFromTimestamp(timeStamp);
			timestampText = String.valueOf(timeStamp);
		} catch (Exception e) {
			timestampText = "";
		}

		return timestampText;
	}

	// Copies year, month and day from the timestamp into a calendar for the current time and
	// zeroes the 12-hour field, minutes, seconds and milliseconds.
	private long extractYearMonthDayFromTimestamp(long timestampOrigin) {

		Calendar originCal = Calendar.getInstance();
		originCal.setTimeInMillis(timestampOrigin);

		Calendar resultCal = Calendar.getInstance();
		resultCal.set(Calendar.YEAR, originCal.get(Calendar.YEAR));
		resultCal.set(Calendar.MONTH, originCal.get(Calendar.MONTH));
		resultCal.set(Calendar.DAY_OF_MONTH,
				originCal.get(Calendar.DAY_OF_MONTH));
		resultCal.set(Calendar.HOUR, 0);
		resultCal.set(Calendar.MINUTE, 0);
		resultCal.set(Calendar.SECOND, 0);
		resultCal.set(Calendar.MILLISECOND, 0);
		return resultCal.getTimeInMillis();
	}

	// Comma-joins the ids of non-local attachments, e.g. ids A and B give "A,B"; returns "" when
	// there are none.
	private String getAttachmentsFileIdList() {
		String fileIds = "";
		if (_attachments != null && _attachments.size() != 0) {
			StringBuilder fileIdsBuilder = new StringBuilder();
			for (AttachmentInfo attachment : _attachments) {
				if (attachment.isLocalFile())
					continue;
				fileIdsBuilder.append(attachment.getAttachmentId()).append(
						",");
			}
			fileIds = fileIdsBuilder.toString();
			if (StringUtils.endsWith(fileIds, ",")) {
				fileIds = StringUtils.removeEnd(fileIds, ",");
			}
		}

		return fileIds;
	}

	// Comma-joins the names of non-local attachments in list order; returns "" when there are
	// none.
	private String getAttachmentsFileNameList() {
		String fileNames = "";
		if (_attachments != null && _attachments.size() != 0) {
			StringBuilder fileNamesBuilder = new StringBuilder();
			for (AttachmentInfo attachment : _attachments) {
				if (attachment.isLocalFile())
					continue;
				fileNamesBuilder.append(attachment.getAttachmentName()).append(
						",");
			}
			fileNames = fileNamesBuilder.toString();
			if (StringUtils.endsWith(fileNames, ",")) {
				fileNames = StringUtils.removeEnd(fileNames, ",");
			}
		}

		return fileNames;
	}

	@Override
	public void refresh() {

	}

	@Override
	public PageOptionsMenu getOptionsMenu() {
		// The page offers no options menu.
		return null;
	}

	@Override
	public void cleanUpIfPossible() {

	}

	// Puts the cursor in the subject field once the page has loaded.
	@Override
	public void onLoadFinished() {
		_taskSubject.requestFocus();
	}

	@Override
	public void onReturnToPage() {

	}

	@Override
	public void onAlertDialogDismiss(int dialogId, boolean actionApproved) {

	}

	// On approval, resets the flag and the spinner values to the stored ones (0 for a new task) so
	// no later check sees changes, then leaves the page; declining keeps the form as it is.
	@Override
	public void onConfirmDialogDismiss(boolean actionApproved) {
		if (actionApproved) {
			if (_editMode == TaskEditMode.New)
				Toast.makeText(_hostActivity, "Task creation cancelled",
						Toast.LENGTH_LONG).show();
			else
				Toast.makeText(_hostActivity, "Task changes discarded",
						Toast.LENGTH_LONG).show();

			_taskDataIsModified = false;

			
			_taskStatus = _taskDetails!=null?_taskDetails.getAsInteger("_Status"):0;
			_taskPriority = _taskDetails!=null?_taskDetails.getAsInteger("_Priority"):0;
			_percentageComplete = _taskDetails!=null?_taskDetails.getAsInteger("_PercentageComplete"):0;

			_vm.backPressed(false);

		}

	}

	@Override
	public void onVersionDialogDismiss(boolean actionApproved) {

	}

	@Override
	public void onDialogCancelled() {

	}

	// Returns true only when a discard confirmation was shown, holding the page until
	// onConfirmDialogDismiss; false means there are no changes and back may proceed.
	@Override
	public boolean backPressed() {

		boolean taskDataSavePending = false;

		if (containsUnsavedModifications()) {
			hideSoftKeyboard();
			RuntimeDialogs.displayConfirmation(
					_hostActivity,
					_hostActivity.getResources().getString(
							R.string.TASK_CREATION_CANCEL_TITLE),
					_editMode == TaskEditMode.New ? _hostActivity.getResources()
							.getString(R.string.TASK_CREATION_CANCEL_MSG)
							: _hostActivity.getResources().getString(
									R.string.TASK_EDIT_CANCEL_MSG),
					TaskAddEditPage.this, true);
			taskDataSavePending = true;
		}

		return taskDataSavePending;
	}

}
