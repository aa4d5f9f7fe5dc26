/*
 * Synchronized hooks that the queue's database code calls with each database name and SQL
 * statement before running it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue;

public class OutgoingRequestsQueueDBJournal
{
	public synchronized static void addItem(String dbName, String sqlStatement)
	{
	}
	
	public synchronized String[] getItems()
	{
		return null;
	}
}
