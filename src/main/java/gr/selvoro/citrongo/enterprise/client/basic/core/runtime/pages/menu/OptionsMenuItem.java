/*
 * Holds one options-menu entry: an id, a sort order, a title, an action name and an optional
 * image, given either as a source string or as a resource id.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu;

public class OptionsMenuItem
{
	private int _id;
	private int _order;
	private String _title;
	private String _action;
	private String _imageSource;
	private int _resId;
	
	/**
	 * Each constructor sets the image form it does not take to null or 0, meaning no image of that
	 * kind.
	 */
	public OptionsMenuItem(int id, int order, String title, String action)
	{
		_id = id;
		_order = order;
		_title = title;
		_action = action;
		_imageSource = null;
		_resId = 0;
	}
	
	public OptionsMenuItem(int id, int order, String title, String action, String imageSource)
	{
		_id = id;
		_order = order;
		_title = title;
		_action = action;
		_imageSource = imageSource;
		_resId = 0;
	}
	
	public OptionsMenuItem(int id, int order, String title, String action, int resourceId)
	{
		_id = id;
		_order = order;
		_title = title;
		_action = action;
		_imageSource = null;
		_resId = resourceId;
	}
	
	public int getId()
	{
		return _id;
	}
	
	public int getOrder()
	{
		return _order;
	}
	
	public String getTitle()
	{
		return _title;
	}
	
	public String getAction()
	{
		return _action;
	}
	
	public String getImageSource()
	{
		return _imageSource;
	}
	
	public int getImageResourceId()
	{
		return _resId;
	}
	
	/**
	 * The two image setters are independent: setting one does not clear the other.
	 */
	public void setImageSource(String imageSource)
	{
		_imageSource = imageSource;
	}
	
	public void setImageResourceId(int resourceId)
	{
		_resId = resourceId;
	}
}
