/*
 * Shows the message thread of one chat group and sends the user's posts to the server. Messages
 * are read from a local database storage through a DataProvider, and each batch the provider
 * delivers replaces the whole contents of the list adapter. A broadcast receiver refreshes the
 * list when a push arrives for the same storage path and marks the group read locally. The server
 * is told of the user's last visit when the fragment stops, but only if a push arrived while it
 * was running. Group actions (posting, deleting, marking read) are built as action strings,
 * resolved against the variables pool and run on the VirtualMachine execution context.
 */
package gr.selvoro.citrongo.enterprise.client.basic.groups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import gr.selvoro.citrongo.enterprise.client.basic.core.util.badges.BadgeCounter;
import gr.selvoro.citrongo.enterprise.client.basic.groups.data.Group;
import gr.selvoro.citrongo.enterprise.client.basic.groups.data.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import timber.log.Timber;

/**
 * Is registered with its DataProvider as a consumer, so fetched rows come back through
 * dataAvailableFromProvider; the host activity must implement Callbacks, which onAttach enforces.
 */
public class ChatFragment extends Fragment implements DataConsumer {
    /**
     * The ${CONFIG:...} placeholders are filled in by VariableResolver in
     * initialiseContentProviders before the provider is created.
     */
    private final static String mDataSourceURL = "^rdsrc^${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_4545_DB26&cgo.fpo=1";  // rdatasource
    /**
     * Comma-separated list of name:name pairs, here each field mapped to the same name; it is
     * passed with mDbStorageUri to DataMapperFactory.createMapper.
     */
    private final static String mDataMap = "HasAvatar:HasAvatar,AvatarUrl:AvatarUrl,LoggedHasAvatar:LoggedHasAvatar,LoggedAvatarUrl:LoggedAvatarUrl,Po_Id:Po_Id,Po_Room_Id:Po_Room_Id,Po_Parent:Po_Parent,Po_Body:Po_Body,Po_By:Po_By,Po_ByFullName:Po_ByFullName,Po_Deleted:Po_Deleted,Po_UpdateDate:Po_UpdateDate,Po_Ausr_Id:Po_Ausr_Id,PostedFromServer:PostedFromServer,ChatRoomName:ChatRoomName,ChatRoomIsPrivate:ChatRoomIsPrivate,LoggedFullName:LoggedFullName";
    /**
     * Serves three purposes: it is the provider's storage, the mapper's storage, and the value the
     * push receiver compares with the broadcast's storage-path extra to decide whether the push is
     * for this list.
     */
    private final static String mDbStorageUri = "db:DBCgo/D0_4545_DB26";
    /**
     * The %s takes the group id in refreshPageContent, and the ^!^!^TBLNAME^!^!^ token is left for
     * VariableResolver.resolveDbQuery; rows come oldest first by Po_Id, so the newest message ends
     * up last in the list.
     */
    private final static String mDbSelect = "SELECT * from ^!^!^TBLNAME^!^!^ where Po_Room_Id = %s order by Po_Id Asc";

    public static final String ARG_GROUP = "group";
    /**
     * Do-nothing Callbacks used before onAttach and after onDetach, so mCallbacks is never null
     * and a late menu action or deletion has no effect instead of failing.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onGroupDeleted() {
        }

        @Override
        public void onEditGroup(Group group, Boolean editModes){
            
        }
    };

    /**
     * The host activity, captured in onCreate; openLink and the compose helpers use it for the
     * policy lookup, intents and toasts.
     */
    private Context mcontext;

    private Group mGroup;
    /**
     * Avatar of the signed-in user, taken from the latest row whose LoggedHasAvatar is non-zero;
     * it keeps its previous value when a row has no avatar, and it is also used for locally added
     * outgoing messages.
     */
    private String mAvatarUrl;

    private ListView list;
    private EditText messageText;
    private MyAdapter mAdapter;

    private DataProvider mDataProvider;
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * _newDataReceived is set by the push receiver and cleared in onStop after the server read
     * mark is sent; _launchNativeEmailCompose gates the compose screen when external mail is
     * blocked.
     */
    private boolean _newDataReceived, _launchNativeEmailCompose = true;
    private BroadcastReceiver receiver;

    

