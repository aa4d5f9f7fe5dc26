/*
 * Keeps an ordered list of options-menu items without duplicates and looks up an item's action by
 * id. OptionsMenuItem does not override equals, so add and remove compare by instance, and
 * getMenuItems returns the live list.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu;

import java.util.ArrayList;

public class PageOptionsMenu
{
	private ArrayList<OptionsMenuItem> _pageOptionsMenuItems;
	
	public PageOptionsMenu()
	{
		_pageOptionsMenuItems = new ArrayList<OptionsMenuItem>();
	}
	
	public void add(OptionsMenuItem menuItem)
	{
		if(!_pageOptionsMenuItems.contains(menuItem))
		{
			_pageOptionsMenuItems.add(menuItem);
		}
	}
	
	public void remove(OptionsMenuItem menuItem)
	{
		if(_pageOptionsMenuItems.contains(menuItem))
		{
			_pageOptionsMenuItems.remove(menuItem);
		}
	}
	
	public ArrayList<OptionsMenuItem> getMenuItems()
	{
		return _pageOptionsMenuItems;
	}
	
	/**
	 * Returns the first matching item's action, or null when no id matches.
	 */
	public String getMeuItemAction(int menuItemId)
	{
		for(OptionsMenuItem item : _pageOptionsMenuItems)
		{
			if(item.getId() == menuItemId)
			{
				return item.getAction();
			}
		}
			
		return null;
	}
}
