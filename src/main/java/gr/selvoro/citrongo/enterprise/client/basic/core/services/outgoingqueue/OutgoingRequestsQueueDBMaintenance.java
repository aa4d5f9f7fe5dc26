/*
 * Non-instantiable holder that exposes the outgoing queue's fixed version number, 2, through a
 * static getter.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue;

public class OutgoingRequestsQueueDBMaintenance
{
	private static final int CURRENT_VERSION = 2;
	
	private OutgoingRequestsQueueDBMaintenance()
	{
		//PREVENT INSTANTIATION!!!
	}
	
	public static int getVersion(){
		return CURRENT_VERSION;
	}

}