    /**
     * Request code for both compose-email launches; because they are started on the host activity,
     * the result goes to the activity's onActivityResult and not to this fragment's.
     */
    public final static int CONTACT_FOR_REQUIRED_USER_SELECTED = 3;

    /**
     * Reads the group argument, registers the push receiver and enables the options menu; the
     * receiver is removed in onDestroy, so the two must stay paired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mcontext = getActivity();

        // getArguments() must not be null here; if the group key is absent mGroup stays null, yet
        // the refresh, menu and send paths all read its fields.
        if (getArguments().containsKey(ARG_GROUP)) {
            mGroup = getArguments().getParcelable(ARG_GROUP);
        }

        _newDataReceived = false;

        IntentFilter filter = new IntentFilter();
        filter.addAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action check repeats the filter; the storage-path check keeps pushes for
                // other storages from triggering a reload of this list.
                if ("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION".equals(intent.getAction())
                        && mDbStorageUri.equals(intent.getStringExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA"))) {
                    Timber.d("received group msg broadcast push intent, refreshing group msg list..");
                    // Refreshes from the local storage only (false), then flags the new data so
                    // that onStop reports the visit to the server, and clears the unread count
                    // locally right away.
                    refreshPageContent(false);
                    _newDataReceived = true;
                    markGroupAsReadLocally();
                }
            }
        };
        getActivity().registerReceiver(receiver, filter);

        setHasOptionsMenu(true);
    }

    /**
     * Marking the group as read is done in 2 places
     * 1 - Locally, in the group storage
     * 2 - On the server, recording the user's last visit to the group
     */

    public void markGroupAsReadLocally() {
        // Sets Unread to 0 on the group's row in the groups storage, matching on the group id; the
        // action string is variable-resolved before being run.
        String sendAction = "cgo:update(True,db:DBCgo/D0_4545_DB25,'[Rm_Id]=_iris_apos;"+ mGroup.id +"_iris_apos;',Unread:0)";
        sendAction = VariableResolver.getInstance().resolveVariables(sendAction, VariablesPool.getInstance());
        VirtualMachine.getVMExecutionContext().executeAction("", sendAction, null);
    }

    /**
     * Called only from onStop, after a push arrived; the group id goes into the URL via
     * String.format, and no reply is awaited.
     */
    public void markGroupAsReadServer() {
        // The group name is supplied through the replaceable items under "${GROUPTITLE}", so it is
        // substituted (and URL-escaped) after the action is parsed.
        ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
        actionReplaceableItems.getStorageForOthers().put("${GROUPTITLE}", mGroup.name);
        String sendAction = String.format("cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_4545_DB45_23&ChatRoomId=%s" +
                "&cgo.log=Update of last visit to group ${GROUPTITLE}',0,0,'Update of last visit to group ${GROUPTITLE}')", mGroup.id);
        sendAction = VariableResolver.getInstance().resolveVariables(sendAction, VariablesPool.getInstance());
        VirtualMachine.getVMExecutionContext().executeAction("", sendAction, actionReplaceableItems);
    }

    /**
     * Builds the list and input views; initialiseContentProviders must run before the first
     * refreshPageContent, because the refresh does nothing while mDataProvider is null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_chatview, container, false);

        list = (ListView) rootView.findViewById(R.id.chatViewList);
        mAdapter = new MyAdapter(getActivity());
        list.setAdapter(mAdapter);
        // Together with the observer below, this keeps the newest message in view whenever the
        // list changes, including the local echo added by sendMessage.
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        initialiseContentProviders();
        refreshPageContent(false);

        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // On every notified change, jumps to the last row; with an empty adapter this
                // passes -1.
                list.setSelection(mAdapter.getCount() - 1);
            }
        });

        messageText = (EditText) rootView.findViewById(R.id.chatViewMessageInput);
        messageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the hardware Enter key, so both Enter and the keyboard's send
                // action post the message.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_NULL) {
                    sendMessage();
                }
                // Returns true for every editor action, so the default handling of other actions,
                // such as moving focus, never runs.
                return true;
            }
        });

        ImageButton send = (ImageButton) rootView.findViewById(R.id.chatViewSend);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("send message clicked");
                sendMessage();
            }
        });

        return rootView;
    }

    /**
     * Fails fast with IllegalStateException if the host activity does not implement Callbacks, so
     * edit and delete requests always have a real receiver.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }

    /**
     * Reports the last visit to the server at most once per stop, and only when a push arrived
     * since the previous stop; the flag is cleared so the next stop does not resend.
     */
    @Override
    public void onStop() {
        if (_newDataReceived) {
            markGroupAsReadServer();
            _newDataReceived = false;
        }
        super.onStop();
    }

