/*
 * Persists the outgoing request queue as rows of the OutgoingQueue table in the GOCustomDBPrivate
 * database, and maps those rows back to OutgoingRequestItemInfo objects. Every write builds a
 * literal SQL string, quoting each value with DatabaseUtils.sqlEscapeString, passes it to the
 * journal and then runs it through the VM execution context. The pending_items_badge counter
 * tracks visible rows: adding a visible item raises it, deleting a visible item lowers it, and
 * deleteAll sets it to 0.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.badges.BadgeManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import timber.log.Timber;

public class OutgoingRequestsQueueDBInteraction
{
	/**
	 * Database name given to the journal and the VM execution context for every statement here;
	 * the dispatcher also spells this name as a literal in its live-update key, so the two must
	 * change together.
	 */
	public static final String DB_NAME = "GOCustomDBPrivate";
	
	/**
	 * Inserts the item, or uses SQLite's replace semantics to overwrite a row that conflicts on a
	 * unique key, and stamps dateadded with the current time. Booleans and numbers are stored as
	 * their String.valueOf text (a retry flag of true becomes 'true'), and itemtype is always '0'.
	 */
	public static void addItem(OutgoingRequestItemInfo itemInfo)
	{
		Timber.d("--- ADD TO DB item [%s]...", itemInfo.getUUID());
		//insert item into SQLite DB
		Calendar timeStamper = GregorianCalendar.getInstance();
		// Epoch milliseconds as text; the dispatcher's loadPendingItems compares dateadded against
		// now minus a minimum age, so this must stay a millisecond count.
		String timestamp = String.valueOf(timeStamper.getTimeInMillis());

		StringBuilder sqlInsert = new StringBuilder("replace into OutgoingQueue (uuid,targeturl,targetdata,dateadded,displaylabel,itemtype,itemstatus,retryflag,visibleflag,numofretries,queuedreason,postactionjs) values(");
		sqlInsert.append(DatabaseUtils.sqlEscapeString(itemInfo.getUUID()));
		sqlInsert.append(",");
		sqlInsert.append(DatabaseUtils.sqlEscapeString(itemInfo.getTargetURL()));
		sqlInsert.append(",");
		sqlInsert.append(DatabaseUtils.sqlEscapeString(itemInfo.getData()));
		sqlInsert.append(",");
		sqlInsert.append(DatabaseUtils.sqlEscapeString(timestamp));
		sqlInsert.append(",");
		sqlInsert.append(DatabaseUtils.sqlEscapeString(itemInfo.getDisplayLabel()));
		sqlInsert.append(",");
		sqlInsert.append(DatabaseUtils.sqlEscapeString("0"));
		sqlInsert.append(",");
		sqlInsert.append(DatabaseUtils.sqlEscapeString(String.valueOf(itemInfo.getStatusValue())));
		sqlInsert.append(",");
		sqlInsert.append(DatabaseUtils.sqlEscapeString(String.valueOf(itemInfo.shouldRetry())));
		sqlInsert.append(",");
		sqlInsert.append(DatabaseUtils.sqlEscapeString(String.valueOf(itemInfo.getVisible())));
		sqlInsert.append(",");
		sqlInsert.append(DatabaseUtils.sqlEscapeString(String.valueOf(itemInfo.getTotalNumberOfRetries())));
		sqlInsert.append(",");
		sqlInsert.append(DatabaseUtils.sqlEscapeString(itemInfo.getErrorMessage()));
		sqlInsert.append(",");
		// A null runnable is stored as an empty string, so rows read back carry "" rather than
		// null here; the dispatcher's helper skips values shorter than two characters.
		if (itemInfo.getPostActionJSRunnable() != null)
			sqlInsert.append(DatabaseUtils.sqlEscapeString(itemInfo.getPostActionJSRunnable()));
		else
			sqlInsert.append(DatabaseUtils.sqlEscapeString(""));
		sqlInsert.append(")");
		
		// Each write in this class passes its statement to the journal before executing it.
		OutgoingRequestsQueueDBJournal.addItem(DB_NAME, sqlInsert.toString());
		VirtualMachine.getVMExecutionContext().databaseExecuteSQL(DB_NAME, sqlInsert.toString());
		
		// Only visible items count toward the badge, which matches the decrements in both
		// deleteItem overloads.
		if (itemInfo.getVisible())
			BadgeManager.get(GlobalApplicationContext.getGlobalApplicationContext()).increaseBadge("pending_items_badge");
	}
	
	/**
	 * Rewrites every column except uuid and dateadded for the row with this UUID. An item
	 * therefore keeps its original age for the dispatcher's cutoff, however often it is retried. A
	 * UUID with no row changes nothing.
	 */
	public static void updateItem(OutgoingRequestItemInfo itemInfo)
	{
		//update item in DB
		Timber.d("--- UPDATE IN DB item [%s]...", itemInfo.getUUID());
		
		String sqlUpdate = String.format(
				"update OutgoingQueue set targeturl=%s,targetdata=%s,displaylabel=%s,itemtype=%s,itemstatus=%s," +
				"retryflag=%s,visibleflag=%s,numofretries=%s," +
				"queuedreason=%s,postactionjs=%s" +
				" where uuid=%s",
				DatabaseUtils.sqlEscapeString(itemInfo.getTargetURL()),
				DatabaseUtils.sqlEscapeString(itemInfo.getData()),
				DatabaseUtils.sqlEscapeString(itemInfo.getDisplayLabel()),
				DatabaseUtils.sqlEscapeString("0"),
				DatabaseUtils.sqlEscapeString(String.valueOf(itemInfo.getStatusValue())),
				DatabaseUtils.sqlEscapeString(String.valueOf(itemInfo.shouldRetry())),
				DatabaseUtils.sqlEscapeString(String.valueOf(itemInfo.getVisible())),
				DatabaseUtils.sqlEscapeString(String.valueOf(itemInfo.getTotalNumberOfRetries())),
				DatabaseUtils.sqlEscapeString(String.valueOf(itemInfo.getErrorMessage())),
				(itemInfo.getPostActionJSRunnable() != null ? DatabaseUtils.sqlEscapeString(itemInfo.getPostActionJSRunnable()) : DatabaseUtils.sqlEscapeString("")),
				DatabaseUtils.sqlEscapeString(itemInfo.getUUID())
				
			);
		
		OutgoingRequestsQueueDBJournal.addItem(DB_NAME, sqlUpdate);
		VirtualMachine.getVMExecutionContext().databaseExecuteSQL(DB_NAME, sqlUpdate);
	}
	
	/**
	 * Deletes by the given object's UUID and uses that object's visible flag, not the stored one,
	 * to decide whether to lower the badge.
	 */
	public static void deleteItem(OutgoingRequestItemInfo itemInfo)
	{
		//delete item from database
		Timber.d("--- REMOVE FROM DB item [%s]...", itemInfo.getUUID());
		
		String sqlDelete = String.format("delete from OutgoingQueue where uuid=%s", DatabaseUtils.sqlEscapeString(String.valueOf(itemInfo.getUUID())));

		OutgoingRequestsQueueDBJournal.addItem(DB_NAME, sqlDelete);
		VirtualMachine.getVMExecutionContext().databaseExecuteSQL(DB_NAME, sqlDelete);
		
		if (itemInfo.getVisible())
			BadgeManager.get(GlobalApplicationContext.getGlobalApplicationContext()).decreaseBadge("pending_items_badge");
	}
	
	/**
	 * Runs the given SELECT and builds one item per row. It returns null instead of an empty list
	 * when nothing matches, so callers must null-check. itemtype and dateadded are not copied
	 * back.
	 */
	public static ArrayList<OutgoingRequestItemInfo> retrieveItems(String sqlSelect)
	{
		ArrayList<OutgoingRequestItemInfo> pendingItemsInfo = null;
		ArrayList<ContentValues> pendingItems = VirtualMachine.getVMExecutionContext().databaseExecuteQuery(DB_NAME, sqlSelect);
		if ((pendingItems == null) || (pendingItems.size() == 0))
			return null;
		
		pendingItemsInfo = new ArrayList<OutgoingRequestItemInfo>();
		for (ContentValues item : pendingItems)
		{
			OutgoingRequestItemInfo itemInfo = new OutgoingRequestItemInfo();
			itemInfo.setUUID(item.getAsString("uuid"));
			itemInfo.setTargetURL(item.getAsString("targeturl"));
			itemInfo.setStatusValue(item.getAsInteger("itemstatus"));
			itemInfo.setData(item.getAsString("targetdata"));
			itemInfo.setDisplayLabel(item.getAsString("displaylabel"));
			itemInfo.setRetryFlag(item.getAsBoolean("retryflag"));
			itemInfo.setPostActionJSRunnable(item.getAsString("postactionjs"));
			itemInfo.setErrorMessage(item.getAsString("queuedreason"));
			
			// If reading or setting numofretries throws, for example on a missing or unparsable
			// value, the item falls back to 1 retry and the row is still returned.
			try 
			{
				itemInfo.setTotalNumberOfRetries(item.getAsInteger("numofretries"));
			} 
			catch (Exception e)
			{
				itemInfo.setTotalNumberOfRetries(1);
			}
			
			itemInfo.setVisible(item.getAsBoolean("visibleflag"));
			
			pendingItemsInfo.add(itemInfo);
		}
		
		return pendingItemsInfo;
	}
	
	/**
	 * Only the UUID is known here, so the row is read first to learn whether it was visible. If no
	 * row matches, the delete still runs and the badge is left unchanged.
	 */
	public static void deleteItem(String itemUUID)
	{
		String sqlSelect = String.format("select * from OutgoingQueue where uuid=%s", DatabaseUtils.sqlEscapeString(String.valueOf(itemUUID)));
		ArrayList<OutgoingRequestItemInfo> items = OutgoingRequestsQueueDBInteraction.retrieveItems(sqlSelect);
		
		boolean itemWasVisible = false;
		
		if ((items != null) && (items.size() > 0))
		{
			itemWasVisible = items.get(0).getVisible(); 
		}
		
		String sqlDelete = String.format("delete from OutgoingQueue where uuid=%s", DatabaseUtils.sqlEscapeString(String.valueOf(itemUUID)));
		
		OutgoingRequestsQueueDBJournal.addItem(DB_NAME, sqlDelete);
		VirtualMachine.getVMExecutionContext().databaseExecuteSQL(DB_NAME, sqlDelete);
		
		if (itemWasVisible)
			BadgeManager.get(GlobalApplicationContext.getGlobalApplicationContext()).decreaseBadge("pending_items_badge");
	}
	
	/**
	 * Clears every row and sets the badge straight to 0 instead of decrementing once per item.
	 */
	public static void deleteAll()
	{
		String sqlDelete = "delete from OutgoingQueue";
		
		OutgoingRequestsQueueDBJournal.addItem(DB_NAME, sqlDelete);
		VirtualMachine.getVMExecutionContext().databaseExecuteSQL(DB_NAME, sqlDelete);
		BadgeManager.get(GlobalApplicationContext.getGlobalApplicationContext()).saveBadge("pending_items_badge", 0);
	}
	
	/**
	 * Unlike retrieveItems called directly, this path also hands its SELECT to the journal.
	 */
	public static ArrayList<OutgoingRequestItemInfo> retrieveAll()
	{
		String sqlSelectAll = "select * from OutgoingQueue";
		
		OutgoingRequestsQueueDBJournal.addItem(DB_NAME, sqlSelectAll);
		return retrieveItems(sqlSelectAll);
	}
	
	/**
	 * Changes only itemstatus and leaves the retry count and other columns untouched. Locale.ROOT
	 * keeps %d as ASCII digits whatever the device locale.
	 */
	public static void quickChangeStatus(String itemUUID, int status)
	{
		String sqlUpdate = String.format(Locale.ROOT, "update OutgoingQueue set itemstatus=%d where uuid=%s",
				status,
				DatabaseUtils.sqlEscapeString(itemUUID)
			);
		
		OutgoingRequestsQueueDBJournal.addItem(DB_NAME, sqlUpdate);
		VirtualMachine.getVMExecutionContext().databaseExecuteSQL(DB_NAME, sqlUpdate);
	}
	
	public static void quickChangeStatusAll(int status)
	{
		String sqlUpdate = String.format(Locale.ROOT, "update OutgoingQueue set itemstatus=%d", status);
		
		OutgoingRequestsQueueDBJournal.addItem(DB_NAME, sqlUpdate);
		VirtualMachine.getVMExecutionContext().databaseExecuteSQL(DB_NAME, sqlUpdate);
	}
	
	/**
	 * Runs when the dispatcher is created and again when it stops, so any row left ReScheduled
	 * becomes FailedOnServer.
	 */
	public static void resetQueuedItems()
	{
		//move all rescheduled items to the failed-on-server status
		String sqlUpdate = String.format(Locale.ROOT, "update OutgoingQueue set itemstatus=%d where itemstatus=%d",
				OutgoingRequestItemInfo.translateStatusValue(OutgoingRequestItemInfo.Status.FailedOnServer),
				OutgoingRequestItemInfo.translateStatusValue(OutgoingRequestItemInfo.Status.ReScheduled)
			);
		
		OutgoingRequestsQueueDBJournal.addItem(DB_NAME, sqlUpdate);
		VirtualMachine.getVMExecutionContext().databaseExecuteSQL(DB_NAME, sqlUpdate);
	}
}
