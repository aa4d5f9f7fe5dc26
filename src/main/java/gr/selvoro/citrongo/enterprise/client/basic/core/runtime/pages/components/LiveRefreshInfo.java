/*
 * Holds a page id, object id and storage path set once in the constructor; the constructor's
 * compiledStoragePath is stored as the local storage path.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components;

public class LiveRefreshInfo
{
	private String _pageId;
	private String _objectId;
	private String _localStoragePath;

	public LiveRefreshInfo(String pageId, String objectId, String compiledStoragePath)
	{
		_pageId = pageId;
		_objectId = objectId;
		_localStoragePath = compiledStoragePath;
	}

	public String getPageId()
	{
		return _pageId;
	}

	public String getObjectId()
	{
		return _objectId;
	}
	
	public String getLocalStoragePath()
	{
		return _localStoragePath;
	}
}
