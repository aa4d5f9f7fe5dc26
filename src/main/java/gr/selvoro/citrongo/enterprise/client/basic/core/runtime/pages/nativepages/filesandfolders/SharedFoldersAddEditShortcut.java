/*
 * A form page for adding a new shared-folder shortcut or editing an existing one, built by
 * createView from an inflated layout with a name field, a path field and a browse-network button.
 * The browse button opens a BrowseNetworkPage that is given this page's Handler, and a
 * NETWORK_FOLDER_SELECTED message fills the path field. The "saveshortcut" menu action comes back
 * through resolveAction to saveShortcut, which validates both fields, then runs a server action
 * through the VM and navigates back. createView must run before any other method, because it
 * stores the host activity and VM that the others use.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.PageOptionsMenu;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import org.json.JSONException;

import timber.log.Timber;

public class SharedFoldersAddEditShortcut extends NativeApplicationPage
{
	/**
	 * Message code handled by _networkSharedFoldersEventHandler; its data bundle is read for the
	 * keys "computername" and "sharedpath".
	 */
	public static final int NETWORK_FOLDER_SELECTED = 1;
	/**
	 * The mode picks the page title, whether the fields are prefilled, and which server action
	 * saveShortcut builds.
	 */
	public enum EditMode { Add, Edit };

	private EditText _shortcutNameValueEditText;
	private EditText _shortcutPathValueEditText;

	private ImageButton _shortcutBrowseNetworkButton;

	/**
	 * Row of an existing shortcut, read for "subscriptionname", "subscriptionpath" and
	 * "subscriptionid"; it must be set before createView to prefill the fields, and before saving
	 * in Edit mode, or an Edit save does nothing.
	 */
	private ContentValues _shortcutDetails;
	private EditMode _editMode;
	private PageOptionsMenu _optionsMenu;

	/**
	 * Opens the network browser from the browse button.
	 */
	private View.OnClickListener _browseNetworkOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (!_pageIsDying) { browseNetworkForSharedFolder(); }
		}
	};

	/**
	 * saveShortcut puts an error on a field; any edit to that field clears it, so the message goes
	 * away once the user changes the text.
	 */
	private TextWatcher _shortcutNameValueTextWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start,int count, int after) { }
		@Override
		public void afterTextChanged(Editable s) { }
		@Override
		public void onTextChanged(CharSequence s, int start,int before, int count) {_shortcutNameValueEditText.setError(null);}
	};

	private TextWatcher _shortcutPathValueEditWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start,int count, int after) { }
		@Override
		public void afterTextChanged(Editable s) { }
		@Override
		public void onTextChanged(CharSequence s, int start,int before, int count) {_shortcutPathValueEditText.setError(null);}
	};
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that builds this page,
	 * so selections are delivered on that thread.
	 */
	private Handler _networkSharedFoldersEventHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case NETWORK_FOLDER_SELECTED:
				{
					String computerName = msg.getData().getString("computername");
					String folderPath = msg.getData().getString("sharedpath");
					// The path is two backslashes, then the computer name, then the shared path as
					// received; for example "SRV" with "\docs" gives "\\SRV\docs".
					_shortcutPathValueEditText.setText(String.format("\\\\%s%s", computerName, folderPath));
					break;
				}
				default: break;
			}
		}
	};

	/**
	 * Builds a browse page that shares this page's activity and VM, and shows it; the chosen
	 * folder comes back through the handler.
	 */
	protected void browseNetworkForSharedFolder()
	{
		try
		{
			if (!_pageIsDying)
			{
				hideKeyboard();
				// Passes the handler so that the browse page can report a chosen folder to this
				// page.
				BrowseNetworkPage browseNetworkPage = new BrowseNetworkPage("networkplaces", true, _networkSharedFoldersEventHandler);
				// Gives the browse page this page's id as its return page after a folder is
				// selected.
				browseNetworkPage.setOnFolderSelectionReturnPage(getId());
				// The view has to be created here, before displayPage, because the new page has no
				// other createView call in this flow.
				browseNetworkPage.createView(_hostActivity, null, _vm);
				_vm.displayPage(browseNetworkPage);
			}
		}
		catch (Exception e) 
		{
			// Failures are only logged, and the user stays on this form.
			Timber.d("browse network folder" + e.getMessage());
		}
	}

	/**
	 * Checked by the click listener, browseNetworkForSharedFolder, createView, resolveAction and
	 * saveShortcut before they do anything; it starts false.
	 */
	private boolean _pageIsDying = false;

	///////////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR
	///////////////////////////////////////////////////////////////////////////
	public SharedFoldersAddEditShortcut(String  id, EditMode editMode)
	{
		super(id);
		// The mode is fixed for the life of the page.
		_editMode = editMode;
	}

	///////////////////////////////////////////////////////////////////////////
	// METHODS
	///////////////////////////////////////////////////////////////////////////
	public void setShortcutDetails(ContentValues shortcutDetails)
	{
		_shortcutDetails = shortcutDetails;
	}

	public void dataAvailableFromProvider(DataProvider provider, DataBunch data) { }

	@SuppressWarnings("deprecation")
	public void createView(Activity hostActivity, String pageDescription, VirtualMachineExecutionContext vmDataInstance) throws JSONException, Exception
	{
		if (!_pageIsDying)
		{
			// Stored here for later use by hideKeyboard, saveShortcut, cancelSave and the browse
			// page, so none of those can run before createView.
			_hostActivity = hostActivity;
			_vm = vmDataInstance;

			// If the mode were null, neither branch would match and no title would be set.
			if (_editMode == EditMode.Edit)
				setTitle(_hostActivity.getString(R.string.SHARED_FILEANDFOLDERS_EDIT_EXISTING_SHORTCUT_PAGE_TITLE));
			else if (_editMode == EditMode.Add)
				setTitle(_hostActivity.getString(R.string.SHARED_FILEANDFOLDERS_ADD_NEW_SHORTCUT_PAGE_TITLE));

			LayoutInflater inflater = hostActivity.getLayoutInflater();
			_pageView = inflater.inflate(R.layout.native_page_fileandfolders_addedit, null);
			_pageView.setBackgroundColor(Color.TRANSPARENT);

			TextView shortcutNameLabel = (TextView) _pageView.findViewById(R.id.shortcutNameLabel);
			shortcutNameLabel.setTextSize(StyleManager.getNormalFontSize());
			TextView shortcutPathLabel = (TextView) _pageView.findViewById(R.id.shortcutPathLabel);
			shortcutPathLabel.setTextSize(StyleManager.getNormalFontSize());

			_shortcutNameValueEditText = (EditText) _pageView.findViewById(R.id.shortcutNameValue);
			_shortcutPathValueEditText = (EditText) _pageView.findViewById(R.id.shortcutPathValue);

			_shortcutNameValueEditText.addTextChangedListener(_shortcutNameValueTextWatcher);
			_shortcutPathValueEditText.addTextChangedListener(_shortcutPathValueEditWatcher);

			// if this is edit mode, populate the fields with the existing values
			if (_editMode == EditMode.Edit && _shortcutDetails != null)
			{
				if (itemHasValidContentOnField(_shortcutDetails, "subscriptionname")) 
					_shortcutNameValueEditText.setText(_shortcutDetails.getAsString("subscriptionname"));
				if (itemHasValidContentOnField(_shortcutDetails, "subscriptionpath")) 
					_shortcutPathValueEditText.setText(_shortcutDetails.getAsString("subscriptionpath"));
			}

			_shortcutBrowseNetworkButton = (ImageButton) _pageView.findViewById(R.id.shortcutBrowseNetwork);
			_shortcutBrowseNetworkButton.setOnClickListener(_browseNetworkOnClickListener);
			_shortcutBrowseNetworkButton.setClickable(true);

			// Built last because the menu icon lookup needs _hostActivity.
			createPageMenus();
		}
	}

	private void createPageMenus()
	{
		_optionsMenu = new PageOptionsMenu();
		int currentMenuid = 0;

		// currentMenuid++ gives this item id 0; its action "saveshortcut" is routed by
		// resolveAction to saveShortcut.
		OptionsMenuItem saveShortcutMenuitem = new OptionsMenuItem(currentMenuid++, 0, "Save", "saveshortcut");
		saveShortcutMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(_hostActivity, R.drawable.contact_save_icon, getRequiredWidthForCurrentDensity()));
		_optionsMenu.add(saveShortcutMenuitem);
	}

	/**
	 * Puts the cursor in the name field once the page has loaded.
	 */
	public void onLoadFinished() {_shortcutNameValueEditText.requestFocus();}
	public void onReturnToPage() { }
	@Override
	public void refresh() { }
	public PageOptionsMenu getOptionsMenu() { return _optionsMenu; }
	public void cleanUpIfPossible() { }

	/**
	 * Runs the matching handler at once and always returns null, so the caller gets no compiled
	 * action to run; names match case-insensitively, and any other name is ignored.
	 */
	@Override
	public CompiledAction resolveAction(String action)
	{
		if (!_pageIsDying)
		{
			if (StringUtils.equalsIgnoreCase(action, "saveshortcut")) saveShortcut();
			else if (StringUtils.equalsIgnoreCase(action, "cancelsaveshortcut")) cancelSave();
		}

		return null;
	}

	private void saveShortcut()
	{
		// first, validate the fields, then send the shortcut to the server (edit mode also fires a cgo:update query).
		if (!_pageIsDying)
		{
			// The path is checked first and without trimming, so a path of only spaces passes
			// while a name of only spaces fails; only one error shows at a time.
			if (StringUtils.isEmpty(_shortcutPathValueEditText.getText().toString()))
				_shortcutPathValueEditText.setError(_hostActivity.getString(R.string.SHORTCUT_PATH_CANNOT_BE_EMPTY));
			else if (StringUtils.isEmpty(_shortcutNameValueEditText.getText().toString().trim()))
				_shortcutNameValueEditText.setError(_hostActivity.getString(R.string.SHORTCUT_NAME_CANNOT_BE_EMPTY));
			else
			{
				// The keyboard is hidden before the page navigates back.
				hideKeyboard();

				// if it is add mode
				if (_editMode == EditMode.Add)
				{
					String shortcutPath = _shortcutPathValueEditText.getText().toString();
					String shortcutName = _shortcutNameValueEditText.getText().toString();

					// Maps the placeholders in the action template to the text the user typed,
					// passed to executeAction next to the resolved string.
					ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
					actionReplaceableItems.getStorageForOthers().put("${SHORTCUTPATH}", shortcutPath);
					actionReplaceableItems.getStorageForOthers().put("${SHORTCUTNAME}", shortcutName);

					String addShortcutAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB3_6&Textbox1_2547_=${SHORTCUTPATH}&Textbox2_2547_=${SHORTCUTNAME}&cgo.log=Subscription Add ${SHORTCUTNAME} for path ${SHORTCUTPATH}.',1,1,'Subscription Add ${SHORTCUTNAME} for path ${SHORTCUTPATH}')";

					// The template is first passed through VariableResolver against the shared
					// VariablesPool, then executed with the placeholder map above.
					addShortcutAction = VariableResolver.getInstance().resolveVariables(addShortcutAction, VariablesPool.getInstance());
					_vm.executeAction("", addShortcutAction, actionReplaceableItems);// execute the action
					_vm.backPressed(false);// now that the save is complete, we need to go back to the Shared Files and Folders page.
				}
				// if it is edit mode
				else if (_editMode == EditMode.Edit && _shortcutDetails != null)
				{
					try
					{
						// The id comes from the stored row, not from the form, so an edit keeps
						// the same subscription.
						String shortcutId = _shortcutDetails.getAsString("subscriptionid");
						String shortcutPath = _shortcutPathValueEditText.getText().toString();
						String shortcutName = _shortcutNameValueEditText.getText().toString();

						ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
						actionReplaceableItems.getStorageForOthers().put("${SHORTCUTID}", shortcutId);
						actionReplaceableItems.getStorageForOthers().put("${SHORTCUTPATH}", shortcutPath);
						actionReplaceableItems.getStorageForOthers().put("${SHORTCUTNAME}", shortcutName);

						// Two statements joined by ';': the sendData call, then a cgo:update whose
						// field list writes the new name and path under the same subscriptionid,
						// with isactive '1'.
						String editShortcutAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_2547_DB5_8&Textbox1_2547_=${SHORTCUTPATH}&Textbox2_2547_=${SHORTCUTNAME}&HiddenField1_2547_=${SHORTCUTID}&cgo.log=Subscription Edit ${SHORTCUTNAME} for path ${SHORTCUTPATH}',1,1,'Subscription Edit ${SHORTCUTNAME} for path ${SHORTCUTPATH}');cgo:update(True,db:DBCgo/D0_2547_DB0,'subscriptionid = _iris_apos;${SHORTCUTID}_iris_apos;',subscriptionid:${SHORTCUTID},subscriptionname:${SHORTCUTNAME},subscriptionpath:${SHORTCUTPATH},isactive:'1')";

						editShortcutAction = VariableResolver.getInstance().resolveVariables(editShortcutAction, VariablesPool.getInstance());
						_vm.executeAction("", editShortcutAction, actionReplaceableItems);// execute the action
						_vm.backPressed(false);// now that the save is complete, we need to go back to the Shared Files and Folders page.
					}
					catch (Exception e) 
					{
						// A failure here is logged and backPressed is skipped, so the form stays
						// open; the Add branch has no such catch, so its exceptions reach the
						// caller.
						Timber.d("saveShortcut" + e.getMessage());
					}

				}
			}
		}
	}
	/**
	 * Uses the window tokens of both fields, so it needs the views built by createView.
	 */
	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) _hostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_shortcutPathValueEditText.getWindowToken(),0);
		imm.hideSoftInputFromWindow(_shortcutNameValueEditText.getWindowToken(),0);
	}
	/**
	 * Shows a short toast, then leaves through the VM's back navigation without saving.
	 */
	private void cancelSave() { Toast.makeText(_hostActivity, "canceled...", Toast.LENGTH_SHORT).show(); _vm.backPressed(false); }

}
