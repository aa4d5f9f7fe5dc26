/*
 * Callbacks through which account confirmation reports either a completed status or a failed one.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.confirmation;

public interface AccountConfirmationEventHandler
{

	public enum AccountConfirmationError
	{
		CommunicationError,
		ApplicationError, 
	};
	
		
	public void onAccountConfirmationCompleted(AccountConfirmationStatus confirmStatus);
	public void onConfirmationError(AccountConfirmationStatus confirmStatus);
	
}
