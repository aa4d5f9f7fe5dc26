/*
 * Holds one action's id, label and priority, plus an optional image given either as a source
 * string or as an integer resource id. Each constructor sets the image form it is given and leaves
 * the other empty.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages;

public class ActionDescriptor
{
	private String _action;
	private String _label;
	private int _priority;
	private String _imageSource;
	/**
	 * Zero means no resource id; it is what the two constructors without a resource id argument
	 * store.
	 */
	private int _resId;
	
	public ActionDescriptor(String action, String label, int priority)
	{
		_action = action;
		_label = label;
		_priority = priority;
		_imageSource = null;
		_resId = 0;
	}
	
	public ActionDescriptor(String action, String label, int priority, String imageSource)
	{
		_action = action;
		_label = label;
		_priority = priority;
		_imageSource = imageSource;
		_resId = 0;
	}
	
	public ActionDescriptor(String action, String label, int priority, int resourceId)
	{
		_action = action;
		_label = label;
		_priority = priority;
		_imageSource = null;
		_resId = resourceId;
	}

	public String getAction()
	{
		return _action;
	}
	
	public String getLabel()
	{
		return _label;
	}

	public int getPriority()
	{
		return _priority;
	}
	
	public String getImageSource()
	{
		return _imageSource;
	}
	
	public int getImageResourceId()
	{
		return _resId;
	}
	
	public void setImageSource(String imageSource)
	{
		_imageSource = imageSource;
	}
	
	public void setImageResourceId(int resourceId)
	{
		_resId = resourceId;
	}
}
