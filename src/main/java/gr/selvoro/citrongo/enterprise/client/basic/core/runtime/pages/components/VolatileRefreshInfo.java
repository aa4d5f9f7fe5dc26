/*
 * Holds a page id, object id and volatile identifier, all set once in the constructor and exposed
 * only through getters, with no setters to change them.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components;

public class VolatileRefreshInfo
{
	private String _pageId;
	private String _objectId;
	private String _volatileIdentifier;

	public VolatileRefreshInfo(String pageId, String objectId, String volatileIdentifier)
	{
		_pageId = pageId;
		_objectId = objectId;
		_volatileIdentifier = volatileIdentifier;
	}

	public String getPageId()
	{
		return _pageId;
	}

	public String getObjectId()
	{
		return _objectId;
	}
	
	public String getVolatileIdentifier()
	{
		return _volatileIdentifier;
	}
}
