/*
 * Shows one email record as a native page, with its headers, a plain-text or HTML body and an
 * attachment summary, and offers reply, reply-all, forward, delete, move and add-to-contacts
 * actions. The caller must call setEmailDetails before createView, because createView builds the
 * menus and calls refreshView, and both read mEmailDetails. The HTML body is fetched only on
 * demand: either through a local data provider that is registered for live refresh, or, for
 * online-only records, through an AsyncTask. Results from the contact picker, the folder picker
 * and the delayed render thread all come back as messages to mEmailDetailsEventHandler.
 * Confirmation dialogs report back through onConfirmDialogDismiss, which reads flags set just
 * before the dialog was opened. cleanUpIfPossible sets mPageIsDying, which many callbacks check so
 * that late events are ignored after teardown.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProviderFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.LocalAndRemoteDataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.customweb.CustomWebViewClient;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.PageRefreshSynchronizer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.ComponentRefreshSynchronizer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.LiveRefreshInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.PageOptionsMenu;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts.ContactDetailsEditPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts.ContactsDetailsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts.ContactsMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities.EmailAddress;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities.EmbeddedAttachmentUtilities;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Native page for a single email. It implements RuntimeDialogs.OnDismissListener so that
 * confirmation dialogs opened with this page as the listener report back through
 * onConfirmDialogDismiss. The lint suppressions cover the anonymous Handler subclass and the
 * String.format calls that have no explicit Locale.
 */
