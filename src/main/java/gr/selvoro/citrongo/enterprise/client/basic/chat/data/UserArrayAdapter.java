/*
 * Adds chat details to the groups user list. The constructor builds a provider for the messages
 * storage, registers itself as its consumer with a column mapper, registers a push broadcast
 * receiver and starts the first fetch. Each messages bunch rebuilds two maps keyed by the other
 * party's user id. Each bunch from any provider then copies the last message body, its date and
 * the unread flag onto every listed user and refreshes the view. cleanup unregisters the receiver.
 */
package gr.selvoro.citrongo.enterprise.client.basic.chat.data;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProviderFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.groups.data.User;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The chat user list: the users of the groups adapter, each with the last one-to-one message
 * exchanged with them and whether unread incoming messages wait, read from the messages table
 * (D0_4545_DB41) and refreshed on its push broadcasts.
 */
public class UserArrayAdapter extends gr.selvoro.citrongo.enterprise.client.basic.groups.UserArrayAdapter {

    /**
     * Also compared against the broadcast's storage path extra, so it must equal exactly the path
     * the push provider sends.
     */
    private static final String MESSAGES_STORAGE_URI = "db:DBCgo/D0_4545_DB41";
    private static final String MESSAGES_SELECT = "SELECT * from ^!^!^TBLNAME^!^!^";
    private static final String MESSAGES_SOURCE_URL = "^rdsrc^${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_4545_DB41&cgo.fpo=1";
    /**
     * Of these columns, dataAvailableFromProvider reads only OtherPartyUserId, CreationDtm,
     * MessageType, Unread and Body.
     */
    private static final String MESSAGES_MAP = "MessageId:MessageId,CreationDtm:CreationDtm,MessageType:MessageType,Unread:Unread,Body:Body,FullName:FullName,HasAvatar:HasAvatar,AvatarUrl:AvatarUrl,OtherPartyUserId:OtherPartyUserId,OtherPartyFullName:OtherPartyFullName,OtherPartyHasAvatar:OtherPartyHasAvatar,OtherPartyAvatarUrl:OtherPartyAvatarUrl,RowNum:RowNum,PostedFromServer:PostedFromServer";

    private DataProvider mMessagesProvider;
    private BroadcastReceiver mMessagesReceiver;
    /** per other-party user id: last message row, and whether an unread incoming one exists */
    private final HashMap<String, ContentValues> mLastMessage = new HashMap<String, ContentValues>();
    /**
     * Holds only TRUE values: a user counts as having new messages just when a key exists.
     */
    private final HashMap<String, Boolean> mUnread = new HashMap<String, Boolean>();

    public UserArrayAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);

        // Placeholders in the source URL are resolved once, here; if the factory returns null,
        // fetchMessages does nothing and no message data ever arrives.
        mMessagesProvider = DataProviderFactory.createProvider(
                VariableResolver.getInstance().resolveVariables(MESSAGES_SOURCE_URL, VariablesPool.getInstance()),
                MESSAGES_STORAGE_URI);
        if (mMessagesProvider != null) {
            mMessagesProvider.setOwner("chatpage");
            mMessagesProvider.registerConsumer(this);
            mMessagesProvider.registerMapper(DataMapperFactory.createMapper(MESSAGES_STORAGE_URI, MESSAGES_MAP));
        }

        mMessagesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (MESSAGES_STORAGE_URI.equals(intent.getStringExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA"))) {
                    fetchMessages(false);
                }
            }
        };
        getContext().registerReceiver(mMessagesReceiver,
                new IntentFilter("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION"));
        // The first fetch passes true for includeRdatasource, while broadcast-driven fetches pass
        // false; the broadcast is sent only after a mapper has stored the pushed rows.
        fetchMessages(true);
    }

    private void fetchMessages(boolean includeRdatasource) {
        if (mMessagesProvider != null) {
            mMessagesProvider.fetchData(
                    VariableResolver.getInstance().resolveDbQuery(MESSAGES_SELECT, VariablesPool.getInstance()), null,
                    includeRdatasource);
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Clearing the field makes a second cleanup skip unregisterReceiver, which throws for a
        // receiver that is no longer registered.
        if (mMessagesReceiver != null) {
            getContext().unregisterReceiver(mMessagesReceiver);
            mMessagesReceiver = null;
        }
    }

    @Override
    public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
        // Groups bunches go to the superclass, and a messages bunch with no insertion data leaves
        // both maps as they were; in every case the user annotation below runs, so message fields
        // survive a reload of the user list.
        if (provider != mMessagesProvider) {
            super.dataAvailableFromProvider(provider, data);
        } else if (data != null && data.hasDataForInsertion()) {
            mLastMessage.clear();
            mUnread.clear();
            for (ContentValues message : data.getDataForInsertion()) {
                String userId = message.getAsString("OtherPartyUserId");
                ContentValues last = mLastMessage.get(userId);
                // With >=, a later row with an equal time replaces the earlier one; e.g. rows at
                // 100, 200, 200 for one user keep the third.
                if (last == null || time(message) >= time(last)) {
                    mLastMessage.put(userId, message);
                }
                // Only incoming rows set the flag; an outgoing row marked unread never does.
                if ("in".equals(message.getAsString("MessageType")) && isSet(message.getAsString("Unread"))) {
                    mUnread.put(userId, Boolean.TRUE);
                }
            }
        }
        ArrayList<User> users = new ArrayList<User>();
        for (int i = 0; i < getCount(); i++) {
            users.add(getItem(i));
        }
        // Users without any message row get null body and date and false for hasNewMessages.
        for (User user : users) {
            ContentValues last = mLastMessage.get(user.id);
            user.lastMessageBody = last == null ? null : last.getAsString("Body");
            user.lastMessageDate = last == null ? null : last.getAsString("CreationDtm");
            user.hasNewMessages = mUnread.containsKey(user.id);
        }
        notifyDataSetChanged();
    }

    /**
     * Strips a leading "{dt}" and parses the rest, e.g. "{dt}1500" gives 1500; text that does not
     * parse counts as 0, so any parsed non-negative time replaces such a row.
     */
    private static long time(ContentValues message) {
        try {
            return Long.parseLong(StringUtils.removeStart(message.getAsString("CreationDtm"), "{dt}"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * "1" or "true" in any case; null and any other value mean unset.
     */
    private static boolean isSet(String flag) {
        return "1".equals(flag) || "true".equalsIgnoreCase(flag);
    }
}