    /**
     * Unregisters the receiver registered in onCreate; getActivity() must still be non-null at
     * this point.
     */
    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Called by the provider with fetched rows; a null bunch or one without rows leaves the list
     * untouched, and the progress indicator is hidden either way.
     */
    @Override
    public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
        //whatever provider this is, it has given us new data
        if (getActivity() != null)
            getActivity().setProgressBarIndeterminateVisibility(false);

        if (null != data && data.hasDataForInsertion()) {
            // Turns off per-change notification so that clear and every add do not each redraw and
            // rescroll; one notifyDataSetChanged follows the loop, and notification is then
            // re-enabled so the later adds in sendMessage refresh the list.
            mAdapter.setNotifyOnChange(false);
            // Clearing first means each delivery replaces the whole list, which also drops the
            // local "-1" messages once the stored rows arrive.
            mAdapter.clear();
            // Index of the last row; for example, with 5 rows it is 4, and it is used as the
            // scroll target after the loop.
            int position = data.getDataForInsertion().size() -1;
            Timber.d("dataAvailableFromProvider:received " + String.valueOf(data.getDataForInsertion().size()) + " items");

            for (ContentValues dataItem : data.getDataForInsertion()) {
                if (CompilationConfiguration.isDataSetLoggingEnabled()) {
                    for (Map.Entry<String, Object> entry : dataItem.valueSet()) {
                        Timber.d(entry.getKey() + ": " + dataItem.getAsString(entry.getKey()));
                    }
                }
                Message.Type type;
                // A row counts as outgoing when its author name equals the signed-in user's full
                // name; messages matching on name alone are shown as the user's own.
                if (dataItem.getAsString("LoggedFullName").equals(dataItem.getAsString("Po_ByFullName"))) {
                    type = Message.Type.OUT;
                } else {
                    type = Message.Type.IN;
                }
                // LoggedHasAvatar and HasAvatar must be present as integers here; a non-zero value
                // selects the matching URL, otherwise the own avatar keeps its old value and the
                // author's avatar stays null.
                if (dataItem.getAsInteger("LoggedHasAvatar")!=0){
                    mAvatarUrl = dataItem.getAsString("LoggedAvatarUrl");
                }
                String AvatarUrl = null;
                if (dataItem.getAsInteger("HasAvatar") != 0){
                    AvatarUrl = dataItem.getAsString("AvatarUrl");
                }
                // Po_UpdateDate is read as epoch milliseconds after an optional "{dt}" prefix is
                // stripped; for example, "{dt}1000" becomes new Date(1000), and text that is not a
                // number throws NumberFormatException.
                Message msg = new Message(
                        dataItem.getAsString("Po_Id"),
                        dataItem.getAsString("Po_Body"),
                        new Date(Long.parseLong(StringUtils.removeStart(dataItem.getAsString("Po_UpdateDate"), "{dt}"))),
                        type,
                        mAvatarUrl,
                        dataItem.getAsString("Po_ByFullName"),
                        AvatarUrl
                );

                mAdapter.add(msg);
            }
            mAdapter.notifyDataSetChanged();
            mAdapter.setNotifyOnChange(true);

            list.smoothScrollToPosition(position);

        }

    }

    /**
     * Creates the provider from the resolved remote URL and the local storage; if the factory
     * returns null, no consumer or mapper is registered and every later refresh is a no-op.
     */
    private void initialiseContentProviders() {
        String resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(mDataSourceURL, VariablesPool.getInstance());
        mDataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, mDbStorageUri);
        if (null != mDataProvider) {
            // Sets "chatpage" as the provider's owner, then registers this fragment as consumer
            // and a mapper built from mDataMap for the same storage.
            mDataProvider.setOwner("chatpage");
            mDataProvider.registerConsumer(this);
            DataMapper datamapper = DataMapperFactory.createMapper(mDbStorageUri, mDataMap);
            mDataProvider.registerMapper(datamapper);
        }
    }

    /**
     * includeRdatasource is passed straight to fetchData: false on view creation and push refresh,
     * true only for the refresh menu item.
     */
    private void refreshPageContent(boolean includeRdatasource) {
        if (mDataProvider != null) {
            // The group id is formatted into the WHERE clause before the table token is resolved.
            String dbSelect = String.format(mDbSelect, mGroup.id);
            String dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(dbSelect, VariablesPool.getInstance());
            String resolvedextraParameters = null;
            // Extra parameters are resolved only when the provider reports it has them; otherwise
            // fetchData receives null.
            if (mDataProvider.hasExtraParameters()) {
                resolvedextraParameters = VariableResolver.getInstance().resolveVariables(mDataProvider.getExtraParameters(), VariablesPool.getInstance());
            }
            if (getActivity() != null) {
                getActivity().setProgressBarIndeterminateVisibility(true);
            }
            mDataProvider.fetchData(dbSelectQuery, resolvedextraParameters, includeRdatasource);
        }
    }

    /**
     * Blank or all-whitespace input is ignored; otherwise the input box is cleared, a local echo
     * is shown at once, and the post is sent to the server.
     */
    private void sendMessage() {
        String message = messageText.getText().toString();
        if (message != null && message.trim().length() > 0) { //don't send empty message or blanks
            Timber.d("sending message");
            // Clearing before the send means the text is gone from the input box even if the
            // action later fails.
            messageText.setText("");

            // add to our local list so show feedback to user
            mAdapter.add(new Message(
                    "-1",
                    message,
                    new Date(),
                    Message.Type.OUT,
                    mAvatarUrl,
                    null,
                    null
            ));

            // now send the message to the server with the action
            ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();

            // The raw body and group name go in as replaceable items, just as in
            // markGroupAsReadServer, rather than being spliced into the action text before it is
            // parsed.
            actionReplaceableItems.getStorageForOthers().put("${BODY}", message);
            actionReplaceableItems.getStorageForOthers().put("${GROUPTITLE}", mGroup.name);

            // Only the group id is formatted in here; ${BODY} and ${GROUPTITLE} remain as
            // placeholders for the replaceable items above.
            String sendAction = String.format("cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_4545_DB27_24&ofRoom=%s&under=0&body=${BODY}" +
                    "&cgo.log=Group post to ${GROUPTITLE}',1,1,'Group post to ${GROUPTITLE}')", mGroup.id);

            sendAction = VariableResolver.getInstance().resolveVariables(sendAction, VariablesPool.getInstance());
            VirtualMachine.getVMExecutionContext().executeAction("", sendAction, actionReplaceableItems);

            // Recounts unread messages for the badge after each post.
            BadgeCounter.getInstance().countUnreadMessages();

        }
    }

    /**
     * Returns false for menu ids it does not handle, so they can be handled elsewhere.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Timber.d("menu item selected: " + item.toString() + " " + String.valueOf(item.getItemId()));

        if (item.getItemId() == R.id.menu_refresh) {
            refreshPageContent(true);
        }else if (item.getItemId() == R.id.menu_delete_group){
            Timber.d("showing delete dialog");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The confirm dialog cannot be dismissed by back or an outside tap; only YES deletes,
            // and NO closes the dialog.
            builder.setMessage(R.string.dialog_confirm_delete).setCancelable(false)
                    .setPositiveButton(R.string.YES,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick( DialogInterface dialog,int id) {
                                    deleteGroup();
                                }
                            })
                    .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();

        } else if (item.getItemId() == R.id.menu_edit_group){
            // Hands the group to the host activity with edit mode on; after onDetach this reaches
            // the do-nothing callbacks.
            mCallbacks.onEditGroup(mGroup, true);
        } else if (item.getItemId() == R.id.menu_info){
            alertInfo();
        }else {
            return false;
        }
        return true;
    }

    /**
     * Builds the creator text; for example, createdByDate "2 days ago" gives "…created by X, 2
     * days ago", while any value without "ago" gets ", at " before it.
     */
    private void alertInfo(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());        // set title
        alertDialogBuilder.setTitle("Group Info");        // set dialog message
        String middleString = ", ";
        if (!mGroup.createdByDate.contains("ago")){
            middleString = ", at ";
        }
        alertDialogBuilder
                .setMessage("This group was created by " + mGroup.createdBy + middleString +mGroup.createdByDate)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.OK),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {// if this button is clicked, just close
                        // the dialog box and do nothing
                    }
                });// create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Delete and edit are made visible only for groups the user owns; otherwise they keep whatever
     * visibility the menu resource gives them.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.citrongogroup_message_activity, menu);
        if ((mGroup.isMine)) {
            menu.findItem(R.id.menu_delete_group).setVisible(true);
            menu.findItem(R.id.menu_edit_group).setVisible(true);
        }
    }

    /**
     * Sends the delete action and tells the host at once, without waiting for the server's reply.
     */
    private void deleteGroup() {
        Timber.d("deleting group and closing: " + mGroup.id);
        ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
        actionReplaceableItems.getStorageForOthers().put("${GROUPTITLE}", mGroup.name);
        String sendAction = String.format("cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_4545_DB29_27&byId=%s" +
                "&cgo.log=Delete Group ${GROUPTITLE}',1,1,'Delete Group ${GROUPTITLE}')", mGroup.id);
        sendAction = VariableResolver.getInstance().resolveVariables(sendAction, VariablesPool.getInstance());
        VirtualMachine.getVMExecutionContext().executeAction("", sendAction, actionReplaceableItems);

        // The host receives onGroupDeleted even if the request later fails.
        mCallbacks.onGroupDeleted();
    }

    /**
     * Implemented by the host activity to react to deletion and to open the edit screen for this
     * group.
     */
    public interface Callbacks {
        public void onGroupDeleted();
        public void onEditGroup(Group group, Boolean editMode);
    }

    /**
     * Renders each Message as one row; outgoing messages use the left-hand views and incoming ones
     * the right-hand views with the author's name.
     */
    class MyAdapter extends ArrayAdapter<Message> {
        public MyAdapter(Context context) {
            // The text view id passed to the super constructor is only used by ArrayAdapter's own
            // getView, which getView below replaces.
            super(context, R.layout.groupchatview_listentry, R.id.chatViewChatLeft);
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call instead of reusing convertView, so each row is
            // always set up from a clean layout.
            View view = getActivity().getLayoutInflater().inflate(R.layout.groupchatview_listentry, null);
            final Message msg = getItem(position);


            TextView chatTextViewLeft = (TextView) view.findViewById(R.id.chatViewChatLeft);
            TextView chatDateViewLeft = (TextView) view.findViewById(R.id.chatViewDateLeft);
            TextView chatTextViewRight = (TextView) view.findViewById(R.id.chatViewChatRight);
            TextView chatDateViewRight = (TextView) view.findViewById(R.id.chatViewDateRight);
            TextView chatUserViewRight = (TextView) view.findViewById(R.id.chatViewUserNameRight);
            FlexibleImageView chatPicRight = (FlexibleImageView) view.findViewById(R.id.chatViewContactPicRight);
            FlexibleImageView chatPicLeft = (FlexibleImageView) view.findViewById(R.id.chatViewContactPicLeft);

            // Shows only the time for messages from today and only the date for older ones, both
            // in MEDIUM style.
            String strDate = DateUtils.formatSameDayTime(msg.date.getTime(), new Date().getTime(), SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM).toString();

            //make web URLs, then e-mail addresses, clickable and open them with openLink.
            if (msg.type == Message.Type.OUT) {
                // Each branch sets the visibility of every row view, so a row never shows views
                // from the other side.
                chatTextViewLeft.setVisibility(View.VISIBLE);
                chatDateViewLeft.setVisibility(View.VISIBLE);

                chatTextViewRight.setVisibility(View.GONE);
                chatDateViewRight.setVisibility(View.GONE);
                chatPicRight.setVisibility(View.GONE);

                chatDateViewLeft.setText(strDate);
                chatPicLeft.setVisibility(View.VISIBLE);
                chatUserViewRight.setVisibility(View.GONE);

                // matches() requires the whole body to be a web URL; a URL inside other text stays
                // plain. The span covers the entire text and passes the body to openLink.
                if (Patterns.WEB_URL.matcher(msg.body).matches()) {
                    chatTextViewLeft.setMovementMethod(LinkMovementMethod.getInstance());
                    chatTextViewLeft.setText(msg.body.toString(), TextView.BufferType.SPANNABLE);
                    Spannable spannableText = (Spannable) chatTextViewLeft.getText();
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            openLink(msg.body);
                        }
                    };
                    spannableText.setSpan(clickableSpan, 0, chatTextViewLeft.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (Patterns.EMAIL_ADDRESS.matcher(msg.body).matches()) {
                    // Same as the URL case, but for a body that is exactly one email address; a
                    // "mailto:" prefix is added so that openLink takes its email path.
                    chatTextViewLeft.setMovementMethod(LinkMovementMethod.getInstance());
                    chatTextViewLeft.setText(msg.body.toString(), TextView.BufferType.SPANNABLE);
                    Spannable spannableText = (Spannable) chatTextViewLeft.getText();
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {

                                openLink("mailto:" + msg.body);
                        }
                    };
                    spannableText.setSpan(clickableSpan, 0, chatTextViewLeft.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    chatTextViewLeft.setText(msg.body);
                }

                // The avatar path is appended to an image endpoint template, resolved, and loaded
                // by FlexibleImageView; with no avatar URL the default user drawable is shown.
                if (msg.avatarUrl != null) {
                    String imageurl = "&${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=getimage&cgo.size=14%&cgo.imgurl=" + msg.avatarUrl;
                    String loadPath = VariableResolver.getInstance().resolveVariables(imageurl, VariablesPool.getInstance());
                    chatPicLeft.setImageSource(loadPath);
                } else
                    chatPicLeft.setImageResource(R.drawable.userlist_user);
            } else {
                // Incoming side: the author's name is shown on top, and the same link and avatar
                // rules apply to the right-hand views.
                chatTextViewLeft.setVisibility(View.GONE);
                chatDateViewLeft.setVisibility(View.GONE);
                chatPicLeft.setVisibility(View.GONE);

                chatTextViewRight.setVisibility(View.VISIBLE);
                chatDateViewRight.setVisibility(View.VISIBLE);
                chatDateViewRight.setText(strDate);
                chatPicRight.setVisibility(View.VISIBLE);

                chatUserViewRight.setText(msg.otherPartyFullName);
                chatUserViewRight.setVisibility(View.VISIBLE);

                if (Patterns.WEB_URL.matcher(msg.body).matches()) {
                    chatTextViewRight.setMovementMethod(LinkMovementMethod.getInstance());
                    chatTextViewRight.setText(msg.body.toString(), TextView.BufferType.SPANNABLE);
                    Spannable spannableText = (Spannable) chatTextViewRight.getText();
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            openLink(msg.body);
                        }
                    };
                    spannableText.setSpan(clickableSpan, 0, chatTextViewRight.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (Patterns.EMAIL_ADDRESS.matcher(msg.body).matches()) {
                    chatTextViewRight.setMovementMethod(LinkMovementMethod.getInstance());
                    chatTextViewRight.setText(msg.body.toString(), TextView.BufferType.SPANNABLE);
                    Spannable spannableText = (Spannable) chatTextViewRight.getText();
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            openLink("mailto:" + msg.body);
                        }
                    };
                    spannableText.setSpan(clickableSpan, 0, chatTextViewRight.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    chatTextViewRight.setText(msg.body);
                }
                // Uses the author's avatar here, not the signed-in user's mAvatarUrl used for
                // outgoing rows.
                if (msg.otherPartyAvatarUrl != null) {
                    String imageurl = "&${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=getimage&cgo.size=14%&cgo.imgurl=" + msg.otherPartyAvatarUrl;
                    String loadPath = VariableResolver.getInstance().resolveVariables(imageurl, VariablesPool.getInstance());
                    chatPicRight.setImageSource(loadPath);
                } else
                    chatPicRight.setImageResource(R.drawable.userlist_user);
            }

            return view;

        }

        /**
         * Rows cannot be selected or clicked as list items; links still work through the text
         * view's LinkMovementMethod.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;

        }
    }

    /**
     * Routes a tapped link according to policy: a "mailto:" link opens a compose screen, and any
     * other link opens the secure browser or the system viewer.
     */
    private void openLink(String link) {
        if (link != null && link.toLowerCase().startsWith("mailto:")) {
            //check the policy on external email
            boolean block_external_email = EmailUrlPolicyHelper.get(mcontext).getBlockExternalMail();
            //convert escaped @ signs to real @ signs (if any)
            String emailAddress = link.replace("%40", "@");
            emailAddress = emailAddress.substring("mailto:".length());
            if (emailAddress.toLowerCase().startsWith("[mailto:")) {
                emailAddress = StringUtils.substringBetween(emailAddress, emailAddress.substring(0, "[mailto:".length()), "]");
            }

            // When external mail is blocked, only the local compose screen may open, or a warning
            // is shown; otherwise the local or external mail app is used.
            if (block_external_email) {
                if (_launchNativeEmailCompose)
                    openComposeEmailPageOrWarning(emailAddress);
            } else if (!block_external_email) {
                openComposeEmailPage(emailAddress);
            }
        } else {
            boolean block_external_url = EmailUrlPolicyHelper.get(mcontext).getBlockExternalURLS();
            if (block_external_url) {
                //If user taps Url, launch security browser)
                Intent intent = new Intent();
                // The secure browser is started by class name and receives the link, along with
                // flags for the address bar and the signature policy, as extras.
                intent.putExtra("BlockUrl", link);
                intent.putExtra("openAddressBar", true);
                intent.putExtra("openSecureBrowserWithSigPolicy", true);

                intent.setClassName(mcontext,
                        "gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing.SecureBrowsingActivity"
                );
                mcontext.startActivity(intent);

            } else if (!block_external_url) {
                if (!link.toLowerCase().startsWith("https://") && !link.toLowerCase().startsWith("http://")) {
                    link = "http://" + link;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                startActivity(intent);

            }
        }


    }

    /**
     * launch the local mail compose activity, or the external email application if no local email is enabled
     */
    private void openComposeEmailPage(String emailAddress) {
        try {
            // Prefers the in-app compose screen when local email is available, and otherwise falls
            // back to the external email activity with the address in "to".
            if (GlobalApplicationContext.hasLocalEmail()) {
                Intent intent = new Intent();
                intent.setClassName(mcontext,
                        "gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.email.EmailComposeWrapActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("emailTo", emailAddress);

                // Started on the host activity, so the result arrives there with
                // CONTACT_FOR_REQUIRED_USER_SELECTED as its request code.
                getActivity().startActivityForResult(intent, CONTACT_FOR_REQUIRED_USER_SELECTED);
            } else {
                Intent i = new Intent(mcontext, ExternalEmailApplication.class);
                i.putExtra("to", emailAddress);
                getActivity().startActivity(i);
            }
        } catch (Exception e) {
            // Any failure to start either screen is only logged; the user gets no message.
            Timber.e(e, "could not open email compose page");
        }

    }

    /**
     * Only launch the local mail compose activity if email is enabled, warn otherwise
     */
    private void openComposeEmailPageOrWarning(String emailAddress) {
        // Like openComposeEmailPage, but with no external fallback: without local email the user
        // only sees a NO_EMAIL_PERMISSION toast.
        try {
            if (GlobalApplicationContext.hasLocalEmail()) {

                Intent intent = new Intent();
                intent.setClassName(mcontext,
                        "gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.email.EmailComposeWrapActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("emailTo", emailAddress);
                getActivity().startActivityForResult(intent, CONTACT_FOR_REQUIRED_USER_SELECTED);

            } else
                Toast.makeText(mcontext, getActivity().getString(R.string.NO_EMAIL_PERMISSION), Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            // Failures, including starting the activity or showing the toast, are logged and not
            // rethrown.
            Timber.e(e, "could not open email compose page or warning");
        }


    }

}
