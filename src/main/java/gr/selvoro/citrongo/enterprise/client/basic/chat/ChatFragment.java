/*
 * Shows a one-to-one chat with the user whose id comes from the fragment arguments, backed by a
 * data provider that pairs a remote source URL with a local database table. refreshPageContent
 * asks the provider for that user's rows, and the provider hands them back through
 * dataAvailableFromProvider, which rebuilds the adapter from Message objects. A push broadcast for
 * the same storage path triggers a remote refetch and sets a flag, and onStop turns that flag into
 * one mark-as-read request. Sending puts an outgoing row straight into the adapter, then runs a
 * sendData action through the VirtualMachine. Rows whose whole body is a URL or an email address
 * become clickable and are routed through openLink, which obeys the email and URL blocking policy.
 */
package gr.selvoro.citrongo.enterprise.client.basic.chat;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.groups.data.Message;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ExternalEmailApplication;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProviderFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.flexibleimageview.FlexibleImageView;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EmailUrlPolicyHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * A fragment representing a single Chat page screen. This fragment is
 * contained in a {@link ChatActivity}.
 */

public class ChatFragment extends Fragment implements DataConsumer {


	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * Username of the other Person we are chatting with
	 */
    public static final String USERNAME = "username";


    /**
     * Id of the other party, taken from ARG_ITEM_ID; used in the local query, the mark-as-read
     * request and the send request, and left null when the argument is absent.
     */
    private String mUserId;
    private MyAdapter mAdapter;
    private ListView list;
    private EditText messageText;
    /**
     * Avatar URL from the most recent row with a non-zero HasAvatar; it survives refreshes and is
     * reused for rows without an avatar and for locally echoed messages.
     */
    private String mAvatarUrl;
    /**
     * Set only by a push-driven refresh and cleared in onStop once the server has been told the
     * messages were read.
     */
    private boolean _newDataReceived;
    /**
     * Registered against the activity in onCreate and unregistered in onDestroy; both calls must
     * stay paired or the receiver outlives the fragment.
     */
    private BroadcastReceiver receiver;
    
    /**
     * Read only in openLink; when false, a mailto link under blocked external mail does nothing.
     */
    private boolean _launchNativeEmailCompose = true;
    public static final int CONTACT_FOR_REQUIRED_USER_SELECTED = 3;

	/**
	 * DataProvider for the list
	 */
	private DataProvider mDataProvider;

	/**
	 * Context
	 */
	private  Context mcontext;

	/**
	 * Data URL to query server
	 */
	private static final String mDataSourceURL = "^rdsrc^${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_4545_DB41&cgo.fpo=1";

	/**
	 * Datamapping for the table
	 */
	private static final String mDataMap = "MessageId:MessageId,CreationDtm:CreationDtm,MessageType:MessageType,Unread:Unread,Body:Body,FullName:FullName,HasAvatar:HasAvatar,AvatarUrl:AvatarUrl,OtherPartyUserId:OtherPartyUserId,OtherPartyFullName:OtherPartyFullName,OtherPartyHasAvatar:OtherPartyHasAvatar,OtherPartyAvatarUrl:OtherPartyAvatarUrl,RowNum:RowNum,PostedFromServer:PostedFromServer";

	/**
	 * Datamap db storage uri
	 */
	private static final String mDbStorageUri = "db:DBCgo/D0_4545_DB41";

	/**
	 * DB where query
	 */
	private static final String mDbSelect = "SELECT * from ^!^!^TBLNAME^!^!^  WHERE OtherPartyUserId = '%s' order by PostedFromServer Asc, CreationDtm ASC, MessageId Desc";

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ChatFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mcontext = getActivity();

		// getArguments() must be non-null here, which ChatActivity ensures by always setting a
		// Bundle before adding the fragment.
		if (getArguments().containsKey(ARG_ITEM_ID)) {
            mUserId = getArguments().getString(ARG_ITEM_ID);
		}

