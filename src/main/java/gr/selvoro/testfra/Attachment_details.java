/*
 * Shows the attachments of one item whose id arrives as the "EventId" intent extra, one row per
 * attachment with a file-type icon, a name and an action button. onCreate builds a data provider
 * from a resolved web-service URL, a local db storage URI and a field map. refresh then fills the
 * stored SELECT with the id and asks that provider to fetch, with a progress dialog showing until
 * the provider calls back through dataAvailableFromProvider. That callback copies the rows into
 * eventAttachments and rebuilds the view. Each row's popup menu shows items chosen by file
 * extension and viewer settings, and each item runs a cgo:openFile action through the virtual
 * machine. An EmlFinishedEvent from the EventBus brings MainDesktop to the front.
 */
package gr.selvoro.testfra;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.EmlFinishedEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProviderFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.LocalFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.reflect.IPicselViewer;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

import timber.log.Timber;

/**
 * Registers itself as the consumer of its own provider, so fetched rows come back to this activity
 * through dataAvailableFromProvider.
 */
public class Attachment_details extends BaseFragmentActivity implements DataConsumer {

	private DataProvider _dataProvider;
	private String eventId;
	/**
	 * Rows from the last non-empty provider delivery, one ContentValues per attachment keyed by
	 * the field names in _eventsDataMap. Each such delivery replaces the whole list, and
	 * refreshView reads it.
	 */
	private ArrayList<ContentValues> eventAttachments;
	private LinearLayout _attachmentGroup;
	private LinearLayout _attachmentDetailsHolder;
	private TextView attachmentsSummaryText;
	private ProgressIndicator _progressIndicator;
	private static final boolean _displayAttachmentsSize = false;
	private static final boolean _previewFileOnline = false;
	/**
	 * Used as the Context for inflation, icons and resources; it is only read after onCreate, once
	 * the activity is attached.
	 */
	private Context mcontext = this;
	/**
	 * When true, every row gets the same attachment icon instead of one chosen from the file name.
	 */
	private boolean _useGenericFileTypeIcon = false;
	private String _eventsDbStorageUri = "db:DBCgo/D0_11499_DB103";
	/**
	 * Remote source for the provider, resolved against VariablesPool in getresolvedDatasource
	 * before the provider is created.
	 */
	private String _eventsDataSourceURL = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB103_62&eventId=${ITEMID}";
	/**
	 * Colon-joined pairs, one per field, handed with the storage URI to DataMapperFactory; here
	 * EmailId, Name, Size and Id each map to the same name.
	 */
	private String _eventsDataMap = "EmailId:EmailId,Name:Name,Size:Size,Id:Id";
	/**
	 * The %s receives the escaped eventId in prepareDbSelectQuery, and the result then goes
	 * through resolveDbQuery before fetchData.
	 */
	private String _eventsDbSelect = "SELECT * from ^!^!^TBLNAME^!^!^  where (EmailId='%s') order by Name ASC";

	
	/**
	 * eventAttachments and eventId must be set before refresh, because prepareDbSelectQuery reads
	 * eventId and the provider callback fills the list. With no EventId extra, eventId is null and
	 * refresh fetches nothing, so no dialog appears.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.email_details_attachment);		
		GlobalApplicationContext.addCurrentActivityToStack(this);
		 eventAttachments = new ArrayList<ContentValues>();
		 eventId = getIntent().getStringExtra("EventId");
		initialiseContentProviders();
		refresh();
		EventBus.getDefault().register(this);
	}

	/**
	 * Unregistering from the EventBus stops onEventMainThread from reaching a destroyed activity.
	 */
	@Override 
	protected void onDestroy(){
		super.onDestroy();
		GlobalApplicationContext.removeCurrentActivityFromStack(this);
		EventBus.getDefault().unregister(this);
	}
	
	private boolean attachmentHaveValidContentOnField(ContentValues emailAttachmentItem, String fieldName) {
		return itemHasValidContentOnField(emailAttachmentItem, fieldName);
	}

	/**
	 * True only for a non-null item holding a non-empty value under fieldName that is not the text
	 * {null} in any letter case. For example, Name set to "{NULL}" counts as missing.
	 */
	protected boolean itemHasValidContentOnField(ContentValues item, String fieldName) {

		return	item != null &&
				item.containsKey(fieldName) &&
				item.getAsString(fieldName) != null && 
				item.getAsString(fieldName).length() > 0 &&
				!StringUtils.equalsIgnoreCase(item.getAsString(fieldName), "{null}"); 
	}


