/*
 * Pairs an ActionDescriptor with a grid id and an item position; all three are set once in the
 * constructor and only read afterwards.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages;

public class ContextMenuActionMapper
{
	private String _gridId;
	private int _itemPosition;
	private ActionDescriptor _actionDescriptor;
	
	public ContextMenuActionMapper(String gridId, int itemPosition, ActionDescriptor actionDescriptor)
	{
		_gridId = gridId;
		_itemPosition = itemPosition;
		_actionDescriptor = actionDescriptor;
	}

	public String getGridId()
	{
		return _gridId;
	}

	public int getItemPosition()
	{
		return _itemPosition;
	}

	public ActionDescriptor getActionDescriptor()
	{
		return _actionDescriptor;
	}
}
