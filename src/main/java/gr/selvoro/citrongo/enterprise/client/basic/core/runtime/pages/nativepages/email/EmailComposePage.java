/*
 * Email compose page: it inflates the compose layout, fills the To, Cc and Bcc token fields, the
 * subject and a body that is either a plain EditText or a WebView HTML editor, and tracks
 * attachments and an unsaved-changes flag. Sending or saving builds a URL-encoded form string,
 * resolves it into a cgo:postData action and runs it on the virtual machine, adding an upload job
 * for each attachment held in local storage. With the HTML editor, send and save call the page's
 * getRichText(), and its callback setRichText then posts sendEmail or saveEmail. Pickers answer
 * through Handler messages, or through activity results when the page sits in a wrapper activity.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ContentValuesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.UDVVariables;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ActionInterpreter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.PageOptionsMenu;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts.ContactsMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts.utilities.ContactsAdapter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities.EmailAddressTextView;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities.EmbeddedAttachmentUtilities;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities.token_autocomplete.TokenCompleteTextView;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.FilesAndFoldersMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.SharedFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.SharedFoldersMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileJob;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.GeneralPurposeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.contacts.ContactMainPageWrapActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.filesandfolders.FilesAndFoldersMainPageWrapActivity;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

import timber.log.Timber;

@SuppressLint({"SetJavaScriptEnabled", "NewApi","DefaultLocale"})
public class EmailComposePage extends NativeApplicationPage implements RuntimeDialogs.OnDismissListener {

	private static final boolean _supportLocalFilesInAttachments = true;
	private static final boolean _displayAttachmentsSize = false;

	private EditText _emailSubject;
	private EmailAddressTextView _emailTo;
	private EmailAddressTextView _emailCc;
	private EmailAddressTextView _emailBcc;
	private Button _attachButton;
	private LinearLayout _attachmentItemsGroup;
	private LinearLayout _attachmentGroup;
	private TextView _attachedFilesPendingText;
	private ImageView _attachmentGroupExpander;
	private TextView _attachedFilesHeadersummary;
	private EditText _emailBody;
	private View _attachmentGroupSeparator;
	private WebView _emailRichTextContent;
	private Button _saveDraftButton;
	// Fixed by the constructor. It selects the subject prefix, which body editor prepareView sets
	// up, where focus goes, which post method sendEmail calls, which fields collectFormData writes
	// and which LocalFile group getLocalAttachmentsList uses.
	private ComposeMode _composeMode;
	// Created lazily by addNewAttachmentItem, so it stays null until the first attachment arrives.
	// Each entry is also the tag of its row in _attachmentItemsGroup, which lets the remove
	// listener find and drop the matching entry.
	private ArrayList<AttachmentInfo> _attachments;
	// Running total. addNewAttachmentItem adds computeFileSize of each new entry and the remove
	// listener subtracts the same figure. Only the New-mode header prints it.
	private double _totalSizeOfAttachments;
	// HTML body given to the web editor through the JavaScript bridge. When it is non-empty and
	// the HTML editor is on, reply, forward, send and save all take the rich-text path.
	private String _htmlMessage;
	// Plain text of the message being answered or edited. In plain mode, replies quote it line by
	// line and new messages prepend it to the signature.
	private String _originalMessage;
	// Holds the mode prefix ("RE: ", "FW: " or empty), and setSubject appends to it. The second
	// constructor leaves it null.
	private String _subject;
	private String _originalEmailId;
	private String _signature;
	// Read once from a UDV variable in the constructor. When it is null or empty, every send and
	// save path uses the plain EditText body, whatever the editor preference says.
	private String _column;
	private boolean _useReverseStylesOnEditBoxes = true;
	// Read from the "settings_pref_email_html_editor" preference in createView, before prepareView
	// decides which editor to show.
	private boolean _enableHtmlEditor;
	// Set only when a New email opens the HTML editor. It makes save and send fetch the editor
	// text first and makes the form builders send _richTextMessage.
	private boolean _newEmail = false;
	private boolean _belongsToInbox;
	private ContactsAdapter _autocompleteAdapter;
	// Starts true, so a page nobody touched closes without a prompt. Text edits and attachment
	// changes clear it. A send, a save or the draft-edit marker in backPressed set it again.
	private boolean _messageIsSaved;
	// True only while this page's save-to-drafts confirmation is showing, so
	// onConfirmDialogDismiss and onVersionDialogDismiss react only to that dialog.
	private boolean _confirmingSaveInDraft;
	private boolean _saveAsDraft=false;
	// Once the user has answered the save-to-drafts question, backPressed stops asking.
	// onVersionDialogDismiss resets it so the next back press asks again.
	private boolean _confirmationOnSaveInDraftPerformed;
	// Set by setAttachmentsPending before createView so that prepareView shows the "fetching"
	// label. The first setAttachmentInfo clears it and hides the label.
	private boolean _containsPendingAttachments=false;
	// Optional listener that is told only when the user discards the email.
	private EmailComposeEvents _wrapActivityEmailComposeEventHandler=null;
	// Records which recipient field a contact picked on an in-VM selection page goes into. It
	// stays None until openSelectRecipientPage sets it.
	private TargetRecipientList _targetListforSelection;

	// Comma-joined address strings for To, Cc and Bcc. prepareRecipientLists fills them just
	// before form data is built, and they stay null until then.
	private String _toList;
	private String _ccList;
	private String _bccList;

	// Raw recipient strings supplied before createView. prepareView turns them into tokens in the
	// matching fields.
	private String _toRecipients;
	private String _ccRecipients;
	private String _bccRecipients;


	Context mContext;
	// Handler() with no arguments binds to the looper of the thread that builds the page.
	// setRichText posts to it so that sendEmail and saveEmail do not run on the WebView bridge
	// thread.
	final Handler myHandler = new Handler();
	// HTML the editor page returned through setRichText. The form builders prefix it with
	// SessionData's HTML tag when the rich-text branch is chosen.
	private String _richTextMessage;

	// Drag-Drop support
	private View.OnDragListener defaultDragListener = new View.OnDragListener() {

		@Override
		public boolean onDrag(View v, DragEvent event) {
			// No action takes any step. Returning true from ACTION_DRAG_STARTED keeps the subject,
			// body and web view receiving the rest of the drag's events.
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				break;

			case DragEvent.ACTION_DRAG_ENTERED:
				break;

			case DragEvent.ACTION_DRAG_EXITED:
				break;

			case DragEvent.ACTION_DROP:
				break;

			case DragEvent.ACTION_DRAG_ENDED:
				break;

			default:
				break;
			}
			return true;
		}
	};

	// Registered on the editor WebView under the name "AndroidFunction". Methods marked
	// @JavascriptInterface can be called from the page's script, and WebView runs those calls on
	// its own background thread, not the UI thread.
	public class JavaScriptInterface {
	    JavaScriptInterface(Context c) {
	        mContext = c;
	    }

	    @JavascriptInterface
	    public String loadData() {
	        return _htmlMessage;
	    }

	    @JavascriptInterface
	    public String loadEditText() {
	        return _htmlMessage;
	    }

	    @JavascriptInterface
	    public String loadSignature() {
	    	// Turns newlines into <br> so the signature's line breaks survive in HTML. For example
	    	// "Regards\nTeam" becomes "Regards<br>Team".
	    	return SessionData.getInstance().getEmailSignature().replace("\n", "<br>");
	    }

	    @JavascriptInterface
	    public void setRichText(String richText) {
	    	_richTextMessage=richText;
    		myHandler.post(new Runnable() { 
				public void run() {
					if(_saveAsDraft==true)
					{
						saveEmail();
						_vm.backPressed(false);
					}
					else
						sendEmail();
				} 
            } ); 
	    }
	    
	}

	
	// Shared by the To, Cc, Bcc, subject and body fields. Only onTextChanged acts: any edit marks
	// the message unsaved, so the next back press offers to save.
	private TextWatcher _messageFieldsTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			_messageIsSaved=false;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void afterTextChanged(Editable editable) {
			
		}
		
	};
	
	
	
	// Set by cleanUpIfPossible, which also nulls _hostActivity and _vm. Listeners and the handler
	// test it first so that late events do nothing on a page that has been torn down.
	private boolean _pageIsDying = false;

	// Opens the attachment picker in one of two ways. In a wrapper activity it starts the files
	// activity for a result. Otherwise it pushes a FilesAndFoldersMainPage in Attach mode, which
	// reports the file through _emailComposeEventHandler. Failures are only logged.
	private View.OnClickListener _attachButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			if (_pageIsDying == false)
			{
				try {
					hideSoftKeyboard();
					
					if (isUsedInActivityWrapper()) {
						
                        Intent intent = new Intent(_hostActivity, FilesAndFoldersMainPageWrapActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("launchedforattachmentselection", true);
                        // Request code 2 marks the attachment pick. The contact pickers use 3, 4
                        // and 5 for To, Cc and Bcc, and the wrapper activity tells results apart
                        // by these codes.
                        getWrapperActivityInstance().startActivityForResult(intent, 2);

					}
					else {
						FilesAndFoldersMainPage attachmentSelectionPage =
								new FilesAndFoldersMainPage("sharedfolderspage",SharedFoldersMainPage.SelectionMode.Attach,_emailComposeEventHandler);
						attachmentSelectionPage.createView(_hostActivity,null, _vm);
						// Passes this page's id to the picker as its return page.
						attachmentSelectionPage.setOnFolderSelectionReturnPage(getId());
						_vm.displayPage(attachmentSelectionPage);
					}
				}
				catch (Exception ex) {
					Timber.d("_attachButtonOnClickListener:" + ex.getMessage()); 
				}
			}
		}
	};

	// The remove icon's tag is its row, and the row's tag is its AttachmentInfo;
	// addNewAttachmentItem links them. Removing updates the view, the list and the size total,
	// then refreshes the header.
	private View.OnClickListener _attachmentRemoverOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			if (_pageIsDying == false)
			{
				Toast.makeText(_hostActivity, "Attachment removed", Toast.LENGTH_SHORT).show();
				
				View attachmentRow=(View)view.getTag();
				_attachmentItemsGroup.removeView(attachmentRow);
				AttachmentInfo attachmentInfo=(AttachmentInfo)attachmentRow.getTag();
				if (attachmentInfo!=null) {
					if (_attachments!=null)
						_attachments.remove(attachmentInfo);
				}
	
				// Subtracts the same computeFileSize value that was added, so the total stays
				// right. Example: two files of 100 and 300 give 400, and removing the second
				// leaves 100.
				_totalSizeOfAttachments-=EmbeddedAttachmentUtilities.computeFileSize(attachmentInfo.getAttachmentSize());
				updateAttachmentGroupState();
			}
		}
	};

	// Toggles the attachment list. _attachmentGroupIsExpanded is kept in step by showAttachments
	// and hideAttachments.
	private View.OnClickListener _attachmentGroupExpanderOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			if (_pageIsDying == false)
			{
				if (_attachmentGroupIsExpanded == true) {
					hideAttachments();
				}
				else {
					showAttachments();
				}
			}
		}
	};

	// Three cases. With no _column value it saves the plain body and leaves. With the HTML editor
	// active it sets _saveAsDraft and asks the page for its text, and setRichText then saves and
	// leaves. Otherwise it saves the plain body and leaves.
	private View.OnClickListener _saveAsDraftButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (_pageIsDying == false)
			{
				Toast.makeText(_hostActivity, "Saving email...", Toast.LENGTH_SHORT).show();
				if(_column==null || _column.equals(""))
				{
					saveEmail();
					
					_vm.backPressed(false);
				}

				else if (_enableHtmlEditor == true && _newEmail == true || _enableHtmlEditor == true && _htmlMessage!=null && _htmlMessage.length()>0) {
					_saveAsDraft = true;
					_emailRichTextContent.loadUrl("javascript:getRichText()");
				}
				else
				{
					saveEmail();
					
					_vm.backPressed(false);
				}
			}
		}

		
	};

	// On focus the field shows the add-contact drawable. On losing focus it hides it, and if text
	// is left over that never became a token, performCompletion turns it into one so the address
	// is not lost.
	private View.OnFocusChangeListener _emailTofocusChangedListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			
			if (_pageIsDying == false)
			{
				if (hasFocus == true) {
					_emailTo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_email_add, 0);
				}
				else {
					_emailTo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					if (v instanceof EmailAddressTextView) {
						EmailAddressTextView emailAddressTextView = (EmailAddressTextView) v;
						if (emailAddressTextView.currentCompletionText().equalsIgnoreCase("") == false)
							emailAddressTextView.performCompletion();
					}
				}
				
			}
		}
	};

	// Returns false so the long click is not consumed and the view's default long-press handling
	// still runs.
	private View.OnLongClickListener _emailOnLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View view) {
			return false;
		}
	};

	// In a wrapper activity it opens the contacts activity with request code 3. Otherwise it
	// pushes an in-VM contact picker aimed at the To field.
	private View.OnClickListener _addTOContactOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			if (_pageIsDying == false)
			{
				if (isUsedInActivityWrapper())
				{
                    Intent intent = new Intent(_hostActivity, ContactMainPageWrapActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("launchedforattachmentselection", true);
                    getWrapperActivityInstance().startActivityForResult(intent, 3);
				}
				else
					openSelectRecipientPage(TargetRecipientList.To);
			 }

		}
	};

	// Same behaviour as the To focus listener, applied to the Cc field.
	private View.OnFocusChangeListener _emailCcFocusChangedListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			
			if (_pageIsDying == false)
			{
				if (hasFocus == true) {
					_emailCc.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_email_add, 0);
				}
				else {
					_emailCc.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					if (v instanceof EmailAddressTextView) {
						EmailAddressTextView emailAddressTextView = (EmailAddressTextView) v;
						if (emailAddressTextView.currentCompletionText().equalsIgnoreCase("") == false)
							emailAddressTextView.performCompletion();
					}
				}
				
			}
		}
	};

	// Cc version of the add-contact button: request code 4 in a wrapper, otherwise the in-VM
	// picker aimed at Cc.
	private View.OnClickListener _addCcContactOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			if (_pageIsDying == false)
			{
				if (isUsedInActivityWrapper())
				 {
                     Intent intent = new Intent(_hostActivity, ContactMainPageWrapActivity.class);
                     intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                     intent.putExtra("launchedforattachmentselection", true);
                     getWrapperActivityInstance().startActivityForResult(intent, 4);
				 }
				else
					openSelectRecipientPage(TargetRecipientList.Cc);
			}

		}
	};

	// Same behaviour as the To focus listener, applied to the Bcc field.
	private View.OnFocusChangeListener _emailBccFocusChangedListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			if (_pageIsDying == false)
			{
				if (hasFocus == true) {
					_emailBcc.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_email_add, 0);
				}
				else {
					_emailBcc.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					if (v instanceof EmailAddressTextView) {
						EmailAddressTextView emailAddressTextView = (EmailAddressTextView) v;
						if (emailAddressTextView.currentCompletionText().equalsIgnoreCase("") == false)
							emailAddressTextView.performCompletion();
					}
				}
				
			}
		}
	};

	// Bcc version of the add-contact button: request code 5 in a wrapper, otherwise the in-VM
	// picker aimed at Bcc.
	private View.OnClickListener _addBccContactOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			if (_pageIsDying == false)
			{
				if (isUsedInActivityWrapper())
				 {
                     Intent intent = new Intent(_hostActivity, ContactMainPageWrapActivity.class);
                     intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                     intent.putExtra("launchedforattachmentselection", true);
                     getWrapperActivityInstance().startActivityForResult(intent, 5);
				 }
				else
					openSelectRecipientPage(TargetRecipientList.Bcc);
			}

		}
	};

	// SharedFoldersContentsPage.FILE_FOR_ATTACHMENT_SELECTED delivers a chosen attachment, with
	// fileid, filename and filesize all required to be non-empty.
	// ContactsMainPage.SELECT_CONTACT_FOR_RECIPIENT_LIST delivers a picked contact for the field
	// in _targetListforSelection.
	// Other codes are ignored.
	@SuppressLint("HandlerLeak") 
	private Handler _emailComposeEventHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			if (_pageIsDying == false)
			{
				switch (msg.what) {
					case SharedFoldersContentsPage.FILE_FOR_ATTACHMENT_SELECTED:
						// Attachment selected
						String attachedFileId=msg.getData().getString("fileid");
						String attachedFileName=msg.getData().getString("filename");
						String attachedFileSize=msg.getData().getString("filesize");
						if (attachedFileId==null || attachedFileId.length()<=0 || attachedFileName==null || attachedFileName.length()<=0 || attachedFileSize==null || attachedFileSize.length()<=0) {
							Toast.makeText(_hostActivity, "Cannot attach file...", Toast.LENGTH_LONG).show();
						}
						else {
							// Marks the message unsaved before the row is added, so leaving
							// afterwards prompts to save.
							_messageIsSaved=false;
							addNewAttachmentItem(attachedFileName,attachedFileSize,attachedFileId);
							updateAttachmentGroupState();
						}
						break;
					case ContactsMainPage.SELECT_CONTACT_FOR_RECIPIENT_LIST:
						// Get name and e-mail info
						String hisName=msg.getData().getString("DisplayName");
						String hisEmail=msg.getData().getString("EmailAddress");
						
						// The target comes from _targetListforSelection, set by
						// openSelectRecipientPage. If it is still None, no field matches and the
						// picked contact is dropped.
						EmailAddressTextView targetEmailAddressTextView=null;
						// Get the target TextView object we have to add the info on
						if (_targetListforSelection==TargetRecipientList.To)
							targetEmailAddressTextView=_emailTo;
						else
							if (_targetListforSelection==TargetRecipientList.Cc)
								targetEmailAddressTextView=_emailCc;
							else
								if (_targetListforSelection==TargetRecipientList.Bcc)
									targetEmailAddressTextView=_emailBcc;
						
						if (targetEmailAddressTextView!=null) {
							// Same key shape ("emailaddress", "displayname") that emailConvert
							// builds for addresses set from code.
							HashMap<String, String> contact = new HashMap<String, String>();
							contact.put("emailaddress", hisEmail);
							contact.put("displayname", hisName);
							targetEmailAddressTextView.addObject(contact);
						}
		
						break;
		
					default:
						break;
				}
			}
		}
	};

	private boolean _attachmentGroupIsExpanded=false;



	// Reached from the "sendmail" menu action. It hides the keyboard, then picks the body source
	// the same way the save button does. On the rich path _saveAsDraft stays false, so setRichText
	// sends rather than saves.
	private void sendEmailAction() {
		
		if (_pageIsDying == false)
		{
			hideSoftKeyboard();

			if(_column==null || _column.equals(""))
			{
				sendEmail();
			}

			else if (_enableHtmlEditor == true && _newEmail == true || _enableHtmlEditor == true && _htmlMessage!=null && _htmlMessage.length()>0) {
				_emailRichTextContent.loadUrl("javascript:getRichText()");
			}
			else
			{
				sendEmail();
			}
		}
	}

	// Shows the separator and the list, sets the collapse icon and records the expanded state that
	// the expander listener reads.
	private void showAttachments() {

		_attachmentGroupSeparator.setVisibility(View.VISIBLE);
		_attachmentItemsGroup.setVisibility(View.VISIBLE);
		_attachmentGroupExpander.setImageResource(R.drawable.ic_action_expand_less);
		_attachmentGroupIsExpanded=true;
		
	}

	// Mirror of showAttachments. updateAttachmentGroupState also calls it when the list becomes
	// empty.
	private void hideAttachments() {

		_attachmentGroupSeparator.setVisibility(View.GONE);
		_attachmentItemsGroup.setVisibility(View.GONE);
		_attachmentGroupExpander.setImageResource(R.drawable.ic_action_expand_more);
		_attachmentGroupIsExpanded=false;
	}

	// Stores the target field before showing the picker, because the chosen contact arrives later
	// as a handler message that reads _targetListforSelection.
	private void openSelectRecipientPage(TargetRecipientList targetList) {

		try {
			_targetListforSelection=targetList;
			hideSoftKeyboard();
			
			ContactsMainPage recipientSelectionPage = 
					new ContactsMainPage("recipientselect", ContactsMainPage.ContactsGroup.All, true, false, _emailComposeEventHandler);
			recipientSelectionPage.createView(_hostActivity,null, _vm);
			_vm.displayPage(recipientSelectionPage);
		}
		catch (Exception ex) {
			Timber.d("openSelectRecipientPage:" + ex.getMessage()); 
		}
	}

	// Asks the input method to hide the keyboard for each of the five text fields. It is used
	// before leaving for a picker or sending.
	private void hideSoftKeyboard() {
		InputMethodManager imm=(InputMethodManager)_hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		imm.hideSoftInputFromWindow(_emailTo.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(_emailCc.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(_emailBcc.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(_emailSubject.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(_emailBody.getWindowToken(), 0);
	}

	private void showSoftKeyboard(View viewToFocus)
	{
		InputMethodManager imm=(InputMethodManager)_hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(viewToFocus, InputMethodManager.SHOW_IMPLICIT);
	}
	
	private void clearEditTextsFocus()
	{
		_emailTo.clearFocus();
		_emailCc.clearFocus();
		_emailBcc.clearFocus();
		_emailSubject.clearFocus();
		_emailBody.clearFocus();	
	}
	
	public void setWrapActivityEventHandler(EmailComposeEvents eventHandler) {

		_wrapActivityEmailComposeEventHandler=eventHandler;
		
	}
	

	
	// A new page counts as saved until something changes. Reply modes get the "RE: " prefix and
	// Forward gets "FW: ", which setSubject then extends. Example: Reply followed by
	// setSubject("Budget") gives the subject "RE: Budget".
	public EmailComposePage(String pageId,boolean belongsToInbox,ComposeMode composeMode) {
		super(pageId);

		_composeMode=composeMode;

		_belongsToInbox=belongsToInbox;
		
		// initialize flags
		_messageIsSaved=true;
		_confirmingSaveInDraft=false;
		_confirmationOnSaveInDraftPerformed=false;
		_targetListforSelection=TargetRecipientList.None;
		_originalMessage="";
		_htmlMessage="";

		_signature = SessionData.getInstance().getEmailSignature();

		// The empty default means the plain EditText is used when the variable is not set.
		_column=UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv29", "");

		// Setup subject prefix
		if (_composeMode==ComposeMode.Reply || _composeMode==ComposeMode.ReplyAll) {
			_subject="RE: ";
		}
		else if(_composeMode==ComposeMode.Forward) {
			_subject="FW: ";
		}
		else _subject="";

		
	}

	// Builds the same initial state as the other constructor and stores a To list, but assigns no
	// subject prefix, so _subject stays null. setSubject then treats null as "", and prepareView
	// skips setting the subject field.
	public EmailComposePage(String pageId,boolean belongsToInbox,ComposeMode composeMode, String toList) {
		super(pageId);

		_composeMode=composeMode;

		_belongsToInbox=belongsToInbox;

		// initialize flags
		_messageIsSaved=true;
		_confirmingSaveInDraft=false;
		_confirmationOnSaveInDraftPerformed=false;
		_targetListforSelection=TargetRecipientList.None;
		_originalMessage="";
		_htmlMessage="";

		_signature = SessionData.getInstance().getEmailSignature();
		
		_column=UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv29", "");

		_toRecipients=toList;

	}

	// Must be called before createView, because prepareView reads these strings when it builds the
	// token fields.
	public void setRecipientList(String toList,String ccList,String bccList) {
		_toRecipients=toList;
		_ccRecipients=ccList;
		_bccRecipients=bccList;
	}

	public void setSubject(String subject) {
		// Appends to the existing prefix rather than replacing it, so calling it twice
		// concatenates the two texts.
		if (subject!=null)
			_subject=(_subject!=null?_subject:"")+subject;
	}

	public void setOriginalMessageBody(String body) {
		_originalMessage=body;
	}

	public void setHtmlMessageBody(String body) {
		_htmlMessage=body;
	}

	public void setOriginalEmailId(String originalEmailId) {
		_originalEmailId=originalEmailId;
	}

	// Public way in for attachments that arrive after the page is built. The first one hides the
	// "fetching" label that setAttachmentsPending caused to be shown.
	public void setAttachmentInfo(String fileName,String fileSize,String fileId) {

		
		if (_pageIsDying == false)
		{
			if(_containsPendingAttachments==true && _attachedFilesPendingText!=null) {
				_containsPendingAttachments=false;
				_attachedFilesPendingText.setVisibility(View.GONE);
			}

			_messageIsSaved=false;
			addNewAttachmentItem(fileName,fileSize,fileId);
			updateAttachmentGroupState();
		}
	}

	// Only has an effect if called before createView, since prepareView reads the flag once when
	// it lays out the label.
	public void setAttachmentsPending () {
		_containsPendingAttachments=true;
	}
	
	@Override
	public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
		
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("DefaultLocale") 
	@Override
	public void createView(Activity hostActivity, String templateContent,
			VirtualMachineExecutionContext vmInstance) throws JSONException, Exception {
		
		// Order matters here. The preference is read before prepareView because prepareView
		// chooses the editor from it. The text watcher is added only after prepareView has filled
		// subject and body, so that filling does not clear _messageIsSaved.
		_hostActivity=hostActivity;
		_vm=vmInstance;

		LayoutInflater inflater = hostActivity.getLayoutInflater();
		_pageView = inflater.inflate(R.layout.native_page_email_compose,null);
		_pageView.setBackgroundColor(Color.TRANSPARENT);

		//true if the HTML editor preference is checked
		_enableHtmlEditor = DataToolProvider.getSettingsPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE).getBoolean("settings_pref_email_html_editor", false);
		
		prepareView();

		if (_composeMode==ComposeMode.New)	{
			clearEditTextsFocus();
			_emailTo.requestFocus();
			setTitle(_hostActivity.getString(R.string.COMPOSE_NEW_EMAIL_PAGE_TITLE));
		}
		else
			setTitle(_subject);
		
		// Added last on purpose: watchers attached earlier would see the initial setText calls and
		// mark an untouched message as unsaved.
		setTextWatcher();
		
		if (_composeMode==ComposeMode.Forward)
		{
			clearEditTextsFocus();
			_emailTo.requestFocus();		
		}
		
		// In reply modes focus goes to whichever body editor prepareView made visible.
		if(_composeMode == ComposeMode.Reply || _composeMode == ComposeMode.ReplyAll) {
			clearEditTextsFocus();
			if(_enableHtmlEditor == true) {
				_emailRichTextContent.requestFocus();
			}
			else {
				_emailBody.requestFocus();					
			}
		}
	}

	private void setTextWatcher() {
		_emailTo.addTextChangedListener(_messageFieldsTextWatcher);
		_emailCc.addTextChangedListener(_messageFieldsTextWatcher);
		_emailBcc.addTextChangedListener(_messageFieldsTextWatcher);
		_emailSubject.addTextChangedListener(_messageFieldsTextWatcher);
		_emailBody.addTextChangedListener(_messageFieldsTextWatcher);
	}

	@SuppressLint("SetJavaScriptEnabled") 
	private void prepareView() {

		_emailTo = (EmailAddressTextView)_pageView.findViewById(R.id.emailComposeToValue);
		_emailTo.setTextSize(StyleManager.getNormalFontSize());
		
		// Inside a wrapper activity the To recipients are passed even when null. Outside one they
		// are passed only when present.
		if (isUsedInActivityWrapper()) {
			_emailTo.addRecipitents(_toRecipients);
		}
		else {
			if (_toRecipients!=null)
				_emailTo.addRecipitents(_toRecipients);
		}
		_emailTo.setOnFocusChangeListener(_emailTofocusChangedListener);
		_emailTo.setOnDrawableClickListener(_addTOContactOnClickListener); // Set the listener for the drawable adding
		_emailTo.setOnLongClickListener(_emailOnLongClickListener);
		
		// One ContactsAdapter feeds autocomplete for all three recipient fields. emailConvert
		// detaches it for a moment while it inserts a token.
		_autocompleteAdapter = new ContactsAdapter(_hostActivity);
		_emailTo.setAdapter(_autocompleteAdapter);
	    // PartialCompletion controls how deleting a token behaves. Duplicates are refused, and
	    // tapping a token uses the Drag style.
	    _emailTo.setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.PartialCompletion);
        _emailTo.setOnItemClickListener(_autocompleteAdapter.getOnItemClickedListener());
	    _emailTo.allowDuplicates(false);
		_emailTo.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Drag);

		
		_emailCc = (EmailAddressTextView)_pageView.findViewById(R.id.emailComposeCCValue);
		_emailCc.setTextSize(StyleManager.getNormalFontSize());
		if (_ccRecipients!=null)
		_emailCc.addRecipitents(_ccRecipients);
		_emailCc.setOnFocusChangeListener(_emailCcFocusChangedListener);
		_emailCc.setOnDrawableClickListener(_addCcContactOnClickListener); // Set the listener for the drawable adding
		_emailCc.setOnLongClickListener(_emailOnLongClickListener);
	    _emailCc.setAdapter(_autocompleteAdapter);
	    _emailCc.allowDuplicates(false);
		_emailCc.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Drag);
	
		_emailBcc = (EmailAddressTextView)_pageView.findViewById(R.id.emailComposeBCCValue);
		_emailBcc.setTextSize(StyleManager.getNormalFontSize());
		if (_bccRecipients!=null)
			_emailBcc.addRecipitents(_bccRecipients);
		_emailBcc.setOnFocusChangeListener(_emailBccFocusChangedListener);
		_emailBcc.setOnDrawableClickListener(_addBccContactOnClickListener); // Set the listener for the drawable adding
		_emailBcc.setOnLongClickListener(_emailOnLongClickListener);
	    _emailBcc.setAdapter(_autocompleteAdapter);
	    _emailBcc.allowDuplicates(false);
		_emailBcc.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Drag);

		_emailSubject = (EditText)_pageView.findViewById(R.id.emailComposeSubjectValue);
		// setOnDragListener exists only from API 11, hence the version check.
		if (android.os.Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1) {
			_emailSubject.setOnDragListener(defaultDragListener);
		}
		
		_emailSubject.setTextSize(StyleManager.getNormalFontSize());
		if(_subject!= null)
			_emailSubject.setText(_subject);

		_attachmentGroup = (LinearLayout)_pageView.findViewById(R.id.emailComposeAttachmentsGroup);
		_attachedFilesHeadersummary = (TextView)_pageView.findViewById(R.id.emailComposeAttachmentsHeaderSummary);
		_attachmentGroupExpander = (ImageView)_pageView.findViewById(R.id.emailComposeAttachmentsHeaderExpander);
		_attachmentGroupExpander.setOnClickListener(_attachmentGroupExpanderOnClickListener);
		_attachmentGroupExpander.setClickable(true);
		_attachmentGroupSeparator = _pageView.findViewById(R.id.emailComposeAttachmentItemsDetailsSeparator);
		_attachmentItemsGroup = (LinearLayout)_pageView.findViewById(R.id.emailComposeAttachmentItemsDetails);
		_attachedFilesPendingText = (TextView)_pageView.findViewById(R.id.emailComposeAttachmentsLoading);
		_attachedFilesHeadersummary.setTextSize(StyleManager.getNormalFontSize());
		// Shown only if setAttachmentsPending ran before this point. Later, setAttachmentInfo
		// hides it again.
		if (_containsPendingAttachments==true) {
			_attachedFilesPendingText.setText(_hostActivity.getString(R.string.FETCHING_ATTACHMENTS));
			_attachedFilesPendingText.setTextSize(StyleManager.getNormalFontSize());
			_attachedFilesPendingText.setVisibility(View.VISIBLE);
		}
		_attachButton = (Button)_pageView.findViewById(R.id.emailComposeAttachButton);
		_saveDraftButton = (Button)_pageView.findViewById(R.id.emailComposeSaveDraftButton);
		_attachButton.setOnClickListener(_attachButtonOnClickListener);
		_saveDraftButton.setOnClickListener(_saveAsDraftButtonOnClickListener);
		

		_emailBody = (EditText)_pageView.findViewById(R.id.emailComposeBody);
		_emailRichTextContent = (WebView)_pageView.findViewById(R.id.emailHtmlBody);

		if (android.os.Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1) {
			_emailBody.setOnDragListener(defaultDragListener);
			_emailRichTextContent.setOnDragListener(defaultDragListener);
		}
		
		_emailRichTextContent.getSettings().setAllowFileAccess(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			 _emailRichTextContent.getSettings().setAllowFileAccessFromFileURLs(false);
			 _emailRichTextContent.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		_emailRichTextContent.getSettings().setLightTouchEnabled(true);
		_emailRichTextContent.getSettings().setJavaScriptEnabled(true);	
		_emailRichTextContent.getSettings().setUseWideViewPort(false);
		_emailRichTextContent.getSettings().setBuiltInZoomControls(true);
		_emailRichTextContent.getSettings().setSupportZoom(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			_emailRichTextContent.getSettings().setDisplayZoomControls(true);
		
		_emailBody.setTextSize(StyleManager.getNormalFontSize());
		if (_useReverseStylesOnEditBoxes==true) {
			_emailBody.setBackgroundColor(Color.WHITE);
			_emailBody.setTextColor(Color.BLACK);
		}
		
		// New mode uses the web editor only when the preference is on and _column is not empty by
		// isEmpty. In that case _newEmail makes later saves fetch the editor text. Otherwise the
		// plain body starts with the original message followed by the signature.
		if (_composeMode==ComposeMode.New) {
			if(_enableHtmlEditor == true && !isEmpty(_column)) {
				_newEmail = true;
				_emailRichTextContent.setVisibility(View.VISIBLE);
				_emailRichTextContent.setWebChromeClient(new WebChromeClient() {
				      public boolean onConsoleMessage(ConsoleMessage cm) {
				          Timber.d( "JS console:" + cm.message() + " -- From line "
				                               + cm.lineNumber() + " of "
				                               + cm.sourceId() );
				          return true;
				      }
				    });
				_emailRichTextContent.setWebViewClient(new WebViewClient() {

					@Override
					public void onPageFinished(WebView view, final String url) {
						// Runs editor() on the page 300 ms after it has finished loading. The call
						// is posted through the WebView, so it happens on the UI thread.
						_emailRichTextContent.postDelayed(new Runnable() {
							public void run() {
								_emailRichTextContent.loadUrl("javascript:editor()");
							}
						}, 300);
					}
				});
				// The bridge is registered before loadUrl so that the page's script can already
				// call AndroidFunction while it loads.
				JavaScriptInterface myJavaScriptInterface = new JavaScriptInterface(mContext);
				_emailRichTextContent.addJavascriptInterface(myJavaScriptInterface,"AndroidFunction");
				_emailRichTextContent.loadUrl("file:///android_asset/html_editor.html");
			} else {
				_emailBody.setVisibility(View.VISIBLE);
				_emailBody.setText(_originalMessage + _signature);
			}
			clearEditTextsFocus();
			_emailTo.requestFocus();
		}
		
		else if(_composeMode == ComposeMode.EditFromDraft) {
			// A draft needs only a non-null _htmlMessage, unlike reply modes, which need it
			// non-empty. The "is_being_edited" text put into the hidden plain body acts as a
			// marker: backPressed finds it, treats the draft as saved and removes it, so leaving
			// an HTML draft does not prompt.
			if(_enableHtmlEditor == true && _htmlMessage!=null && !isEmpty(_column)) {
				clearEditTextsFocus();
				_emailRichTextContent.setVisibility(View.VISIBLE);
				_emailRichTextContent.requestFocus();
				_emailBody.append("is_being_edited");
				_emailRichTextContent.setWebChromeClient(new WebChromeClient() {
				      public boolean onConsoleMessage(ConsoleMessage cm) {
				          Timber.d( "JS console:" + cm.message() + " -- From line "
				                               + cm.lineNumber() + " of "
				                               + cm.sourceId() );
				          return true;
				      }
				    });
				_emailRichTextContent.setWebViewClient(new WebViewClient() {

					@Override
					public void onPageFinished(WebView view, final String url) {
						_emailRichTextContent.postDelayed(new Runnable() {
							public void run() {
								// Loads the stored HTML into the editor, then moves focus and the
								// keyboard into the web view.
								_emailRichTextContent.loadUrl("javascript:loadEditText()");
								clearEditTextsFocus();
								_emailRichTextContent.requestFocus(View.FOCUS_DOWN);
								showSoftKeyboard(_emailRichTextContent);
							}
						}, 300);
					}
				});
				JavaScriptInterface myJavaScriptInterface = new JavaScriptInterface(mContext);
				_emailRichTextContent.addJavascriptInterface(myJavaScriptInterface,"AndroidFunction");
				_emailRichTextContent.loadUrl("file:///android_asset/html_editor.html");
			} else {
				_emailBody.setVisibility(View.VISIBLE);
				_emailBody.setText(_originalMessage);
				clearEditTextsFocus();
				_emailBody.requestFocus();
			}
		}
		else if(_composeMode == ComposeMode.Reply || _composeMode == ComposeMode.ReplyAll || _composeMode == ComposeMode.Forward) {
			// Reply and forward use the web editor only with non-empty HTML. They mark the message
			// unsaved at once, so leaving without changes still offers to save.
			if(_enableHtmlEditor == true && _htmlMessage!=null && _htmlMessage.length()>0 && !isEmpty(_column)) {
				clearEditTextsFocus();
				_emailRichTextContent.setVisibility(View.VISIBLE);
				_emailRichTextContent.requestFocus();
				_confirmationOnSaveInDraftPerformed = false;
				_messageIsSaved = false;
				_emailRichTextContent.setWebChromeClient(new WebChromeClient() {
				      public boolean onConsoleMessage(ConsoleMessage cm) {
				          Timber.d("JS console:" + cm.message() + " -- From line "
				                               + cm.lineNumber() + " of "
				                               + cm.sourceId() );
				          return true;
				      }
				    });
				_emailRichTextContent.setWebViewClient(new WebViewClient() {

					@Override
					public void onPageFinished(WebView view, final String url) {
						_emailRichTextContent.postDelayed(new Runnable() {
							public void run() {
								_emailRichTextContent.loadUrl("javascript:loadRichText()");
								// Forward keeps focus out of the editor; createView and
								// onLoadFinished put it on the To field instead.
								if(_composeMode != ComposeMode.Forward) {
									clearEditTextsFocus();
									_emailRichTextContent.requestFocus(View.FOCUS_DOWN);
									showSoftKeyboard(_emailRichTextContent);
								}
							}
						}, 300);
					}
				});
				JavaScriptInterface myJavaScriptInterface = new JavaScriptInterface(mContext);
				_emailRichTextContent.addJavascriptInterface(myJavaScriptInterface,"AndroidFunction");
				_emailRichTextContent.loadUrl("file:///android_asset/html_editor.html");
				
			} else {
				_emailBody.setVisibility(View.VISIBLE);
				// The plain reply body is the signature, a blank line, then the original with "> "
				// after every newline. Example: signature "S" and original "a\nb" give "S\n\na\n>
				// b"; the first original line gets no marker.
				if(isEmpty(_originalMessage)) {
					_emailBody.setText(_signature + "\n\n");
				}
				else {
					_emailBody.setText(_signature + "\n\n" + StringUtils.replace(_originalMessage, "\n","\n> "));
				}
				clearEditTextsFocus();
				_emailBody.setSelection(0);
				_emailBody.requestFocus();
				
			}
			
			// Forward places the cursor at the start of the plain body. createView afterwards
			// moves focus to To for Forward.
			if(_composeMode == ComposeMode.Forward) {
				clearEditTextsFocus();
				_emailBody.setSelection(0);
				_emailBody.requestFocus();
			}
		}	
	}

	// Treats null, "" and the literal text "{null}" as empty. Example: isEmpty("{null}") is true,
	// isEmpty(" ") is false.
	static boolean isEmpty(String s) {
	    return TextUtils.isEmpty(s) || TextUtils.equals(s, "{null}");
	}

	// With attachments, it writes the header summary (New mode adds the formatted total size),
	// shows the group and expands the list. With none, it hides both. Either way the message
	// becomes unsaved. Example: three files in Reply mode give "3 attachments".
	private void updateAttachmentGroupState() {


		if (_attachments!=null && _attachments.size()>0) {
			String attachmentsSize=GeneralPurposeFormatter.formatFilesize(_totalSizeOfAttachments);
			int attachmentsCount=_attachments.size();

			// Update attachments summary header...
			if (_composeMode==ComposeMode.New) {
				if (attachmentsCount==1)
					_attachedFilesHeadersummary.setText(String.format("1 attachment (%s)", attachmentsSize));
				else
					_attachedFilesHeadersummary.setText(String.format("%d attachments (%s)", attachmentsCount,attachmentsSize));
			}
			else {
				if (attachmentsCount==1)
					_attachedFilesHeadersummary.setText("1 attachment");
				else
					_attachedFilesHeadersummary.setText(String.format("%d attachments", attachmentsCount));
			}
			
			// Show attachment group
			_attachmentGroup.setVisibility(View.VISIBLE);
			// Show attachments list
			showAttachments();
			
			_messageIsSaved=false;
		}
		else {
			// Hide attachment group
			_attachmentGroup.setVisibility(View.GONE);
			// Hide attachments list
			hideAttachments();
			
			_messageIsSaved=false;
		}
		
	}

	// Records the attachment, then builds its row. The row is inflated with the group as parent so
	// it gets layout parameters but is not attached yet (false); it is added explicitly once its
	// tags are set. The icon comes from the file name, or a generic icon when the name is null.
	private void addNewAttachmentItem(String attachedFileName,String attachedFileSize,String attachedFileId) {

		// Create attachments collection
		if (_attachments==null)
			_attachments=new ArrayList<AttachmentInfo>();
		
		// Add the new attachment info
		AttachmentInfo attachmentInfo=new AttachmentInfo(attachedFileName,attachedFileSize,attachedFileId);
		_attachments.add(attachmentInfo);
		
        LayoutInflater inflater = _hostActivity.getLayoutInflater();
        View attachmentRow = inflater.inflate(R.layout.native_page_email_compose_attachment,_attachmentItemsGroup, false);
        
        // Fetch UI info holders
        ImageView fileIcon=(ImageView)attachmentRow.findViewById(R.id.emailComposeAttachmentFileHeaderClip);
        TextView fileName=(TextView)attachmentRow.findViewById(R.id.emailComposeAttachmentsFileHeaderSummary);
        ImageView attachmentRemover=(ImageView)attachmentRow.findViewById(R.id.emailComposeAttachmentFileRemove);
        
        // Set file icon
        if (attachedFileName!=null)
        	fileIcon.setImageBitmap(NativePagesResourceProvider.getIconForFileTypeAttachment(_hostActivity, attachedFileName, 10f));
        else
        	fileIcon.setImageBitmap(NativePagesResourceProvider.getResizedResource(_hostActivity, R.drawable.unknown_document_icon, 10f));
        
        // Set name
        fileName.setTextSize(StyleManager.getNormalFontSize());
        fileName.setText(String.format("%s",attachedFileName));

        // Setup attachment remover
        attachmentRemover.setOnClickListener(_attachmentRemoverOnClickListener);
        attachmentRemover.setClickable(true);
        // Two-way link used by the remove listener: icon to row, and row to AttachmentInfo.
        attachmentRemover.setTag(attachmentRow);

        // Add attachment info to container
        attachmentRow.setTag(attachmentInfo);
	
        // Add a new row
        _attachmentItemsGroup.addView(attachmentRow);
        
        // Finally, update total size
        _totalSizeOfAttachments+=EmbeddedAttachmentUtilities.computeFileSize(attachedFileSize);
	}
	
	@Override
	public void refresh() {
		
	}

	// The single "sendmail" item is mapped back to sendEmailAction by resolveAction.
	@Override
	public PageOptionsMenu getOptionsMenu() {
		PageOptionsMenu menu = new PageOptionsMenu();

		OptionsMenuItem itemSend = new OptionsMenuItem(0,0,_hostActivity.getString(R.string.action_send_email),"sendmail");
		itemSend.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.ic_action_email_send, super.getRequiredWidthForCurrentDensity()));
		menu.add(itemSend);

		return menu;
	}

	
	// "sendmail" is handled here directly and returns null, so the caller gets no compiled action
	// for it. Every other action goes to the base page.
	@Override
	public CompiledAction resolveAction(String action) {

		CompiledAction result=null;

		if (TextUtils.equals(action, "sendmail")) {
			// Send email
			sendEmailAction();
		}
		else {
			// Handle it as base
			result=super.resolveAction(action);
		}
		
		return result;
	}

	// The flag is set first, so listeners that check it ignore events that arrive after the
	// references below are dropped.
	@Override
	public void cleanUpIfPossible() {

		_pageIsDying=true;

		_autocompleteAdapter=null;
		
		_hostActivity=null;
		_vm=null;
		
		_pageView = null;
		
	}

	// Puts focus and the keyboard where typing starts: To for New and Forward, the web editor when
	// it is showing HTML, otherwise the plain body with the cursor at position 0.
	@Override
	public void onLoadFinished() {
		clearEditTextsFocus();
		if (_composeMode==ComposeMode.New || _composeMode==ComposeMode.Forward) {
			_emailTo.requestFocus();
			showSoftKeyboard(_emailTo);
		}
		else {
			if (_enableHtmlEditor == true && !isEmpty(_htmlMessage) && !isEmpty(_column)) {
				_emailRichTextContent.requestFocus(View.FOCUS_DOWN);
				showSoftKeyboard(_emailRichTextContent);
			}
			else {
				_emailBody.requestFocus();
				_emailBody.setSelection(0);
				showSoftKeyboard(_emailBody);
			}
		}
	}

	@Override
	public void onReturnToPage() {
		
	}

	// Returns true only when the save-to-drafts confirmation was shown, which tells the caller to
	// stop its own back handling. The draft marker case and a saved message return false, so
	// navigation goes on. The user is asked at most once, because onConfirmDialogDismiss sets
	// _confirmationOnSaveInDraftPerformed.
	@Override
	public boolean backPressed() {

		boolean handled=false;
		
		String bodyContent = _emailBody.getText().toString(); 
		if(bodyContent.contains("is_being_edited")) {
			_messageIsSaved=true;
			bodyContent = bodyContent.replace("is_being_edited", "");
			_emailBody.setText(bodyContent);
		}
		else {
			if (unsavedChangesExist()==true)
			{
			if (unsavedChangesExist()==true && _confirmationOnSaveInDraftPerformed==false)
			{
				_confirmingSaveInDraft=true;
				RuntimeDialogs.displayConfirmation(_hostActivity, _hostActivity.getResources().getString(R.string.SAVE_EMAIL_CHANGES),
											_hostActivity.getResources().getString(R.string.UNSENT_EMAIL_SAVE_IN_DRAFT), this, true);
				handled=true;
			}
			}
		}

		return handled;
	}

	// Finishes the wrapper activity with RESULT_CANCELED and the "backpressed" extra. Used when a
	// save or post throws.
	private void closeActivityWithCancel() {

        Intent data = new Intent();
        data.putExtra("backpressed", true);

        getWrapperActivityInstance().setResult(Activity.RESULT_CANCELED,data);
        getWrapperActivityInstance().finish();
	}

	// Finishes the wrapper activity with RESULT_OK and the "backpressed" extra after a successful
	// save or post.
	private void closeActivityWithOk() {

        Intent data = new Intent();
        data.putExtra("backpressed", true);

        getWrapperActivityInstance().setResult(Activity.RESULT_OK,data);
        getWrapperActivityInstance().finish();
	}
	

	private boolean unsavedChangesExist()  {
		return (_messageIsSaved==false);
	}

	// YES path of the back-press confirmation. It shows the saved toast, then takes the same
	// three-way branch as the save button, so with the HTML editor the actual save happens later
	// in setRichText.
	private void saveEmailInDrafts() {
		
		Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.SAVED_IN_DRAFTS), Toast.LENGTH_SHORT).show();
		if(_column==null || _column.equals(""))
		{
			saveEmail();
			
			_vm.backPressed(false);
		}

		else if (_enableHtmlEditor == true && _newEmail == true || _enableHtmlEditor == true && _htmlMessage!=null && _htmlMessage.length()>0) {
			_saveAsDraft = true;
			_emailRichTextContent.loadUrl("javascript:getRichText()");
		}
		else
		{
			saveEmail();
			
			_vm.backPressed(false);
		}
		
	}

	// Notifies the wrapper listener, if any, then navigates back through the VM.
	private void discardEmail() {

		Toast.makeText(_hostActivity, _hostActivity.getResources().getString(R.string.EMAIL_DISCARDED), Toast.LENGTH_SHORT).show();
		
		if (_wrapActivityEmailComposeEventHandler!=null)
			_wrapActivityEmailComposeEventHandler.onEmailDiscarded();
		
		_vm.backPressed(false);
	}

	@Override
	public void onAlertDialogDismiss(int callerId, boolean abortApplication) {
	}

	// Acts only on its own confirmation. The performed flag is set before saving or discarding, so
	// a back press triggered during that work does not ask again. Choosing NO in a wrapper also
	// finishes the activity.
	@Override
	public void onConfirmDialogDismiss(boolean confirmed) {

		if (_pageIsDying == false)
		{
			if(_confirmingSaveInDraft==true) {
				_confirmingSaveInDraft=false;
	
				// NOTE: This flag is for not being asked again on back press
				_confirmationOnSaveInDraftPerformed=true;
				
				if (confirmed==true) {
					// YES - Save the message
					saveEmailInDrafts();
				}
				else
				{
					// NO - Discard changes 
					discardEmail();
					if (isUsedInActivityWrapper()) {
						getWrapperActivityInstance().finish();
					}
				}
			}
		}
		
	}

	// Clears the pending-confirmation state and allows the question to be asked again on the next
	// back press.
	@Override
	public void onVersionDialogDismiss(boolean getVersionNow) {
		
		if(_confirmingSaveInDraft==true) {
			_confirmingSaveInDraft=false;
			_confirmationOnSaveInDraftPerformed=false;
		}
	}

	@Override
	public void onDialogCancelled() {
		
	}

	// To must contain non-blank text. All three fields are then validated, and only when all are
	// valid are the lists built and the mode's post method run. A blank To only shows an error on
	// the field, and nothing is posted.
	protected void sendEmail() {

		if (_emailTo.getText().length() == 0 || _emailTo.getText().toString().trim().equalsIgnoreCase("")) {
			_emailTo.setError(_hostActivity.getString(R.string.MISSING_EMAIL_ADDRESS));
		}
		else {
			_emailTo.performValidation();
			_emailCc.performValidation();
			_emailBcc.performValidation();
			
				if (_emailTo.isValid() && _emailCc.isValid() && _emailBcc.isValid()) {
					_messageIsSaved=true;
					
					prepareRecipientLists();
					
					// EditFromDraft shares the new-email endpoint. The two reply modes and Forward
					// each have their own post method.
					if (_composeMode==ComposeMode.New || _composeMode==ComposeMode.EditFromDraft) {
						postDataForNewEmail();
					} 
					else if (_composeMode==ComposeMode.Reply) {
						postDataForReplyToSenderEmail();
					}
					else if (_composeMode==ComposeMode.ReplyAll) {
						postDataForReplyToAllEmail();
					}
					else if (_composeMode==ComposeMode.Forward) {
						postDataForForwardEmail();
					}
				}
		}
	}
	
	// Codes 1, 2 and 3 tell createList to fill _toList, _ccList and _bccList. It must run before
	// any form builder reads those fields.
	private void prepareRecipientLists() {

		ArrayList<String> lists;
		
		lists = _emailTo.getEmailAddresses();
		createList(lists,1);
		
		lists = _emailCc.getEmailAddresses();
		createList(lists,2);
		
		lists = _emailBcc.getEmailAddresses();
		createList(lists,3);
		
		return;
	}
	
	public void setEmailAddressTo(String emailAddress)
	{
		emailConvert(_emailTo, emailAddress);
	}
	
	public void setEmailAddressCC(String emailAddress)
	{
		emailConvert(_emailCc, emailAddress);
	}
	
	public void setEmailAddressBCC(String emailAddress)
	{
		emailConvert(_emailBcc, emailAddress);
	}
	
	// Inserts a token built from the bare address with an empty display name. The adapter is
	// removed during addObject and then restored. Nothing happens if the field is null, for
	// example before prepareView has run.
	private void emailConvert(EmailAddressTextView targetList, String emailAddress)
	{
		if (targetList!=null) {

			targetList.setAdapter((ArrayAdapter)null);	
			HashMap<String, String> contact = new HashMap<String, String>();
			contact.put("emailaddress", emailAddress);
			contact.put("displayname", "");
			targetList.addObject(contact);
			targetList.setAdapter(_autocompleteAdapter);

		}
		
	}
	
	// Joins addresses with commas and no trailing comma. Example: ["a@x","b@y"] gives "a@x,b@y",
	// and an empty list gives "". A field code other than 1, 2 or 3 discards the result.
	private void createList(ArrayList<String> emails, int field) 
	{
	    StringBuilder sb = new StringBuilder();
	    int counter = 0;
	    for (String email : emails)
	    {
	        sb.append(email);
	        counter++;
		    if (counter!=emails.size())	    	
		        sb.append(",");
	    }
	    
	    if(field == 1)
	    {
	    	_toList = sb.toString();
	    }
	    else if(field == 2)
	    {
	    	_ccList = sb.toString();
	    }
	    else if(field == 3)
	    {
	    	_bccList = sb.toString();
	    }
	}
	
	// Builds and posts the draft form. Calling run() on the Thread object executes the body on the
	// current thread without starting a new one, so the save completes before saveEmail returns,
	// ahead of the _vm.backPressed call that follows it in its callers.
	private void saveEmail() {
		
		Thread saveEmailsInDraftsThread = new Thread() {
			public void run() {
				try {
					
					prepareRecipientLists();
					
					_messageIsSaved=true;
					
					// Template action. ${SUBJECT} and the %FORMDATA token are filled by the two
					// VariableResolver passes below, with ${SUBJECT} taken from the storage entry
					// set just after. The CONFIG placeholders come from the global variables pool.
					String saveEmailAction = 
							("cgo:postData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=" + 
								"D0_11499_DB131_89" + "&cgo.log=Save email ${SUBJECT}." + "'," +
								"%FORMDATA,1,1,'" + "Save email ${SUBJECT}" + "')");

							ReplaceableItemsCollection actionReplaceableItems=new ReplaceableItemsCollection();
							actionReplaceableItems.getStorageForOthers().put("${SUBJECT}", _emailSubject.getText().toString());

							ContentValuesPool formValuesDataPool = new ContentValuesPool();
							ContentValues formDataValues = new ContentValues();

							// Prepare form data
							StringBuilder formData = new StringBuilder();
							
							formData.append("&Lookup1_11499_=")
									.append(URLEncoder.encode(_toList, "UTF-8"));


							formData.append("&Lookup2_11499_=")
									.append(URLEncoder.encode(_ccList, "UTF-8"));

							formData.append("&Lookup3_11499_=")
									.append(URLEncoder.encode(_bccList, "UTF-8"));
							
							formData.append("&Lookup4_11499_=")
									.append(URLEncoder.encode(getAttachmentsFileNameList(), "UTF-8"));
							
							formData.append("&txtSubject_11499_=")
									.append(URLEncoder.encode(_emailSubject.getText().toString(), "UTF-8"));

							// Same body choice as collectFormData's New branch: plain text without
							// _column, otherwise the tagged rich text when the HTML editor was in
							// use.
							formData.append("&txtBody_11499_=");
								if(_column==null || _column.equals("")) {
									formData.append(URLEncoder.encode(_emailBody.getText().toString(), "UTF-8"));
								}
								else if(_enableHtmlEditor == true && _newEmail == true){
									formData.append(URLEncoder.encode(SessionData.getInstance().getHtmlTag() + _richTextMessage, "UTF-8"));
								}
								else if(_enableHtmlEditor == true && _htmlMessage!=null && _htmlMessage.length()>0) {
									formData.append(URLEncoder.encode(SessionData.getInstance().getHtmlTag() + _richTextMessage, "UTF-8"));
								}
								else
									formData.append(URLEncoder.encode(_emailBody.getText().toString(), "UTF-8"));

							formData.append("&hiddAttId_11499_=")
									.append(URLEncoder.encode(getAttachmentsFileIdList(), "UTF-8"));

							// The field is always present, but it carries the original id only for
							// Forward and EditFromDraft; in other modes its value is empty.
							formData.append("&hldEmailId_11499_=");
							if (_composeMode==ComposeMode.Forward) {
								formData.append(URLEncoder.encode(_originalEmailId!=null?_originalEmailId:"", "UTF-8"));
							}
							if (_composeMode==ComposeMode.EditFromDraft) {
								formData.append(URLEncoder.encode(_originalEmailId!=null?_originalEmailId:"", "UTF-8"));
							}
							
							HashMap<String, AttachmentInfo> localAttachmentJobMapping=getLocalAttachmentJobMapping();
							// Passing true for drafts always uses the LocalFile2 group, whatever
							// the compose mode.
							formData.append(getLocalAttachmentsList(localAttachmentJobMapping,true));
							
							formDataValues.put("%FORMDATA", formData.toString());
							formValuesDataPool.addContentValues("", formDataValues);

							// init variables
							VariableResolver.getInstance().
							findReplaceableItems(saveEmailAction,
												formValuesDataPool,
												actionReplaceableItems.getStorageForOthers());
							// Second pass: placeholders still left are resolved from the global
							// variables pool into the same storage, after the form-data pass
							// above.
							VariableResolver.getInstance().
							findReplaceableItems(saveEmailAction,
												VariablesPool.getInstance(),
												actionReplaceableItems.getStorageForOthers());
							
							// Add upload jobs for local file attachments, if any
							if (localAttachmentJobMapping!=null) {
								
								// Every local attachment becomes an UploadFileJob registered on
								// the parsed action under its generated key, with the size taken
								// from LocalFileIndexer.
								ActionInterpreter actionInterpreter=new ActionInterpreter();
								CompiledAction action=actionInterpreter.parse(saveEmailAction, actionReplaceableItems);;
								
								for (String localFileId : localAttachmentJobMapping.keySet()) {
									AttachmentInfo attachmentInfo=localAttachmentJobMapping.get(localFileId);
									action.addExternalDependency(localFileId,new UploadFileJob(attachmentInfo.getAttachmentId(),LocalFileIndexer.getInstance().getFileSize(attachmentInfo.getAttachmentId())));
								}
								
								_vm.executeAction(action);
							}
							else
								_vm.executeAction("", saveEmailAction,actionReplaceableItems);
							
					// Inside a wrapper the activity closes with OK after a save. An exception
					// above closes it with CANCELED instead.
					if (isUsedInActivityWrapper()) {
						closeActivityWithOk();
					}
				} 
				catch (Exception ex) {
					Timber.d("postDataForSaveEmail:" + ex.getMessage());
					
					if (isUsedInActivityWrapper()) {
						closeActivityWithCancel();
					}
				}
			}
		};
		saveEmailsInDraftsThread.run();		
	}

	private enum MarkMailStatus {
		None,
		Replied,
		Forwarded
	}
	
	private void markMailAsReplied() {
		markEmail(MarkMailStatus.Replied);
	}

	private void markMailAsForwarded() {
		markEmail(MarkMailStatus.Forwarded);
	}

	// The table depends on _belongsToInbox. The two flags are written as a pair, so Replied gives
	// isReplied='1',isForwarded='0'. Single quotes in the id are doubled to stay inside the
	// literal, so "a'b" becomes "a''b". run() executes on the calling thread.
	private void markEmail(final MarkMailStatus newStatus) {
		
		if (_pageIsDying == false)
		{
			Thread markEmailRepliedForwardedThread = new Thread() {
				public void run() {
					try {
						String sqlStatement;
						String table=null;
						if (_belongsToInbox==true) {
							table="D0_11499_DB1";
						}
						else {
							table="D0_11499_DB54";
						}
						
						// Escape quotes in the id used inside the SQL literal
						sqlStatement=String.format("update %s set isReplied='%s',isForwarded='%s' where "+
								 "([Id]='%s')",
								 table,
								 newStatus==MarkMailStatus.Replied?"1":"0",
								 newStatus==MarkMailStatus.Forwarded?"1":"0",
								 _originalEmailId!=null?_originalEmailId.replace("'", "''"):null);
						_vm.databaseExecuteSQL("DBCgo", sqlStatement);
		
					} catch (Exception ex) {
						Timber.d("markEmailRepliedForwardedThread:" + ex.getMessage());
					}
				}
			};
			markEmailRepliedForwardedThread.run();
			
		}
	}
	
	// Also serves EditFromDraft. Steps: build the form with collectFormData, resolve the
	// placeholders, execute with or without upload jobs, then close the wrapper with OK or go back
	// in the VM. On an exception only a wrapper is closed, with CANCELED.
	private void postDataForNewEmail() {
		
		try { 
			String newEmailAction = 
					"cgo:postData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=" + 
							"D0_11499_DB130_88" + "&cgo.log=Send email ${SUBJECT}." + "'," +
							"%FORMDATA,1,1,'" + "Send email ${SUBJECT}" + "')";

			ReplaceableItemsCollection actionReplaceableItems=new ReplaceableItemsCollection();
			actionReplaceableItems.getStorageForOthers().put("${SUBJECT}", _emailSubject.getText().toString());

			ContentValuesPool formValuesDataPool = new ContentValuesPool();
			ContentValues formDataValues = new ContentValues();
			
			HashMap<String, AttachmentInfo> localAttachmentJobMapping=getLocalAttachmentJobMapping();
			formDataValues.put("%FORMDATA", collectFormData(localAttachmentJobMapping));
			formValuesDataPool.addContentValues("", formDataValues);

			// init variables
			VariableResolver.getInstance().
					findReplaceableItems(newEmailAction, 
											formValuesDataPool, 
											actionReplaceableItems.getStorageForOthers());
			VariableResolver.getInstance().
					findReplaceableItems(newEmailAction, 
											VariablesPool.getInstance(), 
											actionReplaceableItems.getStorageForOthers());
				
			// Add upload jobs for local file attachments, if any
			if (localAttachmentJobMapping!=null) {
				
				ActionInterpreter actionInterpreter=new ActionInterpreter();
				CompiledAction action=actionInterpreter.parse(newEmailAction, actionReplaceableItems);;
				
				for (String localFileId : localAttachmentJobMapping.keySet()) {
					AttachmentInfo attachmentInfo=localAttachmentJobMapping.get(localFileId);
					action.addExternalDependency(localFileId,new UploadFileJob(attachmentInfo.getAttachmentId(),LocalFileIndexer.getInstance().getFileSize(attachmentInfo.getAttachmentId())));
				}
				
				_vm.executeAction(action);
			}
			else
				_vm.executeAction("", newEmailAction,actionReplaceableItems);
			
			if (isUsedInActivityWrapper()) {
				closeActivityWithOk();
			}
			else
				_vm.backPressed(false);
		} 
		catch (Exception ex) {
			Timber.d("postDataForNewEmail:" + ex.getMessage());
			
			if (isUsedInActivityWrapper()) {
				closeActivityWithCancel();
			}
		}
	}
	

	// Same flow as postDataForNewEmail, but the original is first marked as replied and the reply
	// endpoint is used.
	private void postDataForReplyToSenderEmail() {
		try {
			markMailAsReplied();
			
			String replyEmailAction = 
					"cgo:postData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=" + 
							"D0_11499_DB132_90" + "&cgo.log=Reply email ${SUBJECT}." + "'," +
							"%FORMDATA,1,1,'" + "Reply email ${SUBJECT}" + "')";

			ReplaceableItemsCollection actionReplaceableItems=new ReplaceableItemsCollection();
			actionReplaceableItems.getStorageForOthers().put("${SUBJECT}", _emailSubject.getText().toString());

			ContentValuesPool formValuesDataPool = new ContentValuesPool();
			ContentValues formDataValues = new ContentValues();
			
			HashMap<String, AttachmentInfo> localAttachmentJobMapping=getLocalAttachmentJobMapping();
			formDataValues.put("%FORMDATA", collectFormData(localAttachmentJobMapping));
			formValuesDataPool.addContentValues("", formDataValues);

			// init variables
			VariableResolver.getInstance().
					findReplaceableItems(replyEmailAction, 
											formValuesDataPool, 
											actionReplaceableItems.getStorageForOthers());
			VariableResolver.getInstance().
					findReplaceableItems(replyEmailAction, 
											VariablesPool.getInstance(), 
											actionReplaceableItems.getStorageForOthers());
				
			// Add upload jobs for local file attachments, if any
			if (localAttachmentJobMapping!=null) {
				
				ActionInterpreter actionInterpreter=new ActionInterpreter();
				CompiledAction action=actionInterpreter.parse(replyEmailAction, actionReplaceableItems);;
				
				for (String localFileId : localAttachmentJobMapping.keySet()) {
					AttachmentInfo attachmentInfo=localAttachmentJobMapping.get(localFileId);
					action.addExternalDependency(localFileId,new UploadFileJob(attachmentInfo.getAttachmentId(),LocalFileIndexer.getInstance().getFileSize(attachmentInfo.getAttachmentId())));
				}
				
				_vm.executeAction(action);
			}
			else
				_vm.executeAction("", replyEmailAction,actionReplaceableItems);

			if (isUsedInActivityWrapper()) {
				closeActivityWithOk();
			}
			else
				_vm.backPressed(false);
		}
		catch (Exception ex) {
			Timber.d("postDataForReplyToSenderEmail:" + ex.getMessage());
			
			if (isUsedInActivityWrapper()) {
				closeActivityWithCancel();
			}
		}
	}
	
	// Same flow as the sender reply, with its own endpoint. It also marks the original as replied.
	private void postDataForReplyToAllEmail() {
		try {
			markMailAsReplied();
			
			String replyEmailToAllAction =
					"cgo:postData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=" + 
							"D0_11499_DB133_91" + "&cgo.log=Reply email to All ${SUBJECT}." + "'," +
							"%FORMDATA,1,1,'" + "Reply email to All ${SUBJECT}" + "')";
						
			ReplaceableItemsCollection actionReplaceableItems=new ReplaceableItemsCollection();
			actionReplaceableItems.getStorageForOthers().put("${SUBJECT}", _emailSubject.getText().toString());

			ContentValuesPool formValuesDataPool = new ContentValuesPool();
			ContentValues formDataValues = new ContentValues();
			
			HashMap<String, AttachmentInfo> localAttachmentJobMapping=getLocalAttachmentJobMapping();
			formDataValues.put("%FORMDATA", collectFormData(localAttachmentJobMapping));
			formValuesDataPool.addContentValues("", formDataValues);

			// init variables
			VariableResolver.getInstance().
					findReplaceableItems(replyEmailToAllAction, 
											formValuesDataPool, 
											actionReplaceableItems.getStorageForOthers());
			VariableResolver.getInstance().
					findReplaceableItems(replyEmailToAllAction, 
											VariablesPool.getInstance(), 
											actionReplaceableItems.getStorageForOthers());
				
			// Add upload jobs for local file attachments, if any
			if (localAttachmentJobMapping!=null) {
				
				ActionInterpreter actionInterpreter=new ActionInterpreter();
				CompiledAction action=actionInterpreter.parse(replyEmailToAllAction, actionReplaceableItems);;
				
				for (String localFileId : localAttachmentJobMapping.keySet()) {
					AttachmentInfo attachmentInfo=localAttachmentJobMapping.get(localFileId);
					action.addExternalDependency(localFileId,new UploadFileJob(attachmentInfo.getAttachmentId(),LocalFileIndexer.getInstance().getFileSize(attachmentInfo.getAttachmentId())));
				}
				
				_vm.executeAction(action);
			}
			else
				_vm.executeAction("", replyEmailToAllAction,actionReplaceableItems);

			if (isUsedInActivityWrapper()) {
				closeActivityWithOk();
			}
			else
				_vm.backPressed(false);
		} 
		catch (Exception ex) {
			Timber.d("postDataForReplyToSenderEmail:" + ex.getMessage());
			
			if (isUsedInActivityWrapper()) {
				closeActivityWithCancel();
			}
		}
	}
	
	// Same flow as the other posts. The original is marked as forwarded, not replied, before the
	// forward endpoint is used.
	private void postDataForForwardEmail() {
		try {
			
			markMailAsForwarded();
			
			String forwardEmailAction = 
					"cgo:postData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=" + 
							"D0_11499_DB134_92" + "&cgo.log=Forward email ${SUBJECT}." + "'," +
							"%FORMDATA,1,1,'" + "Forward email ${SUBJECT}" + "')";
						
			ReplaceableItemsCollection actionReplaceableItems=new ReplaceableItemsCollection();
			actionReplaceableItems.getStorageForOthers().put("${SUBJECT}", _emailSubject.getText().toString());

			ContentValuesPool formValuesDataPool = new ContentValuesPool();
			ContentValues formDataValues = new ContentValues();
			
			HashMap<String, AttachmentInfo> localAttachmentJobMapping=getLocalAttachmentJobMapping();
			formDataValues.put("%FORMDATA", collectFormData(localAttachmentJobMapping));
			formValuesDataPool.addContentValues("", formDataValues);

			// init variables
			VariableResolver.getInstance().
					findReplaceableItems(forwardEmailAction, 
											formValuesDataPool, 
											actionReplaceableItems.getStorageForOthers());
			VariableResolver.getInstance().
					findReplaceableItems(forwardEmailAction, 
											VariablesPool.getInstance(), 
											actionReplaceableItems.getStorageForOthers());
			
			// Add upload jobs for local file attachments, if any
			if (localAttachmentJobMapping!=null) {
				
				ActionInterpreter actionInterpreter=new ActionInterpreter();
				CompiledAction action=actionInterpreter.parse(forwardEmailAction, actionReplaceableItems);;
				
				for (String localFileId : localAttachmentJobMapping.keySet()) {
					AttachmentInfo attachmentInfo=localAttachmentJobMapping.get(localFileId);
					action.addExternalDependency(localFileId,new UploadFileJob(attachmentInfo.getAttachmentId(),LocalFileIndexer.getInstance().getFileSize(attachmentInfo.getAttachmentId())));
				}
				
				_vm.executeAction(action);
			}
			else
				_vm.executeAction("", forwardEmailAction,actionReplaceableItems);
			
			if (isUsedInActivityWrapper()) {
				closeActivityWithOk();
			}
			else
				_vm.backPressed(false);
		} 
		catch (Exception ex) {
			Timber.d("postDataForReplyToSenderEmail:" + ex.getMessage());
			
			if (isUsedInActivityWrapper()) {
				closeActivityWithCancel();
			}
		}
	}
	
	// Comma-joins server ids, leaving out local files because those travel as uploads. Example:
	// ids 7 and 9 plus one local file give "7,9". With no attachments the result is "".
	private String getAttachmentsFileIdList() {

		String result="";

		if (_attachments!=null && _attachments.size()!=0) {

			StringBuilder ids=new StringBuilder();
			for (AttachmentInfo attachmentInfo : _attachments) {
				// Retrieve file id info only from non-local items (local files are sent as uploads)
				if (attachmentInfo.isLocalFile()==false) {
					ids.append(attachmentInfo.getAttachmentId())
					.append(",");
				}
			}
			result=ids.toString();
			
			if (StringUtils.endsWith(result, ","))
				result=StringUtils.removeEnd(result, ",");

		}
		
		return result;
	}
	
	// Same shape as getAttachmentsFileIdList but with file names. Its order matches the ids
	// because both loop over _attachments in the same order.
	private String getAttachmentsFileNameList() {

		String result="";

		if (_attachments!=null && _attachments.size()!=0) {

			StringBuilder names=new StringBuilder();
			for (AttachmentInfo attachmentInfo : _attachments) {
				// Retrieve file name info only from non-local items (local files are sent as uploads)
				if (attachmentInfo.isLocalFile()==false) {
					names.append(attachmentInfo.getAttachmentName())
					.append(",");
				}
			}
			result=names.toString();

			if (StringUtils.endsWith(result, ","))
				result=StringUtils.removeEnd(result, ",");

		}

		return result;
	}
	
	// Returns null when there are no attachments at all, and an empty map when none of them is
	// local. Only local files are numbered, counting from 1, so the second local file's key ends
	// in "_002_". Callers test only for null, so an empty map still goes through the parse path
	// with no jobs.
	private HashMap<String, AttachmentInfo> getLocalAttachmentJobMapping() {
		HashMap<String, AttachmentInfo> result=null;
		
		if (_attachments!=null && _attachments.size()!=0) {

			result=new HashMap<String, AttachmentInfo>();
			
			int attachmentNumber=1;
			for (AttachmentInfo attachmentInfo : _attachments) {
				
				if (attachmentInfo.isLocalFile()==true) {
					String attachmentId=String.format("LocalFileAPA91bFxLP135gB0c_%03d_",attachmentNumber);
					result.put(attachmentId, attachmentInfo);
					attachmentNumber++;
				}
			}

		}
		return result;
	}

	// The group number depends on purpose: 2 for drafts, 1 for New and EditFromDraft, 3 Reply, 4
	// ReplyAll, 5 Forward. Without local files the three fields are sent empty. Otherwise each
	// field lists every key plus its suffix. Example with keys K1 and K2: Binary becomes
	// "K1.Binary=,K2.Binary=".
	private String getLocalAttachmentsList(HashMap<String, AttachmentInfo> localAttachmentJobMapping,boolean savingToDrafts) {

		String result="";
		
		if (localAttachmentJobMapping==null || localAttachmentJobMapping.size()==0) {
			if (savingToDrafts==true)
				result="&LocalFile2_11499_.Binary=&LocalFile2_11499_.FileName=&LocalFile2_11499_.DateTime=";
			else {
				if (_composeMode==ComposeMode.New || _composeMode==ComposeMode.EditFromDraft) {
					result="&LocalFile1_11499_.Binary=&LocalFile1_11499_.FileName=&LocalFile1_11499_.DateTime=";
				}
				else if (_composeMode==ComposeMode.Reply) {
					result="&LocalFile3_11499_.Binary=&LocalFile3_11499_.FileName=&LocalFile3_11499_.DateTime=";
				}
				else if (_composeMode==ComposeMode.ReplyAll) {
					result="&LocalFile4_11499_.Binary=&LocalFile4_11499_.FileName=&LocalFile4_11499_.DateTime=";
				}
				else if (_composeMode==ComposeMode.Forward) {
					result="&LocalFile5_11499_.Binary=&LocalFile5_11499_.FileName=&LocalFile5_11499_.DateTime=";
				}
			}
		}
		else {

			StringBuilder binaries=new StringBuilder();
			StringBuilder fileNames=new StringBuilder();
			StringBuilder dateTimes=new StringBuilder();

			// HashMap order is not defined, but all three lists come from this one loop, so their
			// entries line up with each other.
			for (String localFileId : localAttachmentJobMapping.keySet()) {
				binaries
				.append(localFileId)
				.append(".Binary=")
				.append(",");
				
				fileNames
				.append(localFileId)
				.append(".FileName=")
				.append(",");

				dateTimes
				.append(localFileId)
				.append(".DateTime=")
				.append(",");
			}

			String binariesList=binaries.toString();
			if (StringUtils.endsWith(binariesList, ","))
				binariesList=StringUtils.removeEnd(binariesList, ",");

			String namesList=fileNames.toString();
			if (StringUtils.endsWith(namesList, ","))
				namesList=StringUtils.removeEnd(namesList, ",");

			String datetimesList=dateTimes.toString();
			if (StringUtils.endsWith(datetimesList, ","))
				datetimesList=StringUtils.removeEnd(datetimesList, ",");

			StringBuilder localItems=new StringBuilder();
			if (savingToDrafts==true) {
				localItems
				.append("&LocalFile2_11499_.Binary=")
				.append(binariesList)
				.append("&LocalFile2_11499_.FileName=")
				.append(namesList)
				.append("&LocalFile2_11499_.DateTime=")
				.append(datetimesList);
			}
			else {
				if (_composeMode==ComposeMode.New || _composeMode==ComposeMode.EditFromDraft) {
					localItems
					.append("&LocalFile1_11499_.Binary=")
					.append(binariesList)
					.append("&LocalFile1_11499_.FileName=")
					.append(namesList)
					.append("&LocalFile1_11499_.DateTime=")
					.append(datetimesList);
				}
				else if (_composeMode==ComposeMode.Reply) {
					localItems
					.append("&LocalFile3_11499_.Binary=")
					.append(binariesList)
					.append("&LocalFile3_11499_.FileName=")
					.append(namesList)
					.append("&LocalFile3_11499_.DateTime=")
					.append(datetimesList);
				}
				else if (_composeMode==ComposeMode.ReplyAll) {
					localItems
					.append("&LocalFile4_11499_.Binary=")
					.append(binariesList)
					.append("&LocalFile4_11499_.FileName=")
					.append(namesList)
					.append("&LocalFile4_11499_.DateTime=")
					.append(datetimesList);
				}
				else if (_composeMode==ComposeMode.Forward) {
					localItems
					.append("&LocalFile5_11499_.Binary=")
					.append(binariesList)
					.append("&LocalFile5_11499_.FileName=")
					.append(namesList)
					.append("&LocalFile5_11499_.DateTime=")
					.append(datetimesList);
				}
			}

			result=localItems.toString();
		}

		return result;
	
	}
	
	// New and EditFromDraft send hiddAttId and EmailId. Reply, ReplyAll and Forward send the
	// original id in HiddenField1, "0" in HiddenField2 and the server ids in HiddenField3. Forward
	// writes the same lookups in a different order. The LocalFile group is appended last. If
	// anything throws, the result stays "".
	private String collectFormData(HashMap<String, AttachmentInfo> localAttachmentJobMapping) {
		String formData="";
		
		// Collect info and build form data for sending/syncing email
		try {

			StringBuffer data = new StringBuffer();

			if (_composeMode==ComposeMode.New || _composeMode==ComposeMode.EditFromDraft) {
				data.append("&Lookup1_11499_=")
				.append(URLEncoder.encode(_toList, "UTF-8"));
				data.append("&Lookup2_11499_=")
				.append(URLEncoder.encode(_ccList, "UTF-8"));
				data.append("&Lookup3_11499_=")
				.append(URLEncoder.encode(_bccList, "UTF-8"));
				
				data.append("&Lookup4_11499_=")
				.append(URLEncoder.encode(getAttachmentsFileNameList(), "UTF-8"));

				data.append("&txtSubject_11499_=")
				.append(URLEncoder.encode(_emailSubject.getText().toString(), "UTF-8"));

				data.append("&txtBody_11499_=");
				if(_column==null || _column.equals("")) {
					data.append(URLEncoder.encode(_emailBody.getText().toString(), "UTF-8"));
				}
				else if(_enableHtmlEditor == true && _newEmail == true){
					data.append(URLEncoder.encode(SessionData.getInstance().getHtmlTag() + _richTextMessage, "UTF-8"));
				}
				else if(_enableHtmlEditor == true && _htmlMessage!=null && _htmlMessage.length()>0) {
					data.append(URLEncoder.encode(SessionData.getInstance().getHtmlTag() + _richTextMessage, "UTF-8"));
				}
				else
					data.append(URLEncoder.encode(_emailBody.getText().toString(), "UTF-8"));

				data.append("&hiddAttId_11499_=")
				.append(URLEncoder.encode(getAttachmentsFileIdList(), "UTF-8"));

				data.append("&EmailId_11499_=")
				.append(URLEncoder.encode(_originalEmailId!=null?_originalEmailId:"", "UTF-8"));
			}
			else
			if (_composeMode==ComposeMode.Reply) {

				data.append("&Lookup1_11499_=")
				.append(URLEncoder.encode(_toList, "UTF-8"));
				data.append("&Lookup2_11499_=")
				.append(URLEncoder.encode(_ccList, "UTF-8"));
				data.append("&Lookup3_11499_=")
				.append(URLEncoder.encode(_bccList, "UTF-8"));
				
				data.append("&Lookup4_11499_=")
				.append(URLEncoder.encode(getAttachmentsFileNameList(), "UTF-8"));
								
				data.append("&txtSubject_11499_=")
				.append(URLEncoder.encode(_emailSubject.getText().toString(), "UTF-8"));

				data.append("&txtBody_11499_=");
				// Reply modes choose rich text only through a non-empty _htmlMessage, since
				// _newEmail is set only for New emails.
				if(_column==null || _column.equals("")) {
					data.append(URLEncoder.encode(_emailBody.getText().toString(), "UTF-8"));
				}
				else if(_enableHtmlEditor == true && _htmlMessage!=null && _htmlMessage.length()>0) {
					data.append(URLEncoder.encode(SessionData.getInstance().getHtmlTag() + _richTextMessage, "UTF-8"));
				}
				else
					data.append(URLEncoder.encode(_emailBody.getText().toString(), "UTF-8"));

				data.append("&HiddenField1_11499_=")
				.append(URLEncoder.encode(_originalEmailId, "UTF-8")); 
				
				data.append("&HiddenField2_11499_=")
				.append("0");
				
				data.append("&HiddenField3_11499_=")
				.append(URLEncoder.encode(getAttachmentsFileIdList(), "UTF-8"));

			}
			else if (_composeMode==ComposeMode.ReplyAll) {

				data.append("&Lookup1_11499_=")
				.append(URLEncoder.encode(_toList, "UTF-8"));
				data.append("&Lookup2_11499_=")
				.append(URLEncoder.encode(_ccList, "UTF-8"));
				data.append("&Lookup3_11499_=")
				.append(URLEncoder.encode(_bccList, "UTF-8"));
				
				data.append("&Lookup4_11499_=")
				.append(URLEncoder.encode(getAttachmentsFileNameList(), "UTF-8"));
								
				data.append("&txtSubject_11499_=")
				.append(URLEncoder.encode(_emailSubject.getText().toString(), "UTF-8"));

				data.append("&txtBody_11499_=");
				if(_column==null || _column.equals("")) {
					data.append(URLEncoder.encode(_emailBody.getText().toString(), "UTF-8"));
				}
				else if(_enableHtmlEditor == true && _htmlMessage!=null && _htmlMessage.length()>0) {
					data.append(URLEncoder.encode(SessionData.getInstance().getHtmlTag() + _richTextMessage, "UTF-8"));
				}
				else
					data.append(URLEncoder.encode(_emailBody.getText().toString(), "UTF-8"));

				data.append("&HiddenField1_11499_=")
				.append(URLEncoder.encode(_originalEmailId, "UTF-8")); 
				
				data.append("&HiddenField2_11499_=")
				.append("0");
				
				data.append("&HiddenField3_11499_=")
				.append(URLEncoder.encode(getAttachmentsFileIdList(), "UTF-8"));

			}
			else 
			if (_composeMode==ComposeMode.Forward) {
				
				data.append("&HiddenField1_11499_=")
				.append(URLEncoder.encode(_originalEmailId, "UTF-8"));
				
				data.append("&HiddenField2_11499_=")
				.append("0");

				data.append("&txtBody_11499_=");
				if(_column==null || _column.equals("")) {
					data.append(URLEncoder.encode(_emailBody.getText().toString(), "UTF-8"));
				}
				else if(_enableHtmlEditor == true && _htmlMessage!=null && _htmlMessage.length()>0) {
					data.append(URLEncoder.encode(SessionData.getInstance().getHtmlTag() + _richTextMessage, "UTF-8"));
				}
				else
					data.append(URLEncoder.encode(_emailBody.getText().toString(), "UTF-8"));
				
				data.append("&HiddenField3_11499_=")
				.append(URLEncoder.encode(getAttachmentsFileIdList(), "UTF-8"));

				data.append("&Lookup3_11499_=")
				.append(URLEncoder.encode(_bccList, "UTF-8"));
				data.append("&Lookup2_11499_=")
				.append(URLEncoder.encode(_ccList, "UTF-8"));
				
				data.append("&txtSubject_11499_=")
				.append(URLEncoder.encode(_emailSubject.getText().toString(), "UTF-8"));
				
				data.append("&Lookup4_11499_=")
				.append(URLEncoder.encode(getAttachmentsFileNameList(), "UTF-8"));

				data.append("&Lookup1_11499_=")
				.append(URLEncoder.encode(_toList, "UTF-8"));
				
			}

			data.append(getLocalAttachmentsList(localAttachmentJobMapping,false));
			
			formData=data.toString();
			
		} 
		catch (Exception ex) {
			// Suppress exception on collecting Email Page form info
		}
		
		return formData;
	}

	// Holds name, size text and id for one attachment. For local files the id is a file path.
	private class AttachmentInfo {

		private String _attachedFileName;
		private String _attachedFileSize;
		private String _attachedFileId;
		
		public AttachmentInfo(String attachedFileName,String attachedFileSize,String attachedFileId) {
			_attachedFileName=attachedFileName;
			_attachedFileSize=attachedFileSize;
			_attachedFileId=attachedFileId;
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
		 * A file counts as local when its id starts with "/data/" and contains the app's internal
		 * storage root path. Local files are uploaded, and all others are referenced by their
		 * server id.
		 */
		public boolean isLocalFile() {

			return (StringUtils.startsWith(_attachedFileId, "/data/") && 
							StringUtils.contains(_attachedFileId, FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root)));
		}
	}

	// Chooses the subject prefix, the body setup, the endpoint, the form field layout and the
	// LocalFile group number.
	public enum ComposeMode {
		New,
		Reply,
		ReplyAll,
		Forward,
		EditFromDraft
	}
	
	// None is the starting value, and a picked contact is added to no field while it is set.
	public enum TargetRecipientList {
		To,
		Cc,
		Bcc,
		None,
	}


	// Implemented by a wrapper activity that needs to know when the user chose to discard the
	// email.
	public interface EmailComposeEvents {
		
		public void onEmailDiscarded();
	}
}
