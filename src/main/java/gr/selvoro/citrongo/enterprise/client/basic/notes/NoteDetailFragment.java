/*
 * Shows one note read-only and lets the user fetch its HTML body, edit it or delete it. The note
 * arrives as a fragment argument and is kept in a static field. onCreateView wires the views and
 * builds a DataProvider, and refreshPageContent asks it for that note's row. The provider answers
 * through dataAvailableFromProvider, which rebuilds the note and calls paintUI. The "view HTML"
 * button registers a receiver for the push-received broadcast and sends a server request; when
 * that broadcast names this storage path, the page is fetched again. Deletion runs a delete action
 * and, one second later, posts the same broadcast through DelayedHandler.
 */
package gr.selvoro.citrongo.enterprise.client.basic.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProviderFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.customweb.CustomWebViewClientForNativeApps;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.notes.data.Note;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import java.text.DateFormat;
import java.util.Date;

/**
 * A fragment representing a single Note detail screen.
 */
public class NoteDetailFragment extends Fragment implements DataConsumer
{
	/**
	 * The fragment argument representing the note that this fragment
	 * presents.
	 */
	public static final String		ARG_NOTE							= "note";
	private static final String		TAG									= "NoteDetailFragment";

	private WebView					_noteHTMLContent;
	private TextView				_noteDetailsToLabel;
	private TextView				_detailsToLabel;
	private TextView				_postedToLabel;
	private Button					_view_html_button;
	private LinearLayout			_linearDetails;
	private LinearLayout			_viewinHtmlButtonGroup;
	/**
	 * Set by the button and also by paintUI whenever the note already has an HTML body; nothing in
	 * this class sets it back to false, so once true the WebView shows HTML rather than the plain
	 * text.
	 */
	private boolean					_html_button_pressed				= false;
	private ProgressIndicator		_progressIndicator;
	private TextView				_show_detail;
	private TextView				_show_date;
	private TextView				_show_subject;
	/**
	 * Cached in onCreateView and read by the progress dialog and WebView styling, so those must
	 * run only after onCreateView.
	 */
	private Activity				activity;

	/**
	 * The content this fragment is presenting.
	 */
	private static Note				mItem;

	private View					rootView;

	/**
	 * At most one receiver is held; the button handler unregisters the previous one before
	 * replacing it.
	 */
	private BroadcastReceiver		receiver;

	/**
	 * Static, so the value is shared by every instance of this fragment; onDestroy reads it to
	 * decide whether to unregister.
	 */
	private static boolean			_receiver_registered				= false;

	/**
	 * A new indicator is created on each call; dismissProgessDialog closes it once paintUI loads
	 * the HTML body.
	 */
	private void showFetchingHTMLBodyProgressDialog()
	{
		_progressIndicator = new ProgressIndicator(activity);
		_progressIndicator.showProgressDialog(activity.getResources().getString(R.string.FETCHING_HTML_BODY_IN_PROGRESS), true);
	}

	private void dismissProgessDialog()
	{
		if(_progressIndicator != null)
		{
			_progressIndicator.dismiss();
			_progressIndicator = null;
		}
	}

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of note
	 * edits and deletions.
	 */
	public interface Callbacks
	{
		/**
		 * Callback for when an item is to be edited.
		 */
		void onItemEdit(Note item);

		/**
		 * Called from deleteNote right after the delete actions are queued, before the delayed
		 * broadcast fires.
		 */
		void onNoteDeleted();
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks	sDummyCallbacks	= new Callbacks()
	{
		@Override
		public void onItemEdit(Note item)
		{
		}

		@Override
		public void onNoteDeleted()
		{
		}
	};

	/**
	 * The fragment's current callback object, which is notified of note
	 * edits and deletions.
	 */
	private Callbacks				mCallbacks						= sDummyCallbacks;

	/**
	 * Tablet devices flag
	 */
	private boolean					mTwoPane						= false;

	/**
	 * Data provider for the note detail fragment
	 */
	private DataProvider			mDataProvider;