@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class EmailDetailsPage extends NativeApplicationPage implements RuntimeDialogs.OnDismissListener
{
	// Message code posted to the list handler given to the constructor after an online-only record
	// is deleted or moved. The bundle carries the email id under the key "EmailID".
	public static final int REMOVE_EMAIL_FROM_LIST = 1821;
	
	// Local storage URI used for the HTML body provider when mBelongsToInbox is true; the next
	// field is used in every other case.
	String _inboxFoldersDbStorageUri = "db:DBCgo/D0_11499_DB1";
	String _otherFoldersDbStorageUri = "db:DBCgo/D0_11499_DB54";	
	// Query for the HTML body. The %s receives the email Id through prepareDbSelectQuery. The
	// table placeholder is left in the string for VariableResolver.resolveDbQuery in
	// nativeRefreshable_RefreshLocalOnly.
	String _dbSelectHtmlBody = "SELECT _BodyHTML from ^!^!^TBLNAME^!^!^  where ([Id]='%s') order by DateReceived DESC";
	// Data map handed to DataMapperFactory.createMapper together with the storage URI. Every entry
	// names a field mapped to itself, so provider rows keep the same keys that this page reads
	// from mEmailDetails.
	String _dataMap = "_BCC:_BCC,_BCCEmail:_BCCEmail,_Body:_Body,_BodyText:_BodyText,_BodyTextSnippet:_BodyTextSnippet,_BodyHTML:_BodyHTML,_CC:_CC,_CCEmail:_CCEmail,_To:_To,"
		      + "_ToEmail:_ToEmail,_From:_From,_FromEmail:_FromEmail,_ToEncoded:_ToEncoded,_CCEncoded:_CCEncoded,_Read:_Read,FolderId:FolderId,Id:Id,Subject:Subject,HasAttachment:HasAttachment,"
		      + "AttachmentsInfo:AttachmentsInfo,isInDrafts:isInDrafts,isInSent:isInSent,isReplied:isReplied,isForwarded:isForwarded,Importance:Importance,AttachmentsCount:AttachmentsCount,followUpStatus:followUpStatus,"
		      + "FolderType:FolderType,followUpStart:followUpStart,followUpEnd:followUpEnd,followUpCompletedTime:followUpCompletedTime,DateReceived:DateReceived";
	// The ${CONFIG:...} parts are resolved against VariablesPool in
	// initialiseRetrieveOnlineRecordsProvider.
	String _onlineRecordsDataSourceURL = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB48_30&emailId=${EMAILID}";	
	
	// Attachment rows split off by the list overload of setEmailDetails. For eml files they feed
	// both the attachments page and the temporary-file removal in backPressed.
	private List<ContentValues>             mAttachmentDetailsInfo;
	//whether the page is dying
	private boolean							mPageIsDying;
	//email details
	private String                          mUserEmailAddress;
	// Only the most recently shown indicator is held here; dismissProgessDialog dismisses it and
	// clears the reference.
	private ProgressIndicator				mProgressIndicator;	
	// Current email record. It is patched in place when an HTML body arrives and fully replaced
	// when online data arrives, so the forward and reply actions always read the latest values.
	private ContentValues					mEmailDetails;
	// Contact loaded in openUpdateContactPage. It stays here while the optional slot-selection
	// dialog is open and is then completed by completeContactUpdate.
	private ContentValues					mContactToUpdate;
	// Chooses between the inbox and the other-folder storage URIs, server methods and delete
	// tables throughout the page.
	private boolean                         mBelongsToInbox;
	//UI components
	private LinearLayout                    mAttachmentGroup;
	// The view fields below are bound in refreshView. mEmailTo, mEmailCc and mEmailBcc are only
	// assigned when their group has content, so they can stay null. The recipient click listener
	// compares the clicked view against them by identity.
	private ImageView 						mAttachmentExpander;
	private	TextView 						mEmailFrom;
	private TextView 						mEmailTo;
	private TextView 						mEmailCc;
	private TextView 						mEmailBcc;
	private TextView 						mEmailSentDate;
	private TextView 						mEmailSubject;
	// Target of the RENDER_HTML_BODY message. It is only shown once an HTML body exists.
	private WebView 						mEmailHTMLContent;
	// Hidden as soon as the HTML body is rendered, so the plain-text and HTML bodies never show
	// together after a render.
	private LinearLayout					mEmailPlainTextContentGroup;
	private WebView 						mEmailPlainTextContent;
	private Button 							mViewHtmlBodyButton;
	// Gates renderBodyText. It is set from _BodyHTML in refreshView and forced to true when a
	// fetched body arrives.
	private boolean                         mContainsHTMLBody;
	//data providers
	private DataProvider					mHtmlBodyFetchDataProvider;
	// Provider for a full online record. Its results land in the non-HTML branch of
	// dataAvailableFromProvider.
	private DataProvider					mOnlineRecordsDataProvider;
	//menus
	private PageOptionsMenu					mOptionsMenu;
	//linking / refresh
	private LiveRefreshInfo					mRefreshInfo;
	// Created lazily in refreshcontentFromOnlineRecord and dropped in dataAvailableFromProvider
	// once every registered source has reported.
	private ComponentRefreshSynchronizer	mComponentSynchronizer;
	// Page-level synchronizer handed to each new ComponentRefreshSynchronizer.
	private	PageRefreshSynchronizer			mPageRefreshSynchronizer = new PageRefreshSynchronizer();
	//email move
	private String							mEmailMoveTargetFolderId;
	// Both values come from the folder picker message and are used in the confirmation text and in
	// the move request.
	private String							mEmailMoveTargetFolderName;
	//whether the page is online only record
	private	boolean 						mIsOnlineOnlyRecord;
	//email delete
	private	boolean							mShouldExecuteMailDeletion;
	// This flag and mShouldExecuteMailDeletion record which confirmation is pending. Each setter
	// clears the other flag, so one confirmation runs only one action.
	private	boolean							mShouldExecuteMailMove;
	//email find contact
	private String							mEmailForContactUpdate;
	//attachment
	private boolean                         mShowAttachmentsOnForward = true;
	//function flags
	private static final boolean			_shouldUseAttachmentsInfo = true;
    // Set through disableReply. It only takes effect if set before createView, because the Reply
    // and Reply All menu items are built there.
    private boolean                         mDisableReply = false;
    // Ensures that provider setup and live-refresh registration happen only on the first View HTML
    // click.
    private	boolean 						mViewHtmlcontentProvidersInitialised;
	//messages
	private static final int 				RENDER_HTML_BODY		= 1;
	//event handling
	private Handler                     	mEmailDetailsEventHandler = new Handler() 
	{		
		// Runs on the looper of the thread that constructed the page, because the Handler is
		// created without an explicit Looper. This keeps view updates requested from the render
		// thread off that background thread.
		@Override
		public void handleMessage(Message msg)
		{
			// After cleanUpIfPossible the activity, VM and views are null, so any late message is
			// dropped here.
			if (!mPageIsDying)
			{
				switch (msg.what)
				{		
					// contact selected
					case ContactsMainPage.SELECT_CONTACT_FOR_RECIPIENT_LIST :
					{
						// The contact picker returns the chosen contact's Id. The address to store
						// was already saved in mEmailForContactUpdate before the picker opened.
						String contactId = msg.getData().getString("Id");
						openUpdateContactPage(contactId);
						break;
					}
					case RENDER_HTML_BODY :
					{
						// The HTML view is styled on every render, then loaded with the
						// application resources directory as its base URL so that relative
						// references resolve there. The history URL is empty.
						dismissProgessDialog();
						mEmailPlainTextContentGroup.setVisibility(View.GONE);
						applyWebviewStyles(mEmailHTMLContent);
						mEmailHTMLContent.loadDataWithBaseURL(
								FileSystemLocations.getApplicationResourcesDirAbsolutePath(),
								mEmailDetails.getAsString("_BodyHTML"),
								"text/html",
								"UTF-8",
								"");
						mEmailHTMLContent.setVisibility(View.VISIBLE);							
						break;
					}
					// target folder selected
					case EmailFolderListPage.MOVE_EMAILS_TO_FOLDER :
					{
						// Both the folder name and the id come from the folder picker's bundle.
						// The flags make onConfirmDialogDismiss run a move rather than a deletion.
						mEmailMoveTargetFolderName = msg.getData().getString("FolderName");
						mEmailMoveTargetFolderId   = msg.getData().getString("FolderID");
						mShouldExecuteMailMove     = true;
						mShouldExecuteMailDeletion = false;
						String confirmationMessage = String.format("Move selected email to folder '%s'?",
								                                   mEmailMoveTargetFolderName);
						RuntimeDialogs.displayConfirmation(_hostActivity,
								                           _hostActivity.getResources().getString(R.string.PLEASE_CONFIRM),
								                           confirmationMessage,
								                           EmailDetailsPage.this,
								                           false);
						break;
					}
					default :
						break;
				}
			}
		}
	};
	
	// May be null. It is only messaged after deleting or moving an online-only record.
	private Handler 						mEmailListEventHandler;
	/**
	 *  constructor
	 */
	public EmailDetailsPage(String id, Handler emailListEventHandler)
	{
		super(id);
		// Stores the list page's handler so that deletes and moves of online-only records can be
		// reported back.
		mEmailListEventHandler          = emailListEventHandler;
		mViewHtmlcontentProvidersInitialised=false;
	}
	
	/**
	 * apply WebView styles
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)	
	private void applyWebviewStyles(WebView webview)
	{
		// Turns off saved passwords, form data and JavaScript for the body views, then enables
		// zoom with an initial scale taken from getWebViewZoom.
		WebSettings webViewSettings = webview.getSettings();
		webViewSettings.setSavePassword(false);
		webViewSettings.setSaveFormData(false);
		webViewSettings.setJavaScriptEnabled(false);
		
		// setDisplayZoomControls needs API level 11. On-screen zoom buttons are shown only when
		// the device lacks multitouch, since pinch zoom covers the other case.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			boolean supportMultiTouch = _hostActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
			webViewSettings.setDisplayZoomControls(!supportMultiTouch);
		}
		
		webViewSettings.setSupportZoom(true);
		webViewSettings.setBuiltInZoomControls(true);
		// setInitialScale takes a percentage; for example, density 2.0 with the default font
		// preference gives 200.
		webview.setInitialScale(getWebViewZoom());
		webview.scrollTo(0, 0);
		webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);		
	}
	
	// Opens the attachments page. Ordinary emails use the AttachmentsInfo field; eml files use the
	// rows split off in setEmailDetails.
	private View.OnClickListener _attachmentExpanderOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
            try
            {
            	if (!mPageIsDying)
            	{
            		boolean isEmlFile = false;
            		EmailAttachmentsPage.AbuseMeAs abuseMeAsEnum = EmailAttachmentsPage.AbuseMeAs.NoMoreAbusePlease;
					// getAsBoolean returns null when the key is absent, so the null test comes
					// first. Without it, the unboxing would throw for ordinary emails.
					if(mEmailDetails.getAsBoolean("emlFile")!= null && mEmailDetails.getAsBoolean("emlFile"))
					{		
						isEmlFile = true;
					}
					if(isEmlFile)
					{
						abuseMeAsEnum = EmailAttachmentsPage.AbuseMeAs.EmlAttachments;
					}
            		// The AbuseMeAs value switches the attachments page to its eml mode only for
            		// eml files.
            		EmailAttachmentsPage emailAttachmentsPage = new EmailAttachmentsPage("emailattachments", abuseMeAsEnum);
            		List<ContentValues> attachmentsInfo = null;
            		if (itemHasValidContentOnField(mEmailDetails, "AttachmentsInfo")) 
            		{
            			attachmentsInfo = EmbeddedAttachmentUtilities.extractAttachmentInfo(mEmailDetails.getAsString("AttachmentsInfo"));
            		}
            		// For eml files the split-off rows replace anything parsed from
            		// AttachmentsInfo, even when that list is null.
            		if(isEmlFile)
            		{
            			attachmentsInfo = mAttachmentDetailsInfo;
            		}
            		// True only for a non-empty list, so an empty AttachmentsInfo is treated the
            		// same as a missing one.
            		boolean useEmbeddedAttachmentInfo = (attachmentsInfo != null && attachmentsInfo.size() > 0);
            		emailAttachmentsPage.setEmailId(mEmailDetails.getAsString("Id"), mBelongsToInbox,  mIsOnlineOnlyRecord,useEmbeddedAttachmentInfo);
            		// The page view is created before the attachment rows are added, and the page
            		// is displayed only after both steps.
            		emailAttachmentsPage.createView(_hostActivity, null, _vm);
					if(attachmentsInfo!=null)
            		{
            			for(ContentValues info:attachmentsInfo)
            			{
            				String fileId   = info.getAsString("Id");
            				String fileName = info.getAsString("Name");
            				String fileSize = info.getAsString("Size");
            				String fileType = info.getAsString("Type");
            				emailAttachmentsPage.addAttachmentInfo(fileName,fileSize,fileId,fileType);
            			}
            		}
            		_vm.displayPage(emailAttachmentsPage);
            	}
            }
            catch (Exception e)
            {
            	// Failures are only logged, so a bad attachment record leaves the user on this
            	// page.
            	Timber.d("attachment expander:" + e.getMessage());
            }			
		}
	};
	
	// Fetches and shows the HTML body. The progress dialog opened here is dismissed by
	// RENDER_HTML_BODY or by the AsyncTask's onPostExecute.
	private View.OnClickListener _viewHtmlBodyOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (!mPageIsDying)
			{
				showFetchingHTMLBodyProgressDialog();
				// The local provider and the live-refresh registration are created once, so later
				// clicks reuse them.
				if (!mViewHtmlcontentProvidersInitialised)
				{
					initialiseContentProviders();
					registerForLiveUpdatesFromPush();
					mViewHtmlcontentProvidersInitialised = true;
				}
				String emailId = "";
				String subject="";
				if(itemHasValidContentOnField(mEmailDetails, "Id"))
				{
					emailId = mEmailDetails.getAsString("Id");
				}
				if(itemHasValidContentOnField(mEmailDetails, "Subject"))
				{
					subject = mEmailDetails.getAsString("Subject");
				}
				
				// Online-only records bypass the provider and fetch the body directly over HTTP on
				// a background task.
				if (mIsOnlineOnlyRecord) 
				{
					new RetrieveHTMLBodyForOnlineOnlySearch().execute(emailId,subject);
				}
				else
				{
					// ${EMAILID} and ${SUBJECT} are filled from the replaceable items when the
					// action runs; the ${CONFIG:...} parts are resolved from VariablesPool first.
					// Inbox and other-folder emails use different server methods.
					ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
					actionReplaceableItems.getStorageForOthers().put("${EMAILID}", emailId);
					actionReplaceableItems.getStorageForOthers().put("${SUBJECT}", subject);
					String action;
					if(mBelongsToInbox)
					{
						action="cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB65_13&emailid=${EMAILID}&cgo.log=Get email details ${SUBJECT}.',0,0,'Get email details ${SUBJECT}')";
					}
					else
					{
						action="cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB66_7&emailid=${EMAILID}&cgo.log=Get email details ${SUBJECT}.',0,0,'Get email details ${SUBJECT}')";
					}
					action= VariableResolver.getInstance().resolveVariables(action, VariablesPool.getInstance());
					_vm.executeAction("", action, actionReplaceableItems);
				}
			}
		}
	};
	
	// Routes a click on a header value to the handler for that header, matching the clicked view
	// by identity.
	private View.OnClickListener _recipientListOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			TextView recipientListTextView = (TextView) view;
			String recipientList           = recipientListTextView.getText().toString();
			
			if (view == mEmailFrom)
			{
				showActionsOnSender(recipientList);
			}
			else if (view == mEmailTo)
			{
				showActionsOnToRecipients(recipientList);
			}
			else if (view == mEmailCc)
			{
				showActionsOnCcRecipients(recipientList);
			}
			else if (view == mEmailBcc)
			{
				showActionsOnBccRecipients(recipientList);
			}
		}
	};
	
	// Uses only the first address parsed from _FromEmail, paired with the displayed From text. If
	// no address parses, nothing happens.
	private void showActionsOnSender(String recipient)
	{
		String fromemails = "";
		if(itemHasValidContentOnField(mEmailDetails, "_FromEmail"))
		{
			fromemails = mEmailDetails.getAsString("_FromEmail");
		}
		EmailAddress fromRecipients[] = EmailAddress.parse(fromemails);
		if(fromRecipients.length > 0)
		{
			handleActionsOnRecipient(recipient,fromRecipients[0].getEmailAddress());
		}
	}
	
	// With exactly one parsed To address the contact flow starts at once. With zero or several, a
	// picker dialog lists them first.
	private void showActionsOnToRecipients(String recipientList)
	{
		String toemails = "";
		if(itemHasValidContentOnField(mEmailDetails, "_ToEmail"))
		{
			toemails = mEmailDetails.getAsString("_ToEmail");
		}
		EmailAddress toRecipients[] = EmailAddress.parse(toemails);
		if(toRecipients.length == 1)
		{
			handleActionsOnRecipient(recipientList,toRecipients[0].getEmailAddress());
		}
		else
		{
			handleActionsOnSelectedRecipient(recipientList,toRecipients);		
		}
	}
	
	// Same flow as the To header, applied to the CC addresses.
	private void showActionsOnCcRecipients(String recipientList)
	{
		String ccemails = "";
		if(itemHasValidContentOnField(mEmailDetails, "_CCEmail"))
		{
			ccemails = mEmailDetails.getAsString("_CCEmail");
		}
		EmailAddress ccRecipients[] = EmailAddress.parse(ccemails);
		if(ccRecipients.length == 1)
		{
			handleActionsOnRecipient(recipientList,ccRecipients[0].getEmailAddress());
		}
		else
		{
			handleActionsOnSelectedRecipient(recipientList,ccRecipients);		
		}
	}
	
	// Same flow as the To header, applied to the BCC addresses.
	private void showActionsOnBccRecipients(String recipientList)
	{
		String bccemails = "";
		if(itemHasValidContentOnField(mEmailDetails, "_BCCEmail"))
		{
			bccemails = mEmailDetails.getAsString("_BCCEmail");
		}
		EmailAddress bccRecipients[] = EmailAddress.parse(bccemails);
		if(bccRecipients.length == 1)
		{
			handleActionsOnRecipient(recipientList,bccRecipients[0].getEmailAddress());
		}
		else
		{
			handleActionsOnSelectedRecipient(recipientList,bccRecipients);		
		}
	}
	
	// Opens the existing contact when the address is already stored; otherwise it offers to create
	// a contact or update one.
	private void handleActionsOnRecipient(String recipientdisplayName, String recipientEmailAddress)
	{
		String recipientContactId = getRecipientIdIfExistsInContacts(recipientEmailAddress);
		if (recipientContactId != null)
		{
			openContactDetailsPage(recipientContactId);
		}
		else
		{
			displayAddToContactsDialog(recipientdisplayName, recipientEmailAddress);
		}
	}
	
	// Forwards to the picker dialog, which calls handleActionsOnRecipient for the chosen entry.
	private void handleActionsOnSelectedRecipient(String recipientdisplayNames, EmailAddress[] recipients)
	{
		displaySelectRecipientDialog(recipientdisplayNames, recipients);
	}
	
	/**
	 * escapes single quotes so that a value can be placed inside an SQL string literal
	 */
	private static String escapeSqlValue(String value)
	{
		// Doubles each single quote; for example, O'Neil becomes O''Neil. A null input is returned
		// as null.
		return (value == null) ? null : value.replace("'", "''");
	}
	
	// Returns the Id of the first contact whose first or second address matches, or null when no
	// row matches or the Id is empty.
	private String getRecipientIdIfExistsInContacts(String recipientEmailAddress)
	{
		String contactId = null;
		String escapedEmailAddress = escapeSqlValue(recipientEmailAddress);
		String dbSelect = String.format("SELECT Id from D0_11499_DB61 where (EmailAddress1='%s' or EmailAddress2='%s')", 
				                        escapedEmailAddress, escapedEmailAddress);
		ArrayList<ContentValues> matchingContacts = _vm.databaseExecuteQuery("DBCgo", dbSelect);
		if ((matchingContacts != null) && (matchingContacts.size() != 0))
		{
			ContentValues contact = matchingContacts.get(0);
			if (itemHasValidContentOnField(contact, "Id"))
			{
				contactId = contact.getAsString("Id");
			}
		}
	
		return contactId;
	}
	
	// Returns an empty ContentValues instead of null when nothing matches, so callers' field
	// checks fail quietly rather than throwing.
	private ContentValues getRecipientContact(String contactId)
	{
		String dbSelect = String.format("SELECT * from D0_11499_DB61 where Id='%s'", escapeSqlValue(contactId));
		ArrayList<ContentValues> matchingContacts = _vm.databaseExecuteQuery("DBCgo", dbSelect);
		if (matchingContacts == null)
		{
			return new ContentValues();
		}
		else if (matchingContacts.size() == 0)
		{
			return new ContentValues();
		}
		else
		{
			return matchingContacts.get(0);
		}
	}
	
	private void openContactDetailsPage(String contactId)
	{
		try
		{
			ContentValues selectedContact = getRecipientContact(contactId);
			boolean itemBelongsToGAL = false;
			// The contact counts as a GAL entry only when its GAL field equals 1; a missing field
			// leaves it as a local contact.
			if (itemHasValidContentOnField(selectedContact, "GAL"))
			{
				itemBelongsToGAL = (selectedContact.getAsInteger("GAL").intValue() == 1) ? true : false;
			}
			ContactsDetailsPage contactDetailsPage = new ContactsDetailsPage("contactdetails", itemBelongsToGAL);
			contactDetailsPage.setContactDetails(selectedContact);
			contactDetailsPage.createView(_hostActivity, null, _vm);
			_vm.displayPage(contactDetailsPage);	
		}
		catch (Exception e)
		{
			Timber.d("open contact details:" + e.getMessage());
		}
	}

	// Builds a list dialog of recipients. Choosing an entry starts the single-recipient contact
	// flow for that address.
	private void displaySelectRecipientDialog(final String recipientdisplayNames, final EmailAddress[] recipientsList)
	{
		// Display names split on commas are used as a list parallel to the parsed addresses. Item
		// i must be the same recipient in both.
		// When the counts differ, the addresses themselves are listed instead.
		String[] splitNames = StringUtils.split(recipientdisplayNames, ',');
		// For example, "Doe, Jane, Roe, Rick" splits into 4 names against 2 parsed addresses, so
		// the two addresses themselves are listed.
		if (splitNames == null || splitNames.length != recipientsList.length)
		{
			splitNames = new String[recipientsList.length];
			for (int i = 0; i < recipientsList.length; i++)
			{
				splitNames[i] = recipientsList[i].getEmailAddress();
			}
		}
		// A final copy is needed for capture by the anonymous listener, since splitNames may be
		// reassigned above.
		final String[] displayNames = splitNames;
		
		DialogInterface.OnClickListener recipientSelectionListener = new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int which) 
		    {
	    		dialog.dismiss();
	    		// The same index picks from both arrays, which is why the counts were forced to
	    		// match.
	    		String name = displayNames[which];
	    		String email = recipientsList[which].getEmailAddress();
	    		handleActionsOnRecipient(name,email);
	     	}
		};
		
		AlertDialog.Builder recipientSelectionDialog = new AlertDialog.Builder(_hostActivity);
		recipientSelectionDialog.setTitle(_hostActivity.getString(R.string.RECIPIENT_LIST));
		recipientSelectionDialog.setItems(displayNames, recipientSelectionListener);
		recipientSelectionDialog.show();
	}
	
	// Offers two choices. Index 0 opens a new-contact page. Index 1 remembers the address and
	// opens the contact picker, whose selection returns as SELECT_CONTACT_FOR_RECIPIENT_LIST.
	private void displayAddToContactsDialog(final String recipientdisplayName, final String recipientEmailAddress)
	{
		String[] options = { "Create new", "Update existing" };
		DialogInterface.OnClickListener addToContactsSelectionListener = new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int which) 
		    {
		    	dialog.dismiss();
		    	if (which == 0)
		    	{
		    		openCreateNewContactPage(recipientdisplayName, recipientEmailAddress);
		    	}
		    	else
		    	{
		    		mEmailForContactUpdate = recipientEmailAddress;
		    		openSelectRecipientPage();
		    	}
		    }
		};
		
		AlertDialog.Builder addToContactsDialog = new AlertDialog.Builder(_hostActivity);
		addToContactsDialog.setTitle(_hostActivity.getString(R.string.ADD_TO_CONTACTS));
		addToContactsDialog.setItems(options, addToContactsSelectionListener);
		addToContactsDialog.show();		
	}
	
	// The picker is given this page's handler so that the chosen contact comes back through
	// handleMessage.
	private void openSelectRecipientPage()
	{
		try
		{
			ContactsMainPage recipientSelectionPage = new ContactsMainPage("recipientselect", 
					                                                       ContactsMainPage.ContactsGroup.Contacts,
					                                                       true,
					                                                       true,
					                                                       mEmailDetailsEventHandler);
			recipientSelectionPage.createView(_hostActivity, null, _vm);
			_vm.displayPage(recipientSelectionPage);
		}
		catch (Exception e)
		{
			Timber.d("openSelectRecipientPage:" + e.getMessage());
		}
	}
	
	// Prefills only EmailAddress1 on the new contact.
	private void openCreateNewContactPage(String displayName, String emailAddress)
	{
		try
		{
			ContactDetailsEditPage contactDetailsEditPage = new ContactDetailsEditPage("createnewcontact", 
																	                   ContactDetailsEditPage.EditMode.New);
			ContentValues newContactDetails = new ContentValues();
			newContactDetails.put("EmailAddress1", emailAddress);
			contactDetailsEditPage.setContactDetails(newContactDetails);
			contactDetailsEditPage.createView(_hostActivity, null, _vm);
			_vm.displayPage(contactDetailsEditPage);
		}
		catch (Exception e)
		{
			Timber.d("open create new contact:" + e.getMessage());
		}
	}
	
	// If either address slot is empty, the contact is completed directly. When both slots are
	// full, the user first chooses which one to replace.
	private void openUpdateContactPage(String contactId)
	{
		try
		{
			mContactToUpdate = getRecipientContact(contactId);
			if (!itemHasValidContentOnField(mContactToUpdate, "EmailAddress1") || 
					!itemHasValidContentOnField(mContactToUpdate, "EmailAddress2"))
			{
				completeContactUpdate(null);
			}
			else
			{
				selectEmailAddressToReplace(mContactToUpdate.getAsString("EmailAddress1"), mContactToUpdate.getAsString("EmailAddress2"));
			}
		}
		catch (Exception e)
		{
			Timber.d("open update contact:" + e.getMessage());
		}
	}
	
	// Shows both existing addresses as tappable rows. Each row dismisses the dialog and overwrites
	// its own slot.
	private void selectEmailAddressToReplace(String emailAddress1, String emailAddress2)
	{		
		AlertDialog.Builder emailSelectionDialog = new AlertDialog.Builder(_hostActivity);
		emailSelectionDialog.setMessage(_hostActivity.getString(R.string.ALL_EMAIL_SLOTS_ARE_FULL_SELECT_WHICH_ONE_TO_REMOVE));
		LayoutInflater inflater = _hostActivity.getLayoutInflater();
		View view = inflater.inflate(R.layout.native_page_compose_insert_recipient_choose_email, null);
		TextView email1Value = (TextView) view.findViewById(R.id.contactSelectionEmail1Value);
		TextView email2Value = (TextView) view.findViewById(R.id.contactSelectionEmail2Value);
		
		email1Value.setTextSize(StyleManager.getNormalFontSize());
		email1Value.setTextColor(Color.BLACK);
		email1Value.setText(emailAddress1);
		
		email2Value.setTextSize(StyleManager.getNormalFontSize());
		email2Value.setTextColor(Color.BLACK);
		email2Value.setText(emailAddress2);
		
		emailSelectionDialog.setView(view);
		// show() returns the created dialog. It is held final so the row listeners can dismiss it.
		final AlertDialog dialog = emailSelectionDialog.show();				

		// The message view exists only after show(), and the lookup can fail, hence the null check
		// before enlarging it.
		TextView messageTextView = (TextView) dialog.findViewById(android.R.id.message);
		if (messageTextView != null)
		{
			messageTextView.setTextSize(StyleManager.getBigFontSize());
		}

		LinearLayout email1Selection = (LinearLayout) view.findViewById(R.id.contactSelectionEmail1);
		LinearLayout email2Selection = (LinearLayout) view.findViewById(R.id.contactSelectionEmail2);
		email1Selection.setClickable(true);
		email2Selection.setClickable(true);
		email1Selection.setBackgroundResource(R.drawable.recipient_choose_style);
		email2Selection.setBackgroundResource(R.drawable.recipient_choose_style);
		email1Selection.setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View view) 
            {
                dialog.dismiss();
                completeContactUpdate("EmailAddress1");
            }
        });
		email2Selection.setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View view) 
            {
                dialog.dismiss();
                completeContactUpdate("EmailAddress2");
            }
        });		
	}
	
	// Picks the slot by priority: an empty EmailAddress1, then an empty EmailAddress2, then the
	// slot the user named. If none applies, it returns without opening a page. For example, with
	// slot 1 filled and slot 2 empty, slot 2 is used whatever was passed in.
	private void completeContactUpdate(String emailFieldToUse)
	{
		try
		{
			ContactDetailsEditPage contactDetailsEditPage = new ContactDetailsEditPage("updateexistingcontact", 
													                                   ContactDetailsEditPage.EditMode.Update);
			String contactFieldToUse = null;
			if (!itemHasValidContentOnField(mContactToUpdate, "EmailAddress1")) // email1 is empty
			{
				contactFieldToUse = "EmailAddress1";
			}
			else if (!itemHasValidContentOnField(mContactToUpdate, "EmailAddress2")) // email2 is empty
			{
				contactFieldToUse = "EmailAddress2";
			}
			else if (emailFieldToUse != null) // replace specified email address
			{
				contactFieldToUse = emailFieldToUse;		
            }
			else
			{
				return; // no action
			}
			// Writes the remembered address into the chosen slot of mContactToUpdate before the
			// edit page is built from it.
			mContactToUpdate.put(contactFieldToUse, mEmailForContactUpdate);
			contactDetailsEditPage.setContactDetails(mContactToUpdate);
			contactDetailsEditPage.createView(_hostActivity, null, _vm);
			_vm.displayPage(contactDetailsEditPage);
		}
		catch (Exception e)
		{
			Timber.d("complete contact update:" + e.getMessage());
		}
	}
	
	private void showFetchingHTMLBodyProgressDialog()
	{
		// Replaces the held indicator, so a later dismiss acts only on the newest one.
		mProgressIndicator = new ProgressIndicator(_hostActivity);
		mProgressIndicator.showProgressDialog(_hostActivity.getResources().getString(R.string.FETCHING_HTML_BODY_IN_PROGRESS), true);
	}
	
	private void showFetchingOnlineEmailDetailsProgressDialog()
	{
		mProgressIndicator = new ProgressIndicator(_hostActivity);
		mProgressIndicator.showProgressDialog(_hostActivity.getResources().getString(R.string.FETCHING_EMAIL_BODY_IN_PROGRESS), true);
	}
	
	private void dismissProgessDialog()
	{
		// Safe to call repeatedly; after the first call the reference is null and nothing more
		// happens.
		if (mProgressIndicator != null)
		{
			mProgressIndicator.dismiss();
			mProgressIndicator = null;
		}
	}
	
	/**
	 * sets email details that the  page will be displayed for
	 */
	public void setEmailDetails(ContentValues emailDetails, boolean belongsToInboxFolder, boolean isOnlineRecord ,String userEmailAddress)
	{
		// Stores the caller's ContentValues object itself, so later edits such as adding _BodyHTML
		// are also visible through the caller's reference. This must run before createView.
		mEmailDetails                   = emailDetails;
		mBelongsToInbox                 = belongsToInboxFolder;
		mIsOnlineOnlyRecord             = isOnlineRecord;
		mUserEmailAddress               = userEmailAddress;
	}
	
	// Expects the email record as the last element and attachment rows before it. For example,
	// with 3 items, index 2 becomes the email and indices 0 and 1 the attachments. The caller's
	// list is shortened and kept, and an empty list throws IndexOutOfBoundsException.
	public void setEmailDetails(List<ContentValues> data, boolean belongsToInboxFolder, boolean isOnlineRecord ,String userEmailAddress)
	{
		mEmailDetails                   = data.get(data.size()-1);
		data.remove((data.size()-1));// remove the last one from contentValuesList
		mAttachmentDetailsInfo = data;

		mBelongsToInbox                 = belongsToInboxFolder;
		mIsOnlineOnlyRecord             = isOnlineRecord;
		mUserEmailAddress               = userEmailAddress;
	}
	
	// Receives results from both page providers, told apart by identity. Every result is ignored
	// once the page is being torn down.
	@Override
	public void dataAvailableFromProvider(DataProvider provider, DataBunch data) 
	{
		if (!mPageIsDying)
		{
			// HTML provider branch: only the first insertion row's _BodyHTML is merged into the
			// record, and rendering starts only when that field has content.
			if (provider == mHtmlBodyFetchDataProvider)
			{
				if (data != null)
				{
					if (data.hasDataForInsertion())
					{
						if (data.hasDataForInsertion())
						{
							ContentValues dataItem = data.getDataForInsertion().get(0);
							if (itemHasValidContentOnField(dataItem, "_BodyHTML"))
							{
								mEmailDetails.put("_BodyHTML", dataItem.getAsString("_BodyHTML"));
								mContainsHTMLBody = true;
								renderBodyText();
							}
						}

					}
				}
			}
			else
			{
				// Online provider branch: the synchronizer learns that this owner's source is done
				// and is dropped once all sources have reported.
				if (mComponentSynchronizer != null)
				{
					mComponentSynchronizer.sourceFinished(provider.getOwner());
				}
				if ((mComponentSynchronizer != null) && mComponentSynchronizer.allSourcesFinished())
				{
					mComponentSynchronizer = null;
				}
				dismissProgessDialog();
				if (data != null)
				{				
					if (data.hasDataForInsertion())
					{
						// The record is cleared and rebuilt from the first row. Every value is
						// stored as a string, which the later getAsInteger calls still parse.
						ContentValues dataItem = data.getDataForInsertion().get(0);
						mEmailDetails.clear();				
						for (Map.Entry<String, Object> itemEntry : dataItem.valueSet())
						{
							mEmailDetails.put(itemEntry.getKey(), dataItem.getAsString(itemEntry.getKey()));
						}
						// The headers are rebuilt first so the HTML flag is recomputed from the
						// new record, then the body is rendered.
						refreshView();
						showPageView();
						renderBodyText();
					}
				}
			}
		}
	}

	@Override
	public void createView(Activity hostActivity, String pageDescription, VirtualMachineExecutionContext vm) throws JSONException, Exception
	{
		// The activity and VM are stored before anything else, because menu building and
		// refreshView both read them.
		_hostActivity = hostActivity;
		_vm = vm;		
		LayoutInflater inflater = hostActivity.getLayoutInflater();
		// Inflated without a parent; the host later places _pageView.
		_pageView = inflater.inflate(R.layout.native_page_email_details, null);
		_pageView.setBackgroundColor(Color.TRANSPARENT);
		createPageMenus();
		
		if(itemHasValidContentOnField(mEmailDetails, "Subject"))
		{
			setTitle(mEmailDetails.getAsString("Subject"));	
		}
		if (mIsOnlineOnlyRecord)
		{
		}
		refreshView();
		showPageView();
	}
	
	// Hides the whole scrollable detail area; showPageView restores it.
	private void hidePageView()
	{
		ScrollView emailDetailsScrollview = (ScrollView) _pageView.findViewById(R.id.emailDetailsScrollview);
		emailDetailsScrollview.setVisibility(View.GONE);
	}
	
	private void showPageView()
	{
		ScrollView emailDetailsScrollview = (ScrollView) _pageView.findViewById(R.id.emailDetailsScrollview);
		emailDetailsScrollview.setVisibility(View.VISIBLE);
	}	
	
	// Binds every header, the date, the attachment summary, the subject and the body views from
	// mEmailDetails. It is called again after online data replaces the record.
	private void refreshView()
	{
		TextView 		emailFromLabel      	  = null;
		TextView 		emailToLabel        	  = null;
		TextView 		emailCCLabel        	  = null;
		TextView 		emailBccLabel       	  = null;
		LinearLayout    emailToGroup        	  = null;
		LinearLayout    emailCCGroup        	  = null;
		LinearLayout    emailBccGroup       	  = null;
		
		emailFromLabel = (TextView) _pageView.findViewById(R.id.emailDetailsFromLabel);
		emailFromLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		emailFromLabel.setTextSize(StyleManager.getNormalFontSize());
		emailFromLabel.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));
		
		mEmailFrom = (TextView) _pageView.findViewById(R.id.emailDetailsFromValue);
		mEmailFrom.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		mEmailFrom.setTextSize(StyleManager.getNormalFontSize());
		// A missing sender shows as empty text, but the row stays clickable.
		if (itemHasValidContentOnField(mEmailDetails, "_From"))
		{
			mEmailFrom.setText(mEmailDetails.getAsString("_From"));
		}
		else
		{
			mEmailFrom.setText("");
		}
		mEmailFrom.setOnClickListener(_recipientListOnClickListener);
		
		emailToGroup = (LinearLayout) _pageView.findViewById(R.id.emailDetailsTOGroup);
		// An empty header hides its whole group and leaves the matching field unassigned.
		if (!itemHasValidContentOnField(mEmailDetails, "_To"))
		{
			emailToGroup.setVisibility(View.GONE);
		}
		else
		{
			emailToLabel = (TextView) _pageView.findViewById(R.id.emailDetailsToLabel);
			emailToLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			emailToLabel.setTextSize(StyleManager.getNormalFontSize());
			emailToLabel.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));
			
			mEmailTo = (TextView) _pageView.findViewById(R.id.emailDetailsToValue);
			mEmailTo.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			mEmailTo.setTextSize(StyleManager.getNormalFontSize());
			
			if (itemHasValidContentOnField(mEmailDetails, "_To"))
			{
				mEmailTo.setText(mEmailDetails.getAsString("_To"));
			}
			else
			{
				mEmailTo.setText("");
			}
			mEmailTo.setOnClickListener(_recipientListOnClickListener);
		}
		
		emailCCGroup = (LinearLayout) _pageView.findViewById(R.id.emailDetailsCCGroup);
		if (!itemHasValidContentOnField(mEmailDetails, "_CC"))
		{
			emailCCGroup.setVisibility(View.GONE);
		}
		else
		{
			emailCCLabel = (TextView) _pageView.findViewById(R.id.emailDetailsCCLabel);
			emailCCLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			emailCCLabel.setTextSize(StyleManager.getNormalFontSize());
			emailCCLabel.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));
			
			mEmailCc = (TextView) _pageView.findViewById(R.id.emailDetailsCCValue);
			mEmailCc.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			mEmailCc.setTextSize(StyleManager.getNormalFontSize());
			
			if (itemHasValidContentOnField(mEmailDetails, "_CC"))
			{
				mEmailCc.setText(mEmailDetails.getAsString("_CC"));
			}
			else
			{
				mEmailCc.setText("");
			}
			mEmailCc.setOnClickListener(_recipientListOnClickListener);
		}
		
		emailBccGroup = (LinearLayout) _pageView.findViewById(R.id.emailDetailsBCCGroup);
		if (!itemHasValidContentOnField(mEmailDetails, "_BCC"))
		{
			emailBccGroup.setVisibility(View.GONE);
		}
		else
		{
			emailBccLabel = (TextView) _pageView.findViewById(R.id.emailDetailsBCCLabel);
			emailBccLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			emailBccLabel.setTextSize(StyleManager.getNormalFontSize());
			emailBccLabel.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));

			mEmailBcc = (TextView) _pageView.findViewById(R.id.emailDetailsBCCValue);
			mEmailBcc.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			mEmailBcc.setTextSize(StyleManager.getNormalFontSize());
			if (itemHasValidContentOnField(mEmailDetails, "_BCC"))
			{
				mEmailBcc.setText(mEmailDetails.getAsString("_BCC"));
			}
			else
			{
				mEmailBcc.setText("");
			}
			mEmailBcc.setOnClickListener(_recipientListOnClickListener);
		}
		
		mEmailSentDate = (TextView) _pageView.findViewById(R.id.emailDetailsDate);
		mEmailSentDate.setTextSize(StyleManager.getNormalFontSize());
		mEmailSentDate.setTextColor(_vm.getContext().getResources().getColor(R.color.dark_blue));
		if (itemHasValidContentOnField(mEmailDetails, "DateReceived"))
		{
			// A leading "{dt}" marker is stripped before the value goes to the formatter with
			// style 3.
			String formattedDate = DateTimeFormatter.getInstance().formatDateTime(StringUtils.removeStart(mEmailDetails.getAsString("DateReceived"), "{dt}"), 3);
			mEmailSentDate.setText(formattedDate);
		}
		else
		{
			mEmailSentDate.setText("");
		}
		
		mAttachmentGroup = (LinearLayout) _pageView.findViewById(R.id.emailDetailsAttachmentsGroup);
		if (mEmailDetails.containsKey("HasAttachment"))
		{
			// Comparing from the literal side avoids unboxing a null when HasAttachment does not
			// parse as an integer.
			if (Integer.valueOf(1).equals(mEmailDetails.getAsInteger("HasAttachment")))
			{
				mAttachmentGroup.setVisibility(View.VISIBLE);
				
				TextView attachmentsSummaryText = (TextView) _pageView.findViewById(R.id.emailDetailsAttachmentsHeaderSummary);
				attachmentsSummaryText.setTextSize(StyleManager.getNormalFontSize());
				String attachmentText = "Attachments";
				// For example, a count of 1 gives "1 attachment", 3 gives "3 attachments", and a
				// missing count leaves "Attachments".
				if (mEmailDetails.containsKey("AttachmentsCount"))
				{
					if (mEmailDetails.getAsInteger("AttachmentsCount") != null)
					{
						int numOfAttachments = mEmailDetails.getAsInteger("AttachmentsCount");
						if (numOfAttachments == 1)
						{
							attachmentText = "1 attachment";
						}
						else
						{
							attachmentText = String.format("%d attachments", numOfAttachments);
						}
					}
				}
				attachmentsSummaryText.setText(attachmentText);
				
				mAttachmentExpander = (ImageView) _pageView.findViewById(R.id.emailDetailsAttachmentsHeaderExpander);
				mAttachmentExpander.setOnClickListener(_attachmentExpanderOnClickListener);
				mAttachmentExpander.setClickable(true);
			}
			else
			{
				mAttachmentGroup.setVisibility(View.GONE);
			}
		}
		else
		{
			mAttachmentGroup.setVisibility(View.GONE);
		}
		
		mEmailSubject = (TextView) _pageView.findViewById(R.id.emailDetailsSubject);
		mEmailSubject.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		mEmailSubject.setTextSize(StyleManager.getBigFontSize());
		if (itemHasValidContentOnField(mEmailDetails, "Subject"))
		{
			mEmailSubject.setText(mEmailDetails.getAsString("Subject"));
			setTitle(mEmailDetails.getAsString("Subject"));	
		}
		else
		{
			mEmailSubject.setText("");
		}
		
		// Both flags are recomputed on each refresh, so a record that now carries _BodyHTML
		// switches to HTML rendering.
		mContainsHTMLBody = itemHasValidContentOnField(mEmailDetails, "_BodyHTML");
		boolean containsPlainTextBody = itemHasValidContentOnField(mEmailDetails, "_BodyText");
        mEmailHTMLContent = (WebView) _pageView.findViewById(R.id.emailDetailHTMLBody);
        // Both body views use the custom client, so link taps go through it.
        mEmailHTMLContent.setWebViewClient(new CustomWebViewClient(_hostActivity, _vm));
		mEmailPlainTextContentGroup = (LinearLayout) _pageView.findViewById(R.id.emailDetailsPlainTextBodyGroup);
		mEmailPlainTextContent = (WebView) _pageView.findViewById(R.id.emailDetailPlainTextBody);
		mEmailPlainTextContent.setWebViewClient(new CustomWebViewClient(_hostActivity, _vm));
		
		mViewHtmlBodyButton = (Button) _pageView.findViewById(R.id.emailDetailsViewHTMLTextButton);
		mViewHtmlBodyButton.setOnClickListener(_viewHtmlBodyOnClickListener);
		// eml files have no server copy to fetch an HTML body from, so the button is hidden.
		if(mEmailDetails.getAsBoolean("emlFile")!= null && mEmailDetails.getAsBoolean("emlFile"))
		{
			mViewHtmlBodyButton.setVisibility(View.GONE);
		}
        // The plain-text body is used only when there is no HTML body and the plain text is
        // present.
        if (!mContainsHTMLBody && containsPlainTextBody && (!mIsOnlineOnlyRecord || mIsOnlineOnlyRecord))
        {
			mEmailPlainTextContentGroup.setVisibility(View.VISIBLE);
			applyWebviewStyles(mEmailPlainTextContent);
			// turn links in the plain text into clickable html links
			Spannable spannableBodyText = new SpannableString(mEmailDetails.getAsString("_BodyText"));
			Linkify.addLinks(spannableBodyText, Linkify.ALL);
			String htmlText = "<body>" + Html.toHtml(spannableBodyText) + "</body>";
			mEmailPlainTextContent.loadData(htmlText, "text/html", "UTF-8");
			mEmailPlainTextContent.setVisibility(View.VISIBLE);
        }
	}
	
	// Does nothing unless an HTML body is present. A short-lived thread waits and then posts
	// RENDER_HTML_BODY, so the WebView itself is only touched from handleMessage.
	public void renderBodyText()
	{
		if (mContainsHTMLBody)
		{			
			Thread htmlBodyDisplayThread = new Thread()
			{    
			    public void run() 
			    {
					try
					{
						Thread.sleep(600); /* wait 600ms to render html content */
					}
					catch (Exception e) {}
					mEmailDetailsEventHandler.sendEmptyMessage(RENDER_HTML_BODY); /* send msg */
			    }
			};
			htmlBodyDisplayThread.start();	
		}	
	}
	
	// Builds the options menu. The id is incremented after each slot even when its item is
	// skipped, so ids stay fixed: Reply 100, Forward 101, Reply All 102, Delete 103, Move 104,
	// Home 105. eml files get only Home.
	private void createPageMenus()
	{
		OptionsMenuItem 		mainMenuOptionItem 		    		= null;
		int 					menuItemId 							= 100;
		
		mOptionsMenu 					= new PageOptionsMenu();
		boolean isEml = false;
		if(mEmailDetails.getAsBoolean("emlFile")!= null && mEmailDetails.getAsBoolean("emlFile"))
		{		
			isEml = true;
		}
		
		if (!mDisableReply && !isEml)
		{
    		mainMenuOptionItem = new OptionsMenuItem(menuItemId, Menu.NONE, "Reply", "replytoemail");
    		mainMenuOptionItem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_email_reply, getRequiredWidthForCurrentDensity()));
    		mOptionsMenu.add(mainMenuOptionItem);
		}
		menuItemId++;

		if (!isEml)
		{
    		mainMenuOptionItem = new OptionsMenuItem(menuItemId, Menu.NONE, "Forward", "forwardemail");
    		mainMenuOptionItem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_email_forward, getRequiredWidthForCurrentDensity()));
    		mOptionsMenu.add(mainMenuOptionItem);
		}
		menuItemId++;
		
		if (!mDisableReply && !isEml)
		{
    		mainMenuOptionItem = new OptionsMenuItem(menuItemId, Menu.NONE, "Reply All", "replytoall");
    		mainMenuOptionItem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_email_reply_all, getRequiredWidthForCurrentDensity()));
    		mOptionsMenu.add(mainMenuOptionItem);
		}
		menuItemId++;

		if (!isEml)
		{
			mainMenuOptionItem                              = new OptionsMenuItem(menuItemId, Menu.NONE, "Delete", "deleteemail");
			mainMenuOptionItem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_delete, getRequiredWidthForCurrentDensity()));
			mOptionsMenu.add(mainMenuOptionItem);			
		}
		menuItemId++;
		
		if (!isEml)
		{
			mainMenuOptionItem                              = new OptionsMenuItem(menuItemId, Menu.NONE, "Move to folder", "moveemail");
			mainMenuOptionItem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_move, getRequiredWidthForCurrentDensity()));
			mOptionsMenu.add(mainMenuOptionItem);		
		}
		menuItemId++;

		mainMenuOptionItem = new OptionsMenuItem(menuItemId, Menu.NONE, _hostActivity.getString(R.string.HOME_PAGE_MENU_CAPTION), "returntohome");
		mainMenuOptionItem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_apps, getRequiredWidthForCurrentDensity()));
		mOptionsMenu.add(mainMenuOptionItem);
		menuItemId++;
	}
	
	// Matches menu action strings case-insensitively and always returns null, because each action
	// is carried out here directly.
	@Override
	public CompiledAction resolveAction(String action)
	{
		if (!mPageIsDying)
		{
			if (StringUtils.equalsIgnoreCase(action, "replytoemail"))
			{
				replyToSender();
			}
			else if (StringUtils.equalsIgnoreCase(action, "replytoall"))
			{
				replyToAll();
			}
			else if (StringUtils.equalsIgnoreCase(action, "forwardemail"))
			{
				forwardEmail();
			}
			else if (StringUtils.equalsIgnoreCase(action, "deleteemail"))
			{
				deleteEmail();
			}
			else if (StringUtils.equalsIgnoreCase(action, "moveemail"))
			{
				moveEmail();
			}
			else if (StringUtils.equalsIgnoreCase(action, "returntohome"))
			{
				_vm.returnToHomeScreen();
			}
		}

		return null;
	}
	
	// Reply goes to the sender only.
	private void replyToSender()
	{
		createEmailReply(false);
	}
	
	// Reply all also copies the other recipients.
	private void replyToAll()
	{
		createEmailReply(true);
	}
	
	// Opens a forward compose page filled with the subject, both bodies and the original Id; each
	// stays null when its field is empty.
	private void forwardEmail()
	{
		try
		{
			EmailComposePage emailForwardPage = new EmailComposePage("emailforward", mBelongsToInbox, EmailComposePage.ComposeMode.Forward);

			String subject               = null;
			String originalMessage       = null;
			String originalEmailId       = null;
			String htmlMessage           = null;
			
			if (itemHasValidContentOnField(mEmailDetails, "Subject"))
			{
				subject = mEmailDetails.getAsString("Subject");
			}
			if (itemHasValidContentOnField(mEmailDetails, "_BodyText"))
			{
				originalMessage = mEmailDetails.getAsString("_BodyText");
			}
			if (itemHasValidContentOnField(mEmailDetails, "Id"))
			{
				originalEmailId = mEmailDetails.getAsString("Id");
			}
			if (itemHasValidContentOnField(mEmailDetails, "_BodyHTML"))
			{
				htmlMessage = mEmailDetails.getAsString("_BodyHTML");
			}
			
			emailForwardPage.setSubject(subject);
			emailForwardPage.setOriginalMessageBody(originalMessage);
			emailForwardPage.setOriginalEmailId(originalEmailId);
			emailForwardPage.setHtmlMessageBody(htmlMessage);
			
			boolean containsRemoteAttachment = false;
			// Attachments are carried over only when HasAttachment is 1. In that case the compose
			// page is marked pending before createView, and filled after it.
			if (mShowAttachmentsOnForward)
			{
				if (itemHasValidContentOnField(mEmailDetails, "HasAttachment"))
				{
					if (mEmailDetails.getAsInteger("HasAttachment") == 1)
					{
						containsRemoteAttachment = true;
					}
				}
			}
			if (containsRemoteAttachment)
			{
				emailForwardPage.setAttachmentsPending();
			}
			
			emailForwardPage.createView(_hostActivity, null, _vm);
			
			if (containsRemoteAttachment)
			{
				addAttachmentsToComposePage(emailForwardPage, originalEmailId, mBelongsToInbox);
			}
			
			_vm.displayPage(emailForwardPage);
		}
		catch (Exception e)
		{
			Timber.d("forwardEmail:" + e.getMessage());
		}
	}
	
	// Uses the attachment list embedded in AttachmentsInfo when it is non-empty. Otherwise it
	// starts a provider fetch that fills the compose page asynchronously.
	private void addAttachmentsToComposePage(EmailComposePage emailComposePage, String originalEmailId, boolean belongsToInbox)
	{
		ArrayList<ContentValues> attachmentsInfo = null;
		if (itemHasValidContentOnField(mEmailDetails, "AttachmentsInfo")) 
		{
			attachmentsInfo = EmbeddedAttachmentUtilities.extractAttachmentInfo(mEmailDetails.getAsString("AttachmentsInfo"));
		}
		boolean useEmbeddedAttachmentInfo = (attachmentsInfo != null && attachmentsInfo.size() > 0);
		
		if (!useEmbeddedAttachmentInfo)
		{
			ForwardedEmailAttachmentFetcher attachmentFetcher = new ForwardedEmailAttachmentFetcher(emailComposePage, originalEmailId, belongsToInbox);
			attachmentFetcher.initialiseContentProviders();
			attachmentFetcher.fetchAttachments();			
		}
		else
		{
			if (attachmentsInfo != null)
    		{
    			for(ContentValues info:attachmentsInfo)
    			{
    				String fileId   = info.getAsString("Id");
    				String fileName = info.getAsString("Name");
    				String fileSize = info.getAsString("Size");
    				emailComposePage.setAttachmentInfo(fileName,fileSize,fileId);
    			}
    		}
		}
	}
	
	// Builds a reply page. To is always the original sender. For reply-all, CC joins the original
	// To and CC lists and the user's own address is removed. BCC is always left null.
	private void createEmailReply(boolean replyToAll)
	{
		try
		{
			EmailComposePage emailReplyPage = null;
			if (replyToAll)
			{
				emailReplyPage = new EmailComposePage("emailreply", mBelongsToInbox, EmailComposePage.ComposeMode.ReplyAll);
			}
			else
			{
				emailReplyPage = new EmailComposePage("emailreply", mBelongsToInbox, EmailComposePage.ComposeMode.Reply);
			}
			
			String toRecipients          = null;
			String ccRecipients          = null;
			String bccRecipients         = null;
			String subject               = null;
			String originalMessage       = null;
			String originalEmailId       = null;
			String htmlMessage           = null;
			
			if (itemHasValidContentOnField(mEmailDetails, "_FromEmail"))
			{
				toRecipients = mEmailDetails.getAsString("_FromEmail");
			}
			if (replyToAll)
			{
				if (itemHasValidContentOnField(mEmailDetails, "_ToEmail"))
				{
					ccRecipients = mEmailDetails.getAsString("_ToEmail");
				}
				if (itemHasValidContentOnField(mEmailDetails, "_CCEmail"))
				{
					// When there was no To list, CC starts empty. A comma is added only when
					// needed, so "a@x," joined with "c@x" gives "a@x,c@x" rather than a double
					// comma.
					if (ccRecipients == null)
					{
						ccRecipients = "";
					}
					else if (!StringUtils.endsWith(ccRecipients, ","))
					{
						ccRecipients += ",";
					}
					ccRecipients += mEmailDetails.getAsString("_CCEmail");
				}
				// Each list is cleaned only when it contains the user's address, and only the
				// first occurrence is removed.
				if (mUserEmailAddress != null)
				{
					if (StringUtils.contains(toRecipients, mUserEmailAddress))
					{
						toRecipients = removeUserEmailAddressFromList(toRecipients);
					}
					if (StringUtils.contains(ccRecipients, mUserEmailAddress))
					{
						ccRecipients = removeUserEmailAddressFromList(ccRecipients);
					}
				}
			}
			if (itemHasValidContentOnField(mEmailDetails, "Subject"))
			{
				subject = mEmailDetails.getAsString("Subject");
			}
			if (itemHasValidContentOnField(mEmailDetails, "_BodyText"))
			{
				originalMessage = mEmailDetails.getAsString("_BodyText");
			}
			if (itemHasValidContentOnField(mEmailDetails, "Id"))
			{
				originalEmailId = mEmailDetails.getAsString("Id");
			}
			if (itemHasValidContentOnField(mEmailDetails, "_BodyHTML"))
			{
				htmlMessage = mEmailDetails.getAsString("_BodyHTML");
			}
			
			emailReplyPage.setRecipientList(toRecipients, ccRecipients, bccRecipients);
			emailReplyPage.setSubject(subject);
			emailReplyPage.setOriginalMessageBody(originalMessage);
			emailReplyPage.setHtmlMessageBody(htmlMessage);
			emailReplyPage.setOriginalEmailId(originalEmailId);
			emailReplyPage.createView(_hostActivity, null, _vm);
			
			_vm.displayPage(emailReplyPage);
		}
		catch (Exception e)
		{
			Timber.d("createEmailReply:" + e.getMessage());
		}
	}
	
	/**
	 * removes the user's own address from a comma separated recipient list
	 */
	private String removeUserEmailAddressFromList(String recipientsList)
	{
		// Removes the first occurrence of the user's address together with one neighbouring comma.
		// For example, "a@x,me@x,c@x" gives "a@x,c@x", "me@x,a@x" gives "a@x", and "a@x,me@x"
		// gives "a@x".
		int    userEmailAddressLength     = mUserEmailAddress.length();
		int    positionOfUserEmailAddress = StringUtils.indexOf(recipientsList, mUserEmailAddress);
		int    positionOfPreviousSeparator = recipientsList.lastIndexOf(',', positionOfUserEmailAddress);
		int    positionOfNextSeparator     = StringUtils.indexOf(recipientsList, ',', positionOfUserEmailAddress + userEmailAddressLength);
		
		return (positionOfPreviousSeparator == -1) ? StringUtils.substring(recipientsList, positionOfNextSeparator + 1) 
				                                   : (positionOfNextSeparator == -1) ? StringUtils.substring(recipientsList, 0, positionOfPreviousSeparator)
				                                		                             : StringUtils.substring(recipientsList, 0, positionOfPreviousSeparator + 1) +
				                                		                               StringUtils.substring(recipientsList, positionOfNextSeparator + 1);
	}
	
	// Opens the folder picker with this page's handler. The chosen folder returns as
	// MOVE_EMAILS_TO_FOLDER and leads to a confirmation.
	private void moveEmail()
	{
		try
		{
			if (!mPageIsDying)
			{			
				EmailFolderListPage folderSelectionPage = new EmailFolderListPage("folderselection", 
						                                                          true, 
						                                                          mEmailDetailsEventHandler);
				folderSelectionPage.createView(_hostActivity, null, _vm);
				_vm.displayPage(folderSelectionPage);
			}
		}
		catch (Exception e)
		{
			Timber.d("move email:" + e.getMessage());
		}
	}
	
	// Queues the server move request, deletes the local row from the inbox or other-folder table,
	// reports online-only records to the list, and then leaves the page.
	private void proceedWithEmailMove()
	{
		try
		{	
			String emailId          = "";
			String sourceFolderId   = "";

			if (itemHasValidContentOnField(mEmailDetails, "Id"))
			{
				emailId = mEmailDetails.getAsString("Id");
			}
			if (itemHasValidContentOnField(mEmailDetails, "FolderId"))
			{
				sourceFolderId = mEmailDetails.getAsString("FolderId");
			}
			ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
			actionReplaceableItems.getStorageForOthers().put("${EMAILID}", emailId);
			actionReplaceableItems.getStorageForOthers().put("${SOURCEFOLDERID}", sourceFolderId);
			actionReplaceableItems.getStorageForOthers().put("${TARGETFOLDERID}", mEmailMoveTargetFolderId);
			actionReplaceableItems.getStorageForOthers().put("${TARGETFOLDERNAME}", mEmailMoveTargetFolderName);
			
			String action = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB62_10&srcFolderId=${SOURCEFOLDERID}&destfolderId=${TARGETFOLDERID}&mailId=${EMAILID}&cgo.log=Move email to ${TARGETFOLDERNAME}.',1,1,'Move email to ${TARGETFOLDERNAME}')";
			action = VariableResolver.getInstance().resolveVariables(action, VariablesPool.getInstance());
			_vm.executeAction("", action, actionReplaceableItems);
			
			String sqlStatement = null;
			if (mBelongsToInbox)
			{
				sqlStatement = String.format("delete from D0_11499_DB1 where ([Id]='%s')", escapeSqlValue(emailId));
			}
			else
			{
				sqlStatement = String.format("delete from D0_11499_DB54 where ([Id]='%s')", escapeSqlValue(emailId));
			}
			// The local row is deleted right after the request is queued, without waiting for the
			// server's reply.
			_vm.databaseExecuteSQL("DBCgo", sqlStatement);
			
			if ((mEmailListEventHandler != null) && mIsOnlineOnlyRecord)
			{
				Message msg = mEmailListEventHandler.obtainMessage(REMOVE_EMAIL_FROM_LIST);
				Bundle dataBundle = new Bundle();
				dataBundle.putSerializable("EmailID", emailId);
				msg.setData(dataBundle);
				mEmailListEventHandler.sendMessage(msg);
			}
			_vm.backPressed(false);
		}
		catch (Exception e)
		{
			// Any exception stops the remaining steps, so the page stays open and the user sees a
			// toast.
			Toast.makeText(_hostActivity, "Failed to move email.Please try again", Toast.LENGTH_LONG).show();
		}
	}
	
	// Sets the flags so that a confirmed dialog runs the deletion and not a pending move.
	private void deleteEmail()
	{	
		mShouldExecuteMailDeletion = true;
		mShouldExecuteMailMove = false;
		RuntimeDialogs.displayConfirmation(_hostActivity,
				                           _hostActivity.getResources().getString(R.string.PLEASE_CONFIRM),
				                           _hostActivity.getResources().getString(R.string.U_WANT_TO_DELETE_EMAIL),
				                           EmailDetailsPage.this,
				                           false);
	}
	
	// Mirrors proceedWithEmailMove: the server delete request first, then local row removal, the
	// list notification and leaving the page.
	private void proceedWithEmailDeletion()
	{
		try
		{	
			String emailId = "";
			String subject = "";
			if (itemHasValidContentOnField(mEmailDetails, "Id"))
			{
				emailId = mEmailDetails.getAsString("Id");
			}
			if (itemHasValidContentOnField(mEmailDetails, "Subject"))
			{
				subject = mEmailDetails.getAsString("Subject");
			}
			ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
			actionReplaceableItems.getStorageForOthers().put("${EMAILID}", emailId);
			actionReplaceableItems.getStorageForOthers().put("${SUBJECT}", subject);
			String action = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB7_5&emailid=${EMAILID}&cgo.log=Delete Email ${SUBJECT}.',1,1,'Delete Email ${SUBJECT}')";
			action = VariableResolver.getInstance().resolveVariables(action, VariablesPool.getInstance());
			_vm.executeAction("", action, actionReplaceableItems);
	
			String sqlStatement = null;
			if (mBelongsToInbox)
			{
				sqlStatement = String.format("delete from D0_11499_DB1 where ([Id]='%s')", escapeSqlValue(emailId));
			}
			else
			{
				sqlStatement = String.format("delete from D0_11499_DB54 where ([Id]='%s')", escapeSqlValue(emailId));
			}
			_vm.databaseExecuteSQL("DBCgo", sqlStatement);
		
			if ((mEmailListEventHandler != null) && mIsOnlineOnlyRecord)
			{
				Message msg = mEmailListEventHandler.obtainMessage(REMOVE_EMAIL_FROM_LIST);
				Bundle dataBundle = new Bundle();
				dataBundle.putSerializable("EmailID", emailId);
				msg.setData(dataBundle);
				mEmailListEventHandler.sendMessage(msg);
			}
			_vm.backPressed(false);
		}
		catch (Exception e)
		{
			Toast.makeText(_hostActivity, "Failed to delete email.Please try again", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void refresh()
	{
	}
	
	@Override
	public PageOptionsMenu getOptionsMenu()
	{
		return mOptionsMenu;
	}

	@Override
	public void cleanUpIfPossible()
	{
		// Set first so that handlers, listeners and provider callbacks arriving later bail out.
		mPageIsDying = true;
		// Unregistering must come before _vm is nulled, because it calls into _vm.
		unRegisterFromPushLiveUpdates();
		if (mRefreshInfo != null)
		{			
			mRefreshInfo = null;
		}		
		_hostActivity = null;
		_vm = null;
		_pageView = null;	
		if (mHtmlBodyFetchDataProvider != null)
		{
			mHtmlBodyFetchDataProvider.cleanUpIfPossible();
			mHtmlBodyFetchDataProvider = null;
		}		
		if (mOnlineRecordsDataProvider != null)
		{
			mOnlineRecordsDataProvider.cleanUpIfPossible();
			mOnlineRecordsDataProvider = null;
		}
	}	
	
	@Override
	public void onLoadFinished()
	{
		if (mIsOnlineOnlyRecord)
		{
		}
	}
	
	@Override
	public void onReturnToPage()
	{
	}
	
	@Override	
	public void stopProgressIndicators()
	{
		// Dismisses whichever progress dialog is currently held.
		dismissProgessDialog();
	}

	
	// Creates the HTML body provider with a null data source URL and the folder's storage URI. It
	// registers this page as the consumer and _dataMap as the mapper; the owner is the page id.
	private void initialiseContentProviders()
	{
		String dataSourceURL         = null;
		String localStorageUri       = null;
		String datamap               = null;

		if (mBelongsToInbox)
		{
			localStorageUri = _inboxFoldersDbStorageUri;
		}
		else
		{
			localStorageUri = _otherFoldersDbStorageUri;
		}
		datamap = _dataMap;

		// define html body data provider and set it up
		mHtmlBodyFetchDataProvider = DataProviderFactory.createProvider(dataSourceURL, localStorageUri);
		if (mHtmlBodyFetchDataProvider != null)
		{
			mHtmlBodyFetchDataProvider.setOwner(getId());
			mHtmlBodyFetchDataProvider.registerConsumer(this);
			DataMapper datamapper = DataMapperFactory.createMapper(localStorageUri, datamap);
			mHtmlBodyFetchDataProvider.registerMapper(datamapper);
		}
	}
	
	// Creates a provider from the resolved online URL with no local storage and no mapper; its
	// results go to dataAvailableFromProvider.
	private void initialiseRetrieveOnlineRecordsProvider()
	{
		String dataSourceURL = VariableResolver.getInstance().resolveVariables(_onlineRecordsDataSourceURL, VariablesPool.getInstance());
		mOnlineRecordsDataProvider = DataProviderFactory.createProvider(dataSourceURL, null);
		if (mOnlineRecordsDataProvider != null)
		{
			mOnlineRecordsDataProvider.setOwner(getId());
			mOnlineRecordsDataProvider.registerConsumer(this);
		}
	}
	
	// Fetches the full online record. The synchronizer is told whether differential updates apply
	// and how many sources to wait for, before fetchData starts.
	private void refreshcontentFromOnlineRecord()
	{
		if (!mPageIsDying)
		{
			if (mOnlineRecordsDataProvider != null)
			{
				// Differential updates are reported only for providers that are not
				// LocalAndRemoteDataProvider.
				boolean  supportDifferential = !(mOnlineRecordsDataProvider instanceof LocalAndRemoteDataProvider); 
				
				if (mComponentSynchronizer == null)
				{
					mComponentSynchronizer = new ComponentRefreshSynchronizer(mPageRefreshSynchronizer);
				}
				mComponentSynchronizer.setSupportsDifferential(getId(), supportDifferential);
				int numberOfSources = (mOnlineRecordsDataProvider != null) ? mOnlineRecordsDataProvider.getNumberOfRegisteredSuppliers(false) : 0;
				mComponentSynchronizer.setNumberOfSources(getId(), numberOfSources);			
				if (mOnlineRecordsDataProvider != null)
				{
					String resolvedextraParameters = null;
					if (mOnlineRecordsDataProvider.hasExtraParameters())
					{
						String emailId = "";
						if (itemHasValidContentOnField(mEmailDetails, "Id"))
						{
							emailId = mEmailDetails.getAsString("Id");
						}
						ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
						actionReplaceableItems.getStorageForOthers().put("${EMAILID}", emailId);
						resolvedextraParameters = mOnlineRecordsDataProvider.getExtraParameters();
						// ${EMAILID} is replaced first, and then the remaining ${CONFIG:...}
						// values are resolved from the pool.
						resolvedextraParameters = VariableResolver.getInstance().replaceVariables(resolvedextraParameters, actionReplaceableItems.getStorageForOthers());
						resolvedextraParameters = VariableResolver.getInstance().resolveVariables(resolvedextraParameters, VariablesPool.getInstance());
					}
					mOnlineRecordsDataProvider.fetchData(null, resolvedextraParameters, false);
				}
			}
		}
	}
	
	// Registers for live refresh on the provider's local storage path, using the page id as both
	// ids. Nothing is registered when the path is null.
	private void registerForLiveUpdatesFromPush()
	{
		if (mHtmlBodyFetchDataProvider != null)
		{
			String localStoragePath = mHtmlBodyFetchDataProvider.getLocalStoragePath();
			if (localStoragePath != null)
			{ 
				mRefreshInfo = new LiveRefreshInfo(getId(), getId(), localStoragePath);
				_vm.registerLiveRefreshItem(mRefreshInfo);
			}
		}
	}
	
	// Does nothing if registration never happened.
	private void unRegisterFromPushLiveUpdates()
	{
		if (mRefreshInfo != null)
		{
			_vm.unRegisterLiveRefreshItem(mRefreshInfo);
		}
	}	
	
	// Returns null when the record has no Id, which makes the caller skip the fetch.
	private String prepareDbSelectQuery(String dbSelectFormatString)
	{
		if (!itemHasValidContentOnField(mEmailDetails, "Id"))
		{
			return null;
		}
		
		return String.format(dbSelectFormatString, mEmailDetails.getAsString("Id"));		
	}
	
	// Reloads the HTML body from local storage. It only works once mHtmlBodyFetchDataProvider
	// exists, that is after the first View HTML click, and its result reaches the HTML branch of
	// dataAvailableFromProvider.
	@Override
	public void nativeRefreshable_RefreshLocalOnly()
	{
		if (mHtmlBodyFetchDataProvider != null)
		{			
			String dbSelectQuery = prepareDbSelectQuery(_dbSelectHtmlBody);
			if (dbSelectQuery != null)
			{
				String resolvedDbSelectQuery = VariableResolver.getInstance().resolveDbQuery(dbSelectQuery, VariablesPool.getInstance());
				mHtmlBodyFetchDataProvider.fetchData(resolvedDbSelectQuery, null, false);	
			}		
		}
	}
	
	@Override
	public void onAlertDialogDismiss(int callerId, boolean abortApplication)
	{
	}

	// Each flag is cleared before its action runs, so a second callback cannot repeat it. A move
	// into the email's current folder shows a toast and is not sent.
	@Override
	public void onConfirmDialogDismiss(boolean confirmed)
	{
		if (confirmed)
		{
			if (mShouldExecuteMailDeletion)
			{
				mShouldExecuteMailDeletion = false;
				proceedWithEmailDeletion();					
			}
			if (mShouldExecuteMailMove)
			{
				mShouldExecuteMailMove = false;
				if(mEmailMoveTargetFolderId.equals(mEmailDetails.getAsString("FolderId")))
				{
					Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.EMAILS_CANNOT_BE_MOVED_INTO_SELF), Toast.LENGTH_LONG).show();
				}
				else
				{
					proceedWithEmailMove();
				}
			}
		}
	}
	
	@Override
	public void onVersionDialogDismiss(boolean getVersionNow)
	{
	}		
	
	@Override
	public void onDialogCancelled()
	{
	}
	
	// Returns the WebView initial scale as a percentage: the font preference factor times the
	// screen density times 100. For example, density 1.5 with the bigger preference gives 1.2 ×
	// 1.5 × 100 = 180.
	private int getWebViewZoom()
	{
		float density = _hostActivity.getResources().getDisplayMetrics().density;

		float scale = 1.0f;
		
		int zoom = SessionData.getInstance().getUserFontPreference();
		
		switch (zoom)
		{
			case StyleManager.USER_PREF_TEXT_FONT_SIZE_XTRA_SMALLER:
			{
				scale = 0.8f;
				break;
			}
			case StyleManager.USER_PREF_TEXT_FONT_SIZE_SMALLER:
			{
				scale = 0.9f;
				break;
			}
			case StyleManager.USER_PREF_TEXT_FONT_SIZE_BIGGER:
			{
				scale = 1.2f;
				break;
			}
			case StyleManager.USER_PREF_TEXT_FONT_SIZE_XTRA_BIGGER:
			{
				scale = 1.5f;
				break;
			}
			default :
			{
				scale = 1.0f;
				break;
			}
		}
		
		return (int)(scale * density * 100.0f);	
	}	
	
	// Fetches the HTML body of an online-only email over HTTP. params[0] is the email id and
	// params[1] the subject; both are URL-encoded into the request.
	private class RetrieveHTMLBodyForOnlineOnlySearch extends AsyncTask<String, Void, String> 
	{   
	    @Override
	    protected String doInBackground(String... params) 
	    {	   
	    	String bodyHtml = null;
	    	try
	    	{
	    		String requestURL = String.format("%s://%s/ws/?cgo.m=D0_11499_DB65_13&emailid=%s&cgo.log=Get email details %s.",
	    				SessionData.getInstance().getURLScheme(), 
	    				SessionData.getInstance().getUserNodeServerURL(),
	    				URLEncoder.encode(params[0], "utf-8"),
	    				URLEncoder.encode(params[1], "utf-8"));
	    		// A new random UUID is sent as cgo.ts on every request.
	    		String sendData = String.format("&cgo.ts=%s", UUID.randomUUID().toString());
	    		
	    		String jsonObjStr = CitronGoServicesProvider.getInstance().postDataToServiceAndReturnThePureData(requestURL, sendData);
	    		// The body is read from the edit → D0_11499_DB1 → _BodyHTML path of the JSON
	    		// reply. Any network or parse failure yields null.
	    		JSONObject jsonobj = new JSONObject(jsonObjStr).getJSONObject("edit").getJSONObject("D0_11499_DB1");
	    		bodyHtml = jsonobj.getString("_BodyHTML");
	    	}
	    	catch (Exception e)
	    	{
	    		if (CompilationConfiguration.isLoggingEnabled())
	    		{
	    			e.printStackTrace();
	    		}
	    		bodyHtml = null;
	    	}
    	    return bodyHtml;
	    }

	    @Override
	    protected void onPostExecute(String result) 
	    {
	    	// Runs on the UI thread. The progress dialog is closed even on failure, and the body
	    	// is merged and rendered only when one was returned.
	    	dismissProgessDialog();
	    	if (result != null)
	    	{
	    		mEmailDetails.put("_BodyHTML", result);
	    		mContainsHTMLBody = true;
	    		renderBodyText();
	    	}
	    }        
	}
	
	// Must be called before createView to take effect, because that is where the menus are built.
	public void disableReply()
	{
		mDisableReply = true;
	}
	
	// Fetches the original email's attachment list for a forward and pushes each row into the
	// compose page. initialiseContentProviders must run before fetchAttachments, because it
	// creates both the list and the provider.
	private class ForwardedEmailAttachmentFetcher implements DataConsumer
	{
		private EmailComposePage _emailComposePage;
		private String           _originalEmailId;
		private boolean          _mailBelongsToInbox;
		private ArrayList<ContentValues> _forwardedEmailAttachments;
		private DataProvider _forwardedEmailAttachmentsDataProvider;
		private String              _inboxEmailAttachmentDataSourceURL = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB118&cgo.fpo=1";
		private String              _otherFolderEmailAttachmentDataSourceURL = "${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB67_2&emailId=${ITEMID}";
		private String              _inboxFoldersDbStorageUri = "db:DBCgo/D0_11499_DB118";
		private String              _otherFoldersDbStorageUri = "db:DBCgo/D0_11499_DB67";
		private String              _emailDataMap = "EmailId:EmailId,Name:Name,Size:Size,Id:Id";
		private	String              _emailDbSelect = "SELECT * from ^!^!^TBLNAME^!^!^  where (EmailId='%s') order by Name ASC";
		/**
		 * Latches after the first delivery that carries rows, so later deliveries do not add
		 * duplicates to the compose page.
		 */
		private boolean			 	_gotTheAttachments;
		
		public ForwardedEmailAttachmentFetcher(EmailComposePage emailComposePage, String originalEmailId, boolean belongsToInbox)
		{
			_emailComposePage     = emailComposePage;
			_originalEmailId      = originalEmailId;
			_mailBelongsToInbox   = belongsToInbox;
			_gotTheAttachments    = false;
		}
		
		@Override
		public void dataAvailableFromProvider(DataProvider provider, DataBunch data) 
		{
			if (!_gotTheAttachments)
			{
				if (data != null)
				{
					if (data.hasDataForInsertion())
					{
						if (data.hasDataForInsertion())
						{
							_gotTheAttachments = true;
							// Fresh rows replace the list before it is pushed, so one batch is
							// pushed at a time.
							_forwardedEmailAttachments.clear();
							for (ContentValues dataItem : data.getDataForInsertion())
							{
								_forwardedEmailAttachments.add(dataItem);
							}
						}
					}
				}
				// The current list is pushed even when the delivery had no data; before any
				// success that list is empty.
				for (ContentValues attachmentDetails : _forwardedEmailAttachments)
				{
					String fileid   = attachmentDetails.getAsString("Id");
					String filename = attachmentDetails.getAsString("Name");
					String filesize = attachmentDetails.getAsString("Size");
					_emailComposePage.setAttachmentInfo(filename, filesize, fileid);
				}
			}
		}
		
		public void initialiseContentProviders()
		{
			String dataSourceURL         = null;
			String localStorageUri       = null;
			String datamap               = null;

			if (_mailBelongsToInbox)
			{
				// The inbox URL carries no ${ITEMID}. The other-folder URL does, and it is filled
				// in fetchAttachments through the extra parameters.
				dataSourceURL =  VariableResolver.getInstance().resolveVariables(_inboxEmailAttachmentDataSourceURL, VariablesPool.getInstance());				
			}
			else
			{
				dataSourceURL =  VariableResolver.getInstance().resolveVariables(_otherFolderEmailAttachmentDataSourceURL, VariablesPool.getInstance());				
			}
			
			if (_mailBelongsToInbox)
			{
				localStorageUri = _inboxFoldersDbStorageUri;
			}
			else
			{
				localStorageUri = _otherFoldersDbStorageUri;
			}
			datamap = _emailDataMap;

			_forwardedEmailAttachments = new ArrayList<ContentValues>();
			_forwardedEmailAttachmentsDataProvider = DataProviderFactory.createProvider(dataSourceURL, localStorageUri);
			if (_forwardedEmailAttachmentsDataProvider != null)
			{
				_forwardedEmailAttachmentsDataProvider.setOwner(EmailDetailsPage.this.getId());
				_forwardedEmailAttachmentsDataProvider.registerConsumer(this);
				DataMapper datamapper = DataMapperFactory.createMapper(localStorageUri, datamap);
				_forwardedEmailAttachmentsDataProvider.registerMapper(datamapper);
			}
		}
		
		public void fetchAttachments()
		{
			// Resets the latch so this fetch's first delivery with data is accepted.
			_gotTheAttachments = false;
			String dbSelectQuery = String.format(_emailDbSelect, _originalEmailId);
			if (dbSelectQuery != null)
			{
				String resolvedDbSelectQuery = VariableResolver.getInstance().resolveDbQuery(dbSelectQuery, VariablesPool.getInstance());
				String resolvedextraParameters = null;
				if (_forwardedEmailAttachmentsDataProvider.hasExtraParameters())
				{
					ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
					actionReplaceableItems.getStorageForOthers().put("${ITEMID}", _originalEmailId);
					resolvedextraParameters = _forwardedEmailAttachmentsDataProvider.getExtraParameters();
					resolvedextraParameters = VariableResolver.getInstance().replaceVariables(resolvedextraParameters, actionReplaceableItems.getStorageForOthers());
					resolvedextraParameters = VariableResolver.getInstance().resolveVariables(resolvedextraParameters, VariablesPool.getInstance());
				}
				// Query, extra parameters and storage are all resolved before the fetch; the rows
				// arrive later in dataAvailableFromProvider.
				_forwardedEmailAttachmentsDataProvider.fetchData(resolvedDbSelectQuery, resolvedextraParameters, false);		
			}		
		}
		
	}
	@Override
	public boolean backPressed()
	{
		// For eml files, the extracted attachment files in the Downloads .tmp folder are deleted
		// in the background before the normal back handling.
		if(mEmailDetails.getAsBoolean("emlFile")!= null && mEmailDetails.getAsBoolean("emlFile"))
		{	
			String tmpFolderPath = FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads)+File.separator+"."+"tmp";
			for(ContentValues values : mAttachmentDetailsInfo)
			{
				String fileName = values.getAsString("Name");
				String filePath = tmpFolderPath+File.separator+fileName;
				// A name whose canonical path lands outside the folder, such as one containing
				// "../", is skipped.
				if (isInsideFolder(new File(tmpFolderPath), new File(filePath)))
				{
					new deleteAsync().execute(filePath);
				}
			}
		}
		return super.backPressed();	
	}
	
	/**
	 * checks that a file lies within the given folder
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String folderPath = folder.getCanonicalPath();
			String filePath   = file.getCanonicalPath();
			// The trailing separator stops a sibling folder from matching: "/dl/.tmp2/x" does not
			// count as inside "/dl/.tmp". Any IOException from canonicalisation counts as outside.
			return filePath.startsWith(folderPath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	// Deletes a file and then its index entry, off the UI thread.
	public class deleteAsync extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			FileSystemOperations.deleteFile(params[0]);
			LocalFileIndexer.getInstance().deleteFile(params[0]);
			return null;
		}
	}
	
}
