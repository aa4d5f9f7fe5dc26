/*
 * Finds page items whose unresolved content contains one of the location tokens in _volatileItems
 * and registers them with the VM execution context as volatile refresh items.
 * registerVolatileItemIfRequired registers one entry per matched token and adds it to the caller's
 * list. unRegisterVolatileItems later removes every entry in such a list from the same execution
 * context.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.VolatileRefreshInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;

public class GlobalItemsBinder {

	/**
	 * The tokens are matched as plain substrings, before any variable resolution.
	 */
	private static String[] _volatileItems = {"${ENV:Longitude}", "${ENV:Latitude}"};
	
	public static void registerVolatileItemIfRequired(String itemName, String parentPageId, String unresolvedContent, ArrayList<VolatileRefreshInfo> volatileItems)
	{
		for( String volatileItem : _volatileItems)
		{
			if( StringUtils.contains( unresolvedContent, volatileItem))
			{
				
				// One entry is created per matching token. Content containing both Longitude and
				// Latitude therefore gives two registrations for the same item.
				VolatileRefreshInfo refreshInfo = new VolatileRefreshInfo(parentPageId, itemName, volatileItem);
				VirtualMachine.getVMExecutionContext().registerVolatileRefreshItem(refreshInfo);

				
				if( volatileItems == null)
				{
					volatileItems = new ArrayList<VolatileRefreshInfo>();
				}
				
				if( volatileItems != null)
				{
					volatileItems.add(refreshInfo);					
				}
			}
		}
	}
	
	public static void unRegisterVolatileItems(ArrayList<VolatileRefreshInfo> volatileItems)
	{
		// volatileItems must be non-null; a null list throws NullPointerException in this loop.
		for( VolatileRefreshInfo item : volatileItems)
		{
			VirtualMachine.getVMExecutionContext().unRegisterVolatileRefreshItem(item);
		}
	}
}
