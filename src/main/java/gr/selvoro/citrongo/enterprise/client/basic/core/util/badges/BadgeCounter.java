/*
 * Runs a count(*) query for each badge against one local database, stores the result under the
 * badge id in BadgeManager's preferences and returns it. updateBadgesOnDbAction matches the table
 * that was written, ignoring case, and re-runs only the count that table feeds; any other table
 * name does nothing. All four counts share count, which turns a failed query into 0 without
 * storing anything, so the stored badge keeps its earlier value.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util.badges;

import android.content.ContentValues;

import java.util.ArrayList;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import timber.log.Timber;

/**
 * Counts the unread items of the local tables behind the menu items (inbox, invitations, chat,
 * groups) and saves them as their badges.
 */
public class BadgeCounter {

    /**
     * These ids are the preference keys BadgeManager saves under, so they must match the ids the
     * screens read.
     */
    public static final String INBOX_BADGE = "MenuItem1_11499_";
    public static final String INVITATIONS_BADGE = "MenuItem4_11499_";
    public static final String MESSAGES_BADGE = "MenuItem8_4545_";
    public static final String GROUP_MESSAGES_BADGE = "MenuItem9_4545_";

    private static final String DB = "DBCgo";
    private static final String INBOX_TABLE = "D0_11499_DB1";
    private static final String EVENTS_TABLE = "D0_11499_DB85";
    private static final String MESSAGES_TABLE = "D0_4545_DB41";
    private static final String GROUPS_TABLE = "D0_4545_DB25";

    private static BadgeCounter sInstance;

    /**
     * Created lazily on first use; synchronized so that two threads cannot each create their own
     * instance.
     */
    public static synchronized BadgeCounter getInstance() {
        if (sInstance == null) {
            sInstance = new BadgeCounter();
        }
        return sInstance;
    }

    public int countUnreadInboxEmails() {
        // In SQL, NULL <> '1' is not true, so rows with a null _Read need their own test to be
        // counted as unread.
        return count(INBOX_BADGE, "select count(*) as cnt from " + INBOX_TABLE + " where _Read is null or _Read <> '1'");
    }

    /** Meetings still waiting for the user's answer (response type 2: no response). */
    public int countUnansweredInvitations() {
        return count(INVITATIONS_BADGE, "select count(*) as cnt from " + EVENTS_TABLE + " where _MyResponseType = '2'");
    }

    public int countUnreadMessages() {
        // Only rows whose Unread is exactly '1' count; nulls and other values do not.
        return count(MESSAGES_BADGE, "select count(*) as cnt from " + MESSAGES_TABLE + " where Unread = '1'");
    }

    public int countUnreadGroupMessages() {
        return count(GROUP_MESSAGES_BADGE, "select count(*) as cnt from " + GROUPS_TABLE + " where Unread = '1'");
    }

    /** After a write to a table, recounts the badge that the table feeds. */
    public void updateBadgesOnDbAction(String dbTable) {
        if (StringUtils.equalsIgnoreCase(dbTable, INBOX_TABLE)) {
            countUnreadInboxEmails();
        } else if (StringUtils.equalsIgnoreCase(dbTable, EVENTS_TABLE)) {
            countUnansweredInvitations();
        } else if (StringUtils.equalsIgnoreCase(dbTable, MESSAGES_TABLE)) {
            countUnreadMessages();
        } else if (StringUtils.equalsIgnoreCase(dbTable, GROUPS_TABLE)) {
            countUnreadGroupMessages();
        }
    }

    /**
     * For example, a result row with cnt=3 saves 3 under the badge id; an empty or null result, or
     * a null cnt, saves 0.
     */
    private int count(String badgeId, String sql) {
        int count = 0;
        try {
            ArrayList<ContentValues> rows = VirtualMachine.getVMExecutionContext().databaseExecuteQuery(DB, sql);
            if (rows != null && !rows.isEmpty()) {
                Integer value = rows.get(0).getAsInteger("cnt");
                count = value != null ? value : 0;
            }
        } catch (Exception e) {
            Timber.d(e, "Badge count failed for %s", badgeId);
            // Returning before saveBadge leaves the stored count unchanged when the query throws.
            return 0;
        }
        BadgeManager.get(GlobalApplicationContext.getGlobalApplicationContext()).saveBadge(badgeId, count);
        return count;
    }
}