	// Data Provider general configuration
	/**
	 * Local uri for the database storage. The data provider will read and write
	 * data from this location
	 */
	private String					mDbStorageUri					= "db:DBCgo/D0_11499_DB30";
	/**
	 * %s is filled by refreshPageContent with the note id after single quotes are doubled.
	 */
	private String					mDbSelect						= "select  _Id,_subject,_from,_postedDate,_folderId,_hasAttachments,_importance,_isRead,_BodyText,_BodyHTML from ^!^!^TBLNAME^!^!^ where _Id='%s' ";

	/**
	 * uri that points to the data source.
	 */
	private String					mDataSourceURL					= "^rdsrc^${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB30&cgo.fpo=1";
	/**
	 * Mapping between columns and properties
	 */
	private String					mDataMap						= "_Id:_Id,_subject:_subject,_from:_from,_postedDate:_postedDate,_folderId:_folderId,_hasAttachments:_hasAttachments,AttachmentsCount:AttachmentsCount,_importance:_importance,_isRead:_isRead,_BodyText:_BodyText,_BodyHTML:_BodyHTML";

	/**
	 * Handler that broadcasts a push-received event for the notes storage
	 */
	private static class DelayedHandler extends Handler
	{
		/**
		 * The message contents are ignored. The broadcast goes through the application context, so
		 * it is still sent if this fragment is gone by the time the delay ends.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");
			broadcastIntent.putExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA", "db:DBCgo/D0_11499_DB30");
			GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public NoteDetailFragment()
	{
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// getArguments() must be non-null here. If the key is absent, mItem keeps whatever note an
		// earlier instance stored in the static field.
		if(getArguments().containsKey(ARG_NOTE))
		{
			mItem = getArguments().getParcelable(ARG_NOTE);
		}
		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	/**
	 * Refreshes the UI when new data is available
	 * 
	 * @param item
	 */
	public void paintUI(Note item)
	{
		// Called from dataAvailableFromProvider. The literal "{null}" in text or html_body is
		// treated the same as an empty value.
		if((item.subject != null) && (item.subject.length() > 0))
		{
			getActivity().getActionBar().setTitle(mItem.subject);
		}

		if((item.html_body != null) && (item.html_body.length() > 0) && (!item.html_body.equalsIgnoreCase("{null}")))
		{
			_html_button_pressed = true;
		}

		_show_date.setVisibility(View.VISIBLE);
		_show_subject.setVisibility(View.VISIBLE);
		_noteDetailsToLabel.setVisibility(View.VISIBLE);
		_postedToLabel.setVisibility(View.VISIBLE);

		if((item.text != null) && (item.text.length() > 0) && (!item.text.equalsIgnoreCase("{null}")))
		{
			_linearDetails.setVisibility(View.VISIBLE);

			// HTML path: hides the button and plain-text view, dismisses the progress dialog and
			// loads the body relative to the app resources directory, so relative references
			// resolve there.
			if(_html_button_pressed)
			{
				_viewinHtmlButtonGroup.setVisibility(View.GONE);
				_show_detail.setVisibility(View.GONE);

				applyWebviewStyles(_noteHTMLContent);
				String baseURL = FileSystemLocations.getApplicationResourcesDirAbsolutePath();
				dismissProgessDialog();
				_noteHTMLContent.loadDataWithBaseURL(baseURL, mItem.html_body, "text/html", "UTF-8", "");
				_noteHTMLContent.setVisibility(View.VISIBLE);
			}
			else
			{
				_noteHTMLContent.setVisibility(View.VISIBLE);
				_viewinHtmlButtonGroup.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// With no body text, the whole details block is hidden, even if an HTML body exists.
			_linearDetails.setVisibility(View.GONE);
		}

		if(item != null)
		{
			((TextView) rootView.findViewById(R.id.note_subject)).setText(item.subject);
			((TextView) rootView.findViewById(R.id.note_detail)).setText(item.text != null ? item.text : "");

			// Linkify.ALL turns URLs, e-mail addresses, phone numbers and map addresses into
			// spans, and Html.toHtml writes them out as anchor tags. This converted plain text is
			// only loaded when no HTML body is showing.
			Spannable spannableBodyText = new SpannableString(item.text != null ? item.text : "");
			Linkify.addLinks(spannableBodyText, Linkify.ALL);
			String htmlText = "<body>" + Html.toHtml(spannableBodyText) + "</body>";
			if(!_html_button_pressed)
			{
				_noteHTMLContent.loadData(htmlText, "text/html", "UTF-8");
				_noteHTMLContent.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns a WebView initial scale in percent, found by multiplying screen density by a factor
	 * for the user's font preference; unknown preferences use 1.0.
	 */
	private int getWebViewZoom()
	{
		float density = activity.getResources().getDisplayMetrics().density;

		float userZoomFactor;
		int userFontSettings = SessionData.getInstance().getUserFontPreference();

		switch (userFontSettings)
		{
			case StyleManager.USER_PREF_TEXT_FONT_SIZE_XTRA_SMALLER:
			{
				userZoomFactor = 0.8f;
				break;
			}
			case StyleManager.USER_PREF_TEXT_FONT_SIZE_SMALLER:
			{
				userZoomFactor = 0.9f;
				break;
			}
			case StyleManager.USER_PREF_TEXT_FONT_SIZE_BIGGER:
			{
				userZoomFactor = 1.2f;
				break;
			}
			case StyleManager.USER_PREF_TEXT_FONT_SIZE_XTRA_BIGGER:
			{
				userZoomFactor = 1.5f;
				break;
			}
			default:
			{
				userZoomFactor = 1.0f;
				break;
			}
		}

		// Example: density 2.0 with the default preference gives 2.0 × 1.0 × 100 = 200; on the
		// same screen, the extra-bigger preference gives 300.
		float userSelectedZoom = density * userZoomFactor;
		userSelectedZoom *= 100;
		return (int) userSelectedZoom;
	}

	/**
	 * Disables form and password saving and JavaScript before any body is loaded. On API 11 and
	 * later, on-screen zoom buttons appear only when the device lacks multitouch.
	 */
	private void applyWebviewStyles(WebView webview)
	{
		WebSettings webViewSettings = webview.getSettings();

		webViewSettings.setSavePassword(false);
		webViewSettings.setSaveFormData(false);
		webViewSettings.setJavaScriptEnabled(false);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			boolean supportMultiTouch = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
			webViewSettings.setDisplayZoomControls(!supportMultiTouch);
		}

		webViewSettings.setSupportZoom(true);
		webViewSettings.setBuiltInZoomControls(true);

		webview.setInitialScale(getWebViewZoom());

		webview.scrollTo(0, 0);
		webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
	}

	private boolean isTabletDevice(Resources res)
	{
		// Masks out the size bits of screenLayout; only LARGE and XLARGE count as tablet, and that
		// result sets mTwoPane.
		int size = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean isTablet = size == Configuration.SCREENLAYOUT_SIZE_LARGE;
		boolean isTabletXLarge = size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		return isTablet || isTabletXLarge;
	}

	/**
	 * Inflates the layout and finds every view before anything that may reach paintUI, because
	 * paintUI uses those fields.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_note_detail, container, false);
		if(isTabletDevice(getResources()))
		{
			mTwoPane = true;
		}

		if((mItem.subject != null) && (mItem.subject.length() > 0))
		{
			getActivity().getActionBar().setTitle(mItem.subject);
		}

		_viewinHtmlButtonGroup = (LinearLayout) rootView.findViewById(R.id.viewinHtmlButtonGroup);
		_view_html_button = (Button) rootView.findViewById(R.id.note_html_view_button);

		_show_detail = (TextView) rootView.findViewById(R.id.note_detail);
		_show_date = (TextView) rootView.findViewById(R.id.note_date);
		_show_subject = (TextView) rootView.findViewById(R.id.note_subject);

		_noteHTMLContent = (WebView) rootView.findViewById(R.id.note_html_webview);
		_noteDetailsToLabel = (TextView) rootView.findViewById(R.id.noteDetailsToLabel);
		_postedToLabel = (TextView) rootView.findViewById(R.id.postedToLabel);
		_detailsToLabel = (TextView) rootView.findViewById(R.id.detailsToLabel);
		_linearDetails = (LinearLayout) rootView.findViewById(R.id.linearDetails);
		_noteHTMLContent.setWebViewClient(new CustomWebViewClientForNativeApps(getActivity()));

		// Assigned before the provider is started, since paintUI and the progress dialog read this
		// field.
		activity = getActivity();

		if(mItem != null)
		{

			// The provider must exist first; refreshPageContent does nothing when mDataProvider is
			// null.
			initialiseContentProviders();

			refreshPageContent(false);

			// Shows the progress dialog, listens for the push-received broadcast and asks the
			// server for the note's HTML body; the reply comes back through the broadcast and a
			// second fetch.
			_view_html_button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showFetchingHTMLBodyProgressDialog();
					_html_button_pressed = true;

					IntentFilter filter = new IntentFilter();
					filter.addAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");

					if(receiver != null)
					{
						getActivity().unregisterReceiver(receiver);
					}
					receiver = new BroadcastReceiver()
					{

						@Override
						public void onReceive(Context context, Intent intent)
						{

							// Both the action and the storage path must match, so broadcasts for
							// other storages are ignored.
							if(("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION".equals(intent.getAction())) && "db:DBCgo/D0_11499_DB30".equals(intent.getStringExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA")))
							{
								_receiver_registered = true;
								refreshPageContent(true);
							}

						}
					};

					getActivity().registerReceiver(receiver, filter);
					_receiver_registered = true;

					ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
					// ${ITEMID} maps to this note's id and is passed with the action to
					// executeAction; resolveVariables fills in the CONFIG variables.
					actionReplaceableItems.getStorageForOthers().put("${ITEMID}", mItem.id);

					String sendAction = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB70_19&noteId=${ITEMID}&cgo.log=Get Note HTML Body',1,0,'')";
					sendAction = VariableResolver.getInstance().resolveVariables(sendAction, VariablesPool.getInstance());

					VirtualMachine.getVMExecutionContext().executeAction("", sendAction, actionReplaceableItems);
				}
			});

			// formatSameDayTime shows only the time when the note's date is today, and the date
			// otherwise, each in MEDIUM style.
			final String strDate = DateUtils.formatSameDayTime(mItem.date.getTime(), new Date().getTime(), DateFormat.MEDIUM, DateFormat.MEDIUM).toString();
			((TextView) rootView.findViewById(R.id.note_date)).setText(strDate);
		}

		return rootView;

	}

	/**
	 * Initiates the data provider for the view
	 */
	private void initialiseContentProviders()
	{
		// The ${CONFIG:...} parts of the source URL are resolved from VariablesPool before the
		// provider is created.
		String resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(mDataSourceURL, VariablesPool.getInstance());

		// A null provider leaves this screen without data: no consumer or mapper is registered,
		// and refreshPageContent becomes a no-op.
		mDataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, mDbStorageUri);
		if(mDataProvider != null)
		{
			mDataProvider.setOwner("CalendarActivity");
			// Registering this fragment as consumer is what routes fetched rows into
			// dataAvailableFromProvider.
			mDataProvider.registerConsumer(this);
			// The mapper uses mDataMap, whose comma-separated column:property pairs here map each
			// column to the same name.
			DataMapper datamapper = DataMapperFactory.createMapper(mDbStorageUri, mDataMap);
			mDataProvider.registerMapper(datamapper);
		}
	}

	/**
	 * Each inserted row replaces mItem, so if several rows arrive, the last one wins. paintUI runs
	 * even when no rows came, repainting the current note.
	 */
	@Override
	public void dataAvailableFromProvider(DataProvider provider, DataBunch data)
	{
		if(data.hasDataForInsertion())
		{
			for(ContentValues dataItem : data.getDataForInsertion())
			{
				// _postedDate has its "{dt}" prefix removed and is then parsed as milliseconds,
				// e.g. "{dt}1000" becomes Date(1000). A value that is not a decimal long makes
				// parseLong throw NumberFormatException.
				mItem = new Note(
						dataItem.getAsString("_Id"),
						new Date(Long.parseLong(StringUtils.removeStart(dataItem.getAsString("_postedDate"), "{dt}"))),
						dataItem.getAsString("_subject"),
						dataItem.getAsString("_BodyText"),
						dataItem.getAsString("_BodyHTML"));
			}
		}

		paintUI(mItem);
	}

	/**
	 * Fetches data and refresh UI
	 */
	public void refreshPageContent(boolean includeRdatasource)
	{
		if(mDataProvider != null)
		{
			// Escape quotes so the id cannot break out of the SQL literal
			String escapedId = mItem.id != null ? mItem.id.replace("'", "''") : null;
			// Example: id O'Neil becomes O''Neil, so the query ends with where _Id='O''Neil'.
			String dbSelectQuery = String.format(mDbSelect, escapedId);
			String resolvedextraParameters = null;

			// Extra parameters are variable-resolved only when the provider reports some;
			// otherwise null is passed.
			if(mDataProvider.hasExtraParameters())
			{
				resolvedextraParameters = VariableResolver.getInstance().resolveVariables(mDataProvider.getExtraParameters(), VariablesPool.getInstance());
			}

			// onCreateView passes false, and the push-received receiver passes true after the
			// server request.
			mDataProvider.fetchData(dbSelectQuery, resolvedextraParameters, includeRdatasource);
		}
	}

	@Override
	public void onDestroy()
	{
		// Unregisters through getActivity(), so this relies on the fragment still being attached
		// when onDestroy runs.
		if(_receiver_registered)
		{
			_receiver_registered = false;
			getActivity().unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if(!(activity instanceof Callbacks))
		{
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	/**
	 * Returns false for items other than edit and delete, so those stay for the activity or other
	 * fragments to handle.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		if(item.getItemId() == R.id.menu_edit_new_one)
		{
			mCallbacks.onItemEdit(mItem);
		}
		else if(item.getItemId() == R.id.menu_delete_new_one)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The dialog cannot be dismissed with Back; only YES runs deleteNote.
			builder.setMessage(R.string.dialog_confirm_note_delete).setCancelable(false).setPositiveButton(R.string.YES, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					deleteNote();
				}
			}).setNegativeButton(R.string.NO, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			builder.show();
		}
		else
		{
			result = false;
		}
		return result;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		MenuItem item;

		// Search is hidden first and shown again only in two-pane mode.
		item = menu.findItem(R.id.menu_search);
		item.setVisible(false);
		item.setEnabled(true);

		// New, refresh and search are shown only on large and extra-large screens; every item
		// stays enabled.
		if(mTwoPane)
		{
			item = menu.findItem(R.id.menu_new);
			item.setVisible(true);
			item.setEnabled(true);

			item = menu.findItem(R.id.menu_refresh);
			item.setVisible(true);
			item.setEnabled(true);

			item = menu.findItem(R.id.menu_search);
			item.setVisible(true);
			item.setEnabled(true);
		}
		else
		{
			item = menu.findItem(R.id.menu_new);
			item.setVisible(false);
			item.setEnabled(true);

			item = menu.findItem(R.id.menu_refresh);
			item.setVisible(false);
			item.setEnabled(true);

			item = menu.findItem(R.id.menu_search);
			item.setVisible(false);
			item.setEnabled(true);
		}

		// Cancel and done belong to editing and are always hidden here, while edit and delete are
		// always shown.
		item = menu.findItem(R.id.menu_cancel_new_one);
		item.setVisible(false);
		item.setEnabled(true);

		item = menu.findItem(R.id.menu_done_new_one);
		item.setVisible(false);
		item.setEnabled(true);

		item = menu.findItem(R.id.menu_edit_new_one);
		item.setVisible(true);
		item.setEnabled(true);

		item = menu.findItem(R.id.menu_delete_new_one);
		item.setVisible(true);
		item.setEnabled(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.citrongonotes_main_activity, menu);
	}

	/**
	 * Queues a local delete of the note's row together with a server request, then tells the host
	 * activity.
	 */
	private void deleteNote()
	{
		ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
		actionReplaceableItems.getStorageForOthers().put("${ITEMID}", mItem.id);

		String sendAction = "cgo:delete(False,db:DBCgo/D0_11499_DB30,'[_Id]=_iris_apos;${ITEMID}_iris_apos;');cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB35_17&noteId=${ITEMID}&cgo.log=Delete note',1,1,'Delete note')";
		sendAction = VariableResolver.getInstance().resolveVariables(sendAction, VariablesPool.getInstance());

		VirtualMachine.getVMExecutionContext().executeAction("", sendAction, actionReplaceableItems);

		// Delay the trigger of Broadcast so that it is handled after the
		// delete
		DelayedHandler h = new DelayedHandler();
		// The one-second delay is measured from now, so the broadcast lands after the delete has
		// been queued; onNoteDeleted runs immediately, before that broadcast.
		h.sendEmptyMessageDelayed(0, 1000);
		mCallbacks.onNoteDeleted();
	}

}