	/**
	 * Turns a size label into bytes: a KB or MB suffix is stripped and sets the multiplier, then
	 * the rest is parsed with the German number format, and with the US format only if that fails.
	 * For example, "1,5 MB" leaves "1,5 ", German parsing reads 1.5, and 1.5 * 1048576 gives
	 * 1572864. Null input or text that neither format parses yields 0.
	 */
	private double computeFileSize(String mailAttachmentSize) {
		double fileSize = 0;
		if (mailAttachmentSize != null) {
			double multiplier = 1;
			if (StringUtils.contains(mailAttachmentSize, "KB")) {
				mailAttachmentSize = StringUtils.remove(mailAttachmentSize, "KB");
				multiplier = 1024;
			}
			if (StringUtils.contains(mailAttachmentSize, "MB")) {
				mailAttachmentSize = StringUtils.remove(mailAttachmentSize, "MB");
				multiplier = 1024 * 1024;
			}

			try {
				Number number = NumberFormat.getNumberInstance(Locale.GERMAN).parse(mailAttachmentSize);
				fileSize = number.doubleValue() * multiplier;
			} catch (ParseException e1) {
				try {
					Number number = NumberFormat.getNumberInstance(Locale.US).parse(mailAttachmentSize);
					fileSize = number.doubleValue() * multiplier;
				} catch (ParseException e2) {
				}
			}
		}

		return fileSize;
	}

	
	/**
	 * Puts emailId and attachmentId into the replaceable items as ${ITEMID} and ${ATTID}, resolves
	 * the config variables in the action text, then runs it through the VM execution context. Any
	 * exception is only logged at debug level, so the user gets no error shown.
	 */
	private void _downloadAndOpenEmailAttachmentClickListener(String emailId, String attachmentId) {
		try {
			ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection(); 
			actionReplaceableItems.getStorageForOthers().put("${ITEMID}", emailId);
			actionReplaceableItems.getStorageForOthers().put("${ATTID}", attachmentId);
			String downloadAndOpenAttachmentAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB104_50&n=Name&b=ByteArray&eventId=${ITEMID}&AttachmentId=${ATTID},1)";
			downloadAndOpenAttachmentAction = VariableResolver.getInstance().resolveVariables(downloadAndOpenAttachmentAction, VariablesPool.getInstance());
			VirtualMachine.getVMExecutionContext().executeAction("", downloadAndOpenAttachmentAction, actionReplaceableItems);		
		} catch (Exception e) {
			Timber.d(e, "Error downloading and opening file");
		}		
	}
	
	/**
	 * Same steps as the download-and-open listener; only the trailing openFile argument and the
	 * log message differ.
	 */
	private void _previewEmailAttachmentClickListener(String emailId, String attachmentId) {
		try {
			ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection(); 
			actionReplaceableItems.getStorageForOthers().put("${ITEMID}", emailId);
			actionReplaceableItems.getStorageForOthers().put("${ATTID}", attachmentId);
			String downloadAndOpenAttachmentAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB104_50&n=Name&b=ByteArray&eventId=${ITEMID}&AttachmentId=${ATTID},2)";
			downloadAndOpenAttachmentAction = VariableResolver.getInstance().resolveVariables(downloadAndOpenAttachmentAction, VariablesPool.getInstance());
			VirtualMachine.getVMExecutionContext().executeAction("", downloadAndOpenAttachmentAction, actionReplaceableItems);		
		} catch (Exception e) {
			Timber.d(e, "Error previewing file offline");
		}
	}
	/**
	 * Same steps again, with its own trailing openFile argument.
	 */
	private void _downloadEmailAttachmentClickListener(String emailId, String attachmentId) {
		try {
			ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection(); 
			actionReplaceableItems.getStorageForOthers().put("${ITEMID}", emailId);
			actionReplaceableItems.getStorageForOthers().put("${ATTID}", attachmentId);
			String downloadAttachmentAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB104_50&n=Name&b=ByteArray&eventId=${ITEMID}&AttachmentId=${ATTID},0)";
			downloadAttachmentAction = VariableResolver.getInstance().resolveVariables(downloadAttachmentAction, VariablesPool.getInstance());
			VirtualMachine.getVMExecutionContext().executeAction("", downloadAttachmentAction, actionReplaceableItems);		
		} catch (Exception e) {
			Timber.d(e, "Error downloading file");
		}
	}
	
	/**
	 * Same steps again, with its own trailing openFile argument.
	 */
	private void _downloadAndEditEmailAttachmentClickListener(String emailId, String attachmentId) {
		try {
			ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection(); 
			actionReplaceableItems.getStorageForOthers().put("${ITEMID}", emailId);
			actionReplaceableItems.getStorageForOthers().put("${ATTID}", attachmentId);
			String downloadAndEditFileAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB104_50&n=Name&b=ByteArray&eventId=${ITEMID}&AttachmentId=${ATTID},4)";
			downloadAndEditFileAction = VariableResolver.getInstance().resolveVariables(downloadAndEditFileAction, VariablesPool.getInstance());
			VirtualMachine.getVMExecutionContext().executeAction("", downloadAndEditFileAction, actionReplaceableItems);
			} catch (Exception e) {
			Timber.d(e, "Error downloading and editing file");
		}
	}
	
	/**
	 * Same steps again, with its own trailing openFile argument.
	 */
	private void _downloadAndUnzipAttachmentClickListener(String emailId, String attachmentId) {
		try {
			ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection(); 
			actionReplaceableItems.getStorageForOthers().put("${ITEMID}", emailId);
			actionReplaceableItems.getStorageForOthers().put("${ATTID}", attachmentId);
			String downloadAndUnzipAttachmentAction = "cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=D0_11499_DB104_50&n=Name&b=ByteArray&eventId=${ITEMID}&AttachmentId=${ATTID},3)";
			downloadAndUnzipAttachmentAction = VariableResolver.getInstance().resolveVariables(downloadAndUnzipAttachmentAction, VariablesPool.getInstance());
			VirtualMachine.getVMExecutionContext().executeAction("", downloadAndUnzipAttachmentAction, actionReplaceableItems);		
		} catch (Exception e) {
			Timber.d(e, "Error downloading and unzipping file");
		}		
	}
	
	/**
	 * If the factory returns null, _dataProvider stays null and refreshPageContent does nothing,
	 * so no data ever arrives. Otherwise this activity becomes the consumer, and a mapper for the
	 * same storage URI and field map is attached.
	 */
	private void initialiseContentProviders() {
		String resolvedDataSourceURL = getresolvedDatasource();
		String localStorageUri = getLocalStorageUri();
		
		String datamap = getDataMap();
		
		_dataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, localStorageUri);

		if (_dataProvider != null) {
			_dataProvider.setOwner("_attachmentDetails");
			_dataProvider.registerConsumer(this);
			DataMapper datamapper = DataMapperFactory.createMapper(localStorageUri, datamap);			
			_dataProvider.registerMapper(datamapper);	
		}
	}

	private String getresolvedDatasource() {
		String resolvedDataSourceURL = _eventsDataSourceURL;

		resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(resolvedDataSourceURL, VariablesPool.getInstance());

		return resolvedDataSourceURL;
	}

	private String getLocalStorageUri() {
		return _eventsDbStorageUri;
	}

	private String getDataMap() {
		return _eventsDataMap;
	}

	private String getDbSelect() {
		return _eventsDbSelect;
	}
	
	/**
	 * Dismisses the progress dialog first, so it closes even when the bunch is null or holds
	 * nothing to insert. In that case the previous list and view are kept as they were; otherwise
	 * the list is replaced, not appended to, and the rows are rebuilt.
	 */
	@Override
	public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
		dismissProgessDialog();

		if (data != null && data.hasDataForInsertion()) {

			if (data.hasDataForInsertion()) {
				eventAttachments.clear();
				for(ContentValues dataItem: data.getDataForInsertion()) {
					eventAttachments.add(dataItem);
				}
			}

			refreshView();

		}
	}

	/**
	 * The includeRdatasource flag is passed unchanged to fetchData.
	 */
	public void refresh() {		
		boolean includeRdatasource = false;
		refreshPageContent(includeRdatasource);
	}
	
	/**
	 * Skips the fetch when there is no provider or no eventId. The dialog is shown just before
	 * fetchData so that dataAvailableFromProvider can dismiss it.
	 */
	private void refreshPageContent(boolean includeRdatasource) {
		if (_dataProvider != null) {
			String dbSelect;
			String tempDbSelect;
			String extraParameters;
			dbSelect = getDbSelect();
			tempDbSelect = prepareDbSelectQuery(dbSelect);
			if (tempDbSelect != null) {
				showFetchingOnlineAttachmentDetailsProgressDialog();
				dbSelect = VariableResolver.getInstance().resolveDbQuery(tempDbSelect, VariablesPool.getInstance());
				extraParameters = null;
				if (_dataProvider.hasExtraParameters()) {
					ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection(); 
					actionReplaceableItems.getStorageForOthers().put("${ITEMID}", eventId);
					extraParameters = _dataProvider.getExtraParameters();
					// Replaces ${ITEMID} with eventId first, then resolves the remaining variables
					// from the global pool.
					extraParameters = VariableResolver.getInstance().replaceVariables(extraParameters, actionReplaceableItems.getStorageForOthers());
					extraParameters = VariableResolver.getInstance().resolveVariables(extraParameters, VariablesPool.getInstance());
				}			
				_dataProvider.fetchData(dbSelect, extraParameters, includeRdatasource);						
			}
		}
	}
	
	/**
	 * Returns null when eventId is null, which refreshPageContent takes as "do not fetch". For
	 * example, eventId ab'c produces the condition EmailId='ab''c'.
	 */
	private String prepareDbSelectQuery(String dbSelectFormatString) {
		// single quotes are doubled so the id stays inside its SQL string literal
		return	eventId == null ?
				null :
				String.format(dbSelectFormatString, eventId.replace("'", "''"));
	}
	
	/**
	 * Looks the views up again on each call. When there are rows, it clears the holder and
	 * inflates one row per attachment; when the list is empty, the whole group is hidden while any
	 * old rows stay in the holder, out of sight.
	 */
	public void refreshView() {
		_attachmentGroup = (LinearLayout)findViewById(R.id.emailAttachmentsGroup);
		_attachmentDetailsHolder = (LinearLayout)findViewById(R.id.emailAttachmentsItemsDetails);
		
		attachmentsSummaryText = (TextView)findViewById(R.id.emailAttachmentsHeaderSummary);
		attachmentsSummaryText.setTextSize(StyleManager.getNormalFontSize());		
		
		int numOfAttachments = eventAttachments.size();
		
		if (eventAttachments.size() > 0) {
			_attachmentDetailsHolder.removeAllViews();
			for (final ContentValues attachmentEntry : eventAttachments) {
				LayoutInflater inflater = (LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View attachmentView = inflater.inflate(R.layout.email_details_attachment_row, null);
				_attachmentDetailsHolder.addView(attachmentView);
				
				TextView attachmentFileName = (TextView) attachmentView.findViewById(R.id.attachment_filename);
				attachmentFileName.setClickable(false);
				attachmentFileName.setTextSize(StyleManager.getNormalFontSize());
				String fileName = null;
				// A missing or "{null}" name leaves the row text as laid out and falls back to the
				// unknown-document icon below.
				if (attachmentHaveValidContentOnField(attachmentEntry, "Name")) {
					fileName = attachmentEntry.getAsString("Name");
				}				
				if (fileName != null) {
					attachmentFileName.setText(fileName);
				}
				
				ImageView filetypeIcon = (ImageView) attachmentView.findViewById(R.id.icon);
				final ImageButton action = (ImageButton) attachmentView.findViewById(R.id.action);
				
				if (_useGenericFileTypeIcon) {
					filetypeIcon.setImageBitmap(NativePagesResourceProvider.getResizedResource(mcontext, R.drawable.ic_action_email_attachment, 10.0F));
				} else {
					if (fileName != null) {
						filetypeIcon.setImageBitmap(NativePagesResourceProvider.getIconForFileType(mcontext,  fileName, 10.0F));
					} else {
						filetypeIcon.setImageBitmap(NativePagesResourceProvider.getResizedResource(mcontext, R.drawable.unknown_document_icon, 10.0F));
					}
				}
				// These values are computed once per row when the view is built, so a preference
				// change only takes effect on the next refreshView.
				final SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),
						"AppData", Context.MODE_PRIVATE);
				// fileName may be null here, and FilenameUtils.getExtension returns null for a
				// null name.
				final String fileExtention = StringUtils.lowerCase(FilenameUtils.getExtension(fileName));
				final boolean SmartOfficeLicence = appPreferences.getBoolean("SmartOfficeLicenceEnable", false);	
				final boolean shouldBeHandledBySmartOffice = LocalFoldersContentsPage.decideIfSmartOfficeWillOpenThefile(SmartOfficeLicence, fileExtention);
				action.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The menu is inflated fresh on each tap, so the visibility set below
						// applies only to this popup. Items not made visible keep the visibility
						// the menu resource gives them.
						PopupMenu popup = new PopupMenu(getApplicationContext(), action);
						popup.getMenuInflater().inflate(R.menu.attachments_actions, popup.getMenu());
						
						// A zip-like extension only gets the unzip item added, because the
						// viewer-based items below are skipped for it.
						if(isSupportedZipExtension(fileExtention))
							popup.getMenu().findItem(R.id.action_attachemnt_download_and_unzip).setVisible(true);
				
						if(!isSupportedZipExtension(fileExtention)) {				 
							// Preview and download-and-open appear when CompilationConfiguration
							// turns the viewer off, or when it is on and both the licence-based
							// decision and the viewer's extension check accept the file. They also
							// appear whenever the extension equals the EML string resource.
							if((CompilationConfiguration.shouldUseSmartOfficeViewer() && shouldBeHandledBySmartOffice && IPicselViewer.isSupportedExtension(fileExtention)) ||
								(!CompilationConfiguration.shouldUseSmartOfficeViewer()) ||
								mcontext.getResources().getString(R.string.EML).equalsIgnoreCase(fileExtention)) {
							popup.getMenu().findItem(R.id.action_attachemnt_preview).setVisible(true);
							popup.getMenu().findItem(R.id.action_attachemnt_download_and_open).setVisible(true);
							}
							// Edit appears only when the viewer is on, the licence-based decision
							// is true and the viewer reports the extension as editable.
							if(CompilationConfiguration.shouldUseSmartOfficeViewer() && shouldBeHandledBySmartOffice && IPicselViewer.canEditThisFile(fileExtention))
								popup.getMenu().findItem(R.id.action_attachemnt_download_and_edit).setVisible(true);
						}
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Each branch passes the row's Id field. An unmatched item does
								// nothing, but the click is still reported as handled.
								if (item.getItemId() == R.id.action_attachemnt_preview) {
									 _previewEmailAttachmentClickListener(eventId, attachmentEntry.getAsString("Id"));
								} 
								else if (item.getItemId() == R.id.action_attachemnt_download) {
									 _downloadEmailAttachmentClickListener(eventId, attachmentEntry.getAsString("Id"));
								} 
								else if(item.getItemId() == R.id.action_attachemnt_download_and_open) {
									 _downloadAndOpenEmailAttachmentClickListener(eventId, attachmentEntry.getAsString("Id"));
								} 
								else if (item.getItemId() == R.id.action_attachemnt_download_and_edit) {
									 _downloadAndEditEmailAttachmentClickListener(eventId, attachmentEntry.getAsString("Id"));
								} 
								else if(item.getItemId() == R.id.action_attachemnt_download_and_unzip) {
									 _downloadAndUnzipAttachmentClickListener(eventId, attachmentEntry.getAsString("Id"));
								}
								return true;
							}
						});
						popup.show();
					}
				});	
		}
			// For example, three rows give "3 attachments".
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
	 * Matches by the MIME type Android maps the extension to, so any extension mapped to
	 * application/octet-stream counts as well. An extension with no mapping gives no type and
	 * returns false.
	 */
	private boolean isSupportedZipExtension(String extension){
		ArrayList<String> zipMimeTypes = new ArrayList<String>();
		zipMimeTypes.add("application/zip");
		zipMimeTypes.add("application/octet-stream");
		
	         MimeTypeMap map = MimeTypeMap.getSingleton();
	         String mimetype =  map.getMimeTypeFromExtension(extension);
	         return zipMimeTypes.contains(mimetype);
	}
	/**
	 * Stored so that dismissProgessDialog can close it when data arrives.
	 */
	private void showFetchingOnlineAttachmentDetailsProgressDialog() {
		_progressIndicator = new ProgressIndicator(mcontext);
		_progressIndicator.showProgressDialog(mcontext.getResources().getString(R.string.FETCHING_ATTACHMENT_DETAILS_IN_PROGRESS));
	}

	/**
	 * Nulling the field makes a later delivery with no dialog open a no-op.
	 */
	private void dismissProgessDialog() {
		if (_progressIndicator != null) {
			_progressIndicator.dismiss();
			_progressIndicator = null;
		}
	}
	
	/**
	 * greenrobot EventBus chooses main-thread delivery from the onEventMainThread method name.
	 */
	public void onEventMainThread(EmlFinishedEvent event) {
		getMainDesktopInFront();
	}
	
	private void getMainDesktopInFront() {
		Intent mainDesktop = new Intent(this, MainDesktop.class);
		// If MainDesktop is already in the task, CLEAR_TOP finishes the activities above it, this
		// one included, instead of stacking a new copy.
		mainDesktop.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainDesktop);
	}
}