		_newDataReceived = false; 
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// Both the action and the storage-path extra must match, so pushes for other
				// tables are ignored; pushes for this table refresh whichever chat is open,
				// whatever the sender.
				if ("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION"
						.equals(intent.getAction()) && mDbStorageUri.equals(intent.getStringExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA"))) {
                    
					// true makes the provider download from the remote source instead of only
					// reading the local cache.
					refreshPageContent(true);
					_newDataReceived = true;
				}
			}
		};

		getActivity().registerReceiver(receiver, intentFilter);

		// Set this fragment to have a menu
		setHasOptionsMenu(true); // setup menu
	}

	/**
	 * Builds a sendData action with mUserId as the sender, resolves the ${CONFIG:...} placeholders
	 * from the global pool, and runs it without replaceable items.
	 */
	public void markUserAsReadServer() {
        String markUserAsReadMessagesAction = String.format("cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_4545_DB37_19&SenderUserId=%s&cgo.log=Mark Messages as Read',0,0,'Mark Messages as Read')", mUserId);
		markUserAsReadMessagesAction = VariableResolver.getInstance().resolveVariables(markUserAsReadMessagesAction, VariablesPool.getInstance());
		VirtualMachine.getVMExecutionContext().executeAction("", markUserAsReadMessagesAction, null);
	}

	/**
	 * The adapter has to exist before the providers are created and refreshed, because the data
	 * callback clears and refills mAdapter.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_chatview, container, false);
		list = (ListView) rootView.findViewById(R.id.chatViewList);
		
		// Adapter
		mAdapter = new MyAdapter(getActivity());

		// bind to our new adapter
		list.setAdapter(mAdapter);

		// Keeps the list pinned to the bottom whenever rows are added.
		list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		// Create and initialise the content providers
		initialiseContentProviders();

		// If page attached to data provider, load content
		refreshPageContent(false);

		// Every adapter change selects the last row, so a full reload or a locally sent message
		// both end at the newest entry; with 5 rows the selection is 4.
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				list.setSelection(mAdapter.getCount() -1);
			}
		});

		messageText = (EditText) rootView.findViewById(R.id.chatViewMessageInput);
		
		messageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// IME_NULL covers the hardware Enter key; returning true consumes every editor
				// action, including ones that do not send.
				if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_NULL) {
					sendMessage();
				}
				return true;
			}
		});

		ImageButton send = (ImageButton)rootView.findViewById(R.id.chatViewSend);
		send.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		return rootView;
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		// Runs the mark-as-read request at most once per stop, and only if a push delivered data
		// while the chat was open.
		if (_newDataReceived){
			markUserAsReadServer();
			_newDataReceived = false;
		}

		super.onStop();
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}



	/**
	 * Called by a {@link DataProvider} instance when new data is made available
	 */
	@Override
	public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {

		// The callback can arrive after the fragment has detached, so the progress indicator is
		// only touched while an activity exists.
		if (getActivity() != null) {
			getActivity().setProgressBarIndeterminateVisibility(false);
		}

		// If valid data
		if ((data != null) && (data.hasDataForInsertion())) {

			
			// Auto-notify is off so that clear and each add do not fire the observer once per row;
			// a single notifyDataSetChanged follows, and notify is switched back on so later
			// single adds from sendMessage show at once.
			mAdapter.setNotifyOnChange(false);
			mAdapter.clear();
			
			// Put the rows in the list view
			int position = data.getDataForInsertion().size()-1;
			for (ContentValues dataItem : data.getDataForInsertion()) {

				if (CompilationConfiguration.isDataSetLoggingEnabled()) {
					Set<Map.Entry<String, Object>> itemSet = dataItem.valueSet();
					for (Map.Entry<String, Object> entry : itemSet) {
						Timber.d(entry.getKey() + ": " + dataItem.getAsString(entry.getKey()));
					}
				}

				Message.Type myMessageType;
				
				// Only the exact string "in" counts as incoming; any other value is treated as
				// outgoing.
				if (dataItem.getAsString("MessageType").equals("in")) {
					myMessageType = Message.Type.IN ;
				} else { 
					myMessageType = Message.Type.OUT ;
				}
				
				
				// If we need to set the profile pic
				if (dataItem.getAsInteger("HasAvatar") != 0) {
					mAvatarUrl = dataItem.getAsString("AvatarUrl");
				}
				
				String otheruserPic = null;
				if (dataItem.getAsInteger("OtherPartyHasAvatar") != 0) {				
					otheruserPic = dataItem.getAsString("OtherPartyAvatarUrl");
				}

				// CreationDtm arrives as "{dt}" followed by epoch milliseconds; stripping the
				// prefix leaves a number for Long.parseLong, e.g. "{dt}123456" becomes 123456 ms.
				Message msg = new Message(dataItem.getAsString("MessageId"), dataItem.getAsString("Body"), 
					new Date(Long.parseLong(StringUtils.removeStart(dataItem.getAsString("CreationDtm"), "{dt}"))), 
						myMessageType, mAvatarUrl, dataItem.getAsString("OtherPartyFullName"), otheruserPic);

				// Add item to the adapter
				mAdapter.add(msg);
			}
			mAdapter.notifyDataSetChanged();
			mAdapter.setNotifyOnChange(true);
			// Repeats the scroll to the bottom already done by the observer and transcript mode,
			// this time with animation.
			list.smoothScrollToPosition(position);
		}

	}

	/**
	 * Creates all the content providers for the page and registers this fragment to receive data notifications
	 */
	private void initialiseContentProviders() {

		// Our data provider
		mDataProvider = DataProviderFactory.createProvider(VariableResolver.getInstance().resolveVariables(mDataSourceURL, VariablesPool.getInstance()), mDbStorageUri);

		// If the factory returns null, the provider stays null and every refreshPageContent call
		// does nothing.
		if (mDataProvider != null) {

			// Set the owner of the data provider
			mDataProvider.setOwner("chatpage");

			// Register this fragment as a consumer for the data only
			mDataProvider.registerConsumer(this);

			// The mapper uses mDataMap to copy each server column into the same-named column of
			// the local table at mDbStorageUri.
			DataMapper datamapper = DataMapperFactory.createMapper(mDbStorageUri, mDataMap);
			mDataProvider.registerMapper(datamapper);
		}
	}

	/**
	 * Executes the data provider, if present
	 *
	 * @param includeRdatasource
	 *            Specified whether to download the data from the remote data
	 *            source or skip it (get from local cache)
	 */
	private void refreshPageContent(boolean includeRdatasource) {

		// The query picks this user's rows and sorts them by PostedFromServer, then CreationDtm,
		// then MessageId descending, which is the order the rows are added to the list.
		if (mDataProvider != null) {

			// Resolve the variables in the where clause
			String where = String.format(mDbSelect, escapeSqlLiteral(mUserId));

			// resolveDbQuery fills the remaining placeholders in the formatted statement,
			// including the table-name marker.
			String dbQueryToExecute = VariableResolver.getInstance().resolveDbQuery(where, VariablesPool.getInstance());

			// Now, resolve any extra parameters specified
			String extraParametersToUse = null;
			// Extra parameters are optional; null is passed to fetchData when the provider has
			// none.
			if (mDataProvider.hasExtraParameters()) {
				extraParametersToUse = VariableResolver.getInstance().resolveVariables(mDataProvider.getExtraParameters(), VariablesPool.getInstance());
			}
			
			// Enable also the progress bar
			if (getActivity() != null) {
				getActivity().setProgressBarIndeterminateVisibility(true);
			}

			// Trigger the data download and subsequent display
			mDataProvider.fetchData(dbQueryToExecute, extraParametersToUse, includeRdatasource);
		}
	}

	/**
	 * Doubles single quotes so the id stays inside the quoted SQL literal: O'Brien becomes
	 * O''Brien. Null is returned unchanged.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private void sendMessage() {
		
		String messagebodytext = messageText.getText().toString();
		// Whitespace-only input such as "   " is dropped without clearing the field or sending
		// anything.
		if (messagebodytext == null || messagebodytext.trim().length() <= 0) {
			return;
        }

		String sendUserFullName = getArguments().getString(USERNAME);
		
        // The field is cleared before the request is sent, so the text survives only in the echoed
        // row and the action.
        messageText.setText("");
        
        // Local echo with id "-1" and the current time; it stays in the list until the next
        // refresh clears the adapter and reloads from the provider.
        mAdapter.add(new Message("-1", messagebodytext.toString(), new Date(), Message.Type.OUT, mAvatarUrl, null, null));

        // Body and user name go into the replaceable items handed to executeAction instead of
        // being formatted into the action string, keeping user text out of the String.format call.
        ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
        actionReplaceableItems.getStorageForOthers().put("${BODY}", messagebodytext);
        actionReplaceableItems.getStorageForOthers().put("${CHATUSERNAME}", sendUserFullName);
        String sendPersonalMessage = String.format("cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_4545_DB42_21&RecipientUids=%s&Subject=Without Subject&Body=${BODY}&cgo.log=Personal message to user ${CHATUSERNAME}',1,1,'Personal message to user ${CHATUSERNAME}')", mUserId);
		sendPersonalMessage = VariableResolver.getInstance().resolveVariables(sendPersonalMessage, VariablesPool.getInstance());
		VirtualMachine.getVMExecutionContext().executeAction("", sendPersonalMessage, actionReplaceableItems);


	}

	/**
	 * Called whenever this fragment's options menu item is selected
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Only the refresh item is handled here; any other id returns false.
		boolean result = false;

		switch (item.getItemId()) {

		case R.id.menu_refresh:
			refreshPageContent(true);
			result = true;
			break;
		}

		return result;
	}

	// Creates the menu items
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Inflate our menu from a resource file
		inflater.inflate(R.menu.citrongochat_message_activity, menu);
	}



	/**
	 * ArrayAdapter bound to the row layout with chatViewChatLeft as its text view; getView then
	 * overwrites that text and picks a side per message: outgoing rows use the left views,
	 * incoming rows the right ones.
	 */
	class MyAdapter extends ArrayAdapter<Message> {

		public MyAdapter(Context context) {
			super(context, R.layout.chatview_listentry, R.id.chatViewChatLeft); 
		}


		/**
		 * Rows are recycled, so each branch sets the visibility of both sides; otherwise a reused
		 * row could show the side of its previous message.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = null;

			// A failure after the row exists is logged and the partly bound row is still returned;
			// only a failure before the row exists is rethrown.
			try {
				rowView= super.getView(position, convertView, parent);
				final Message msg = getItem(position);
				TextView chatTextViewLeft = (TextView) rowView.findViewById(R.id.chatViewChatLeft);
				TextView chatDateViewLeft= (TextView) rowView.findViewById(R.id.chatViewDateLeft);
				TextView chatTextViewRight = (TextView) rowView.findViewById(R.id.chatViewChatRight);
				TextView chatDateViewRight= (TextView) rowView.findViewById(R.id.chatViewDateRight);
				FlexibleImageView chatPicRight = (FlexibleImageView) rowView.findViewById(R.id.chatViewContactPicRight);
				FlexibleImageView chatPicLeft = (FlexibleImageView) rowView.findViewById(R.id.chatViewContactPicLeft);

				// Just get Time if today, otherwise Date
				String strDate = DateUtils.formatSameDayTime(msg.date.getTime(), new Date().getTime(), DateFormat.MEDIUM, DateFormat.MEDIUM).toString();

				if (msg.type == Message.Type.OUT) {
					chatTextViewLeft.setVisibility(View.VISIBLE);
					chatDateViewLeft.setVisibility(View.VISIBLE);
					chatTextViewRight.setVisibility(View.GONE);
					chatDateViewRight.setVisibility(View.GONE);
					chatPicRight.setVisibility(View.GONE);
					
					//if we have a link , set the appropriate movement method and spannable
					if ( Patterns.WEB_URL.matcher(msg.body).matches() ){
						chatTextViewLeft.setMovementMethod(LinkMovementMethod.getInstance());
						chatTextViewLeft.setText(msg.body.toString(), TextView.BufferType.SPANNABLE);
						Spannable spannableText = (Spannable) chatTextViewLeft.getText();

						ClickableSpan clickSpan = new ClickableSpan() {
							@Override
							public void onClick(View textView) {
								openLink(msg.body);
							}                
						};
						spannableText.setSpan(clickSpan, 0, chatTextViewLeft.getText().toString().length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					//if we have an email address ,set the appropriate movement method and spannable
					else if ( Patterns.EMAIL_ADDRESS.matcher(msg.body).matches() ) {
						chatTextViewLeft.setMovementMethod(LinkMovementMethod.getInstance());
						chatTextViewLeft.setText(msg.body.toString(), TextView.BufferType.SPANNABLE);
						Spannable spannableText = (Spannable) chatTextViewLeft.getText();
						ClickableSpan clickSpan = new ClickableSpan() {
							@Override
							public void onClick(View textView) {
								// The "mailto:" prefix sends the tap down the email branch of
								// openLink.
								openLink("mailto:"+msg.body);
							}                
						};
                                    
						spannableText.setSpan(clickSpan, 0, chatTextViewLeft.getText().toString().length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					// otherwise set the normal text
					else {
						chatTextViewLeft.setText(msg.body);
					}
                            
					chatDateViewLeft.setText(strDate);
					chatPicLeft.setVisibility(View.VISIBLE);
					if (msg.avatarUrl != null) {
						// The avatar is fetched through the server's image endpoint once the
						// ${CONFIG:...} placeholders are resolved; with no URL the image source is
						// left as it is.
						String imageurl  = "&${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=getimage&cgo.size=14%&cgo.imgurl=" + msg.avatarUrl;
						String loadPath = VariableResolver.getInstance().resolveVariables(imageurl, VariablesPool.getInstance());
						chatPicLeft.setImageSource(loadPath);
					}

				} else {
					chatTextViewLeft.setVisibility(View.GONE);
					chatDateViewLeft.setVisibility(View.GONE);
					chatPicLeft.setVisibility(View.GONE);
					chatTextViewRight.setVisibility(View.VISIBLE);
					chatDateViewRight.setVisibility(View.VISIBLE);

					//if we have a link , set the appropriate movement method and spannable
					if ( Patterns.WEB_URL.matcher(msg.body).matches() ){
						chatTextViewRight.setMovementMethod(LinkMovementMethod.getInstance());
						chatTextViewRight.setText(msg.body.toString(), TextView.BufferType.SPANNABLE);
						Spannable spannableText = (Spannable) chatTextViewRight.getText();

						ClickableSpan clickSpan = new ClickableSpan() {
							@Override
							public void onClick(View textView) {
								openLink(msg.body);
							}                
						};
						spannableText.setSpan(clickSpan, 0, chatTextViewRight.getText().toString().length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
                    
					//if we have an email address ,set the appropriate movement method and spannable
					else if ( Patterns.EMAIL_ADDRESS.matcher(msg.body).matches() ) {
						chatTextViewRight.setMovementMethod(LinkMovementMethod.getInstance());
						chatTextViewRight.setText(msg.body.toString(), TextView.BufferType.SPANNABLE);
						Spannable spannableText = (Spannable) chatTextViewRight.getText();
						ClickableSpan clickSpan = new ClickableSpan() {
							@Override
							public void onClick(View textView) {
								openLink("mailto:"+msg.body);
							}                
						};
                                    
						spannableText.setSpan(clickSpan, 0, chatTextViewRight.getText().toString().length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					// otherwise set the normal text
					else {
						chatTextViewRight.setText(msg.body);
					}
                    
					chatDateViewRight.setText(strDate);
					chatPicRight.setVisibility(View.VISIBLE);
					// Same image lookup as the outgoing branch, using the other party's avatar
					// URL.
					if (msg.otherPartyAvatarUrl != null ) {
						String imageurl  = "&${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=getimage&cgo.size=14%&cgo.imgurl=" + msg.otherPartyAvatarUrl;
						String loadPath = VariableResolver.getInstance().resolveVariables(imageurl, VariablesPool.getInstance());
						chatPicRight.setImageSource(loadPath);
					}

				}
			} catch (Exception e) {
				Timber.e(e, "Failed to bind chat row at position %d", position);
				if (rowView == null) {
					throw new RuntimeException(e);
				}
			}
			return rowView;
		}
		
		
		/**
		 * Rows cannot be selected or clicked as list items; links inside them still respond
		 * through the TextView's movement method.
		 */
		@Override
		public boolean isEnabled(int position)
		{
		     return false;
		}
	}


	/**
	 * mailto links are checked case-insensitively; everything else is handled as a web URL.
	 */
	private void openLink(String urlOrEmail) {
		if (urlOrEmail != null && urlOrEmail.toLowerCase().startsWith("mailto:"))
		{
			boolean block_external_email = EmailUrlPolicyHelper.get(mcontext).getBlockExternalMail();
			String emailAddress = urlOrEmail.replace("%40", "@").substring("mailto:".length());

			if (emailAddress.toLowerCase().startsWith("[mailto:")){
				emailAddress = StringUtils.substringBetween(emailAddress, emailAddress.substring(0, "[mailto:".length()),"]");
			}
			//External email is blocked: open the internal compose page or display a warning
			if (block_external_email ){

				// With external mail blocked, the internal compose page or a warning is used, and
				// only while _launchNativeEmailCompose is true.
				if (_launchNativeEmailCompose){
					openComposeEmailPageOrWarning(emailAddress);
				}
			}

			//Flag is not set. We should open a compose email page.
			else if (!block_external_email){
				openComposeEmailPage(emailAddress);
			}
		}

		else
		{

			boolean block_external_url = EmailUrlPolicyHelper.get(mcontext).getBlockExternalURLS();
			if (block_external_url )
			{
				// With external URLs blocked, the link opens in the app's secure browsing activity
				// with the address bar open, never in an outside browser.
				Intent newintent = new Intent();
				newintent.putExtra("BlockUrl", urlOrEmail);
				newintent.putExtra("openAddressBar", true);
				newintent.putExtra("openSecureBrowserWithSigPolicy", true);
				newintent.setClassName(mcontext, "gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing.SecureBrowsingActivity");
				mcontext.startActivity(newintent);
			}
			else if (!block_external_url)
			{
				if (!urlOrEmail.toLowerCase().startsWith("https://") && !urlOrEmail.toLowerCase().startsWith("http://")){
					urlOrEmail = "http://" + urlOrEmail;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(urlOrEmail));
				startActivity(intent);
			}
		}

	}

	/**
	 * Opens the email compose activity
	 * 
	 * @param emailAddress
	 * 				  The email address to set as the compose Recipient
	 */

	private void openComposeEmailPage(String emailAddress){
		// Exceptions, such as no activity matching the intent, are only logged, so a failed launch
		// leaves the chat unchanged.
		try
		{
			// With local email the internal compose wrapper is started for a result under
			// CONTACT_FOR_REQUIRED_USER_SELECTED; without it the recipient is passed to
			// ExternalEmailApplication.
			if (GlobalApplicationContext.hasLocalEmail())
			{
				Intent launchEmailIntent = new Intent();
				launchEmailIntent.setClassName(mcontext, "gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.email.EmailComposeWrapActivity");
				launchEmailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				launchEmailIntent.putExtra("emailTo", emailAddress);
				getActivity().startActivityForResult(launchEmailIntent, CONTACT_FOR_REQUIRED_USER_SELECTED);
			}
			else
			{
				final Intent i = new Intent(mcontext, ExternalEmailApplication.class);
				i.putExtra("to", emailAddress);
				getActivity().startActivity(i);
			}
		}catch (Exception e){
			Timber.e(e, "could not open email compose page");
		}

	}

	/**
	 * Opens the email compose activity or launches a warning that there is no local email permission set
	 * 
	 * @param emailAddress
	 * 				  The email address to set as the compose Recipient
	 */
	private void openComposeEmailPageOrWarning(String emailAddress){

		try{
			// Same internal compose launch as openComposeEmailPage, but with no local email it
			// shows a warning instead of falling back to an external client.
			if (GlobalApplicationContext.hasLocalEmail())
			{
				Intent launchEmailIntent = new Intent();
				launchEmailIntent.setClassName(mcontext, "gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.email.EmailComposeWrapActivity");
				launchEmailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				launchEmailIntent.putExtra("emailTo", emailAddress);
				getActivity().startActivityForResult(launchEmailIntent, CONTACT_FOR_REQUIRED_USER_SELECTED);
			}
			else
			{
				Toast.makeText(mcontext, getActivity().getString(R.string.NO_EMAIL_PERMISSION), Toast.LENGTH_LONG).show();
			}
		}catch (Exception e)
		{
			Timber.e(e, "could not open email compose page or warning");
		}

	}

}
