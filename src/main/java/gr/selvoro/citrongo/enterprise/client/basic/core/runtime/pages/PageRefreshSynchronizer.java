/*
 * Tracks which components are busy refreshing and keeps the VM progress bar running while any is
 * registered. Components join through componentStartActivity and leave through
 * componentFinishedActivity, which stops the bar once the list is empty.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.ComponentRefreshSynchronizer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import java.util.ArrayList;

public class PageRefreshSynchronizer
{
	private Object _accessLock;
	private ArrayList<ComponentRefreshSynchronizer> _componentSynchronizers;
	private boolean _progressBarIsRunning;
	
	public PageRefreshSynchronizer()
	{
		_accessLock = new Object();
		_componentSynchronizers = new ArrayList<ComponentRefreshSynchronizer>();
		_progressBarIsRunning = false;
	}
	
	public void componentStartActivity(ComponentRefreshSynchronizer componentSynchronizer)
	{
		synchronized (_accessLock)
		{
			// The contains check keeps each component in the list once, so repeated starts need
			// just one finish.
			if (!_componentSynchronizers.contains(componentSynchronizer))
			{
				_componentSynchronizers.add(componentSynchronizer);
			}
		}
		
		// The flag keeps the progress bar from being started again while it is already running.
		if (!_progressBarIsRunning)
		{
			VirtualMachine.getVMExecutionContext().startProgressBar();
			_progressBarIsRunning = true;
		}
	}
	
	public void componentFinishedActivity(ComponentRefreshSynchronizer componentSynchronizer)
	{
		synchronized (_accessLock)
		{
			if (_componentSynchronizers.contains(componentSynchronizer))
			{
				_componentSynchronizers.remove(componentSynchronizer);
			}
			
			// Checked after every finish call, even one for a component not in the list, so such a
			// call on an empty list still stops the bar.
			if (_componentSynchronizers.size() == 0)
			{
				VirtualMachine.getVMExecutionContext().stopProgressBar();
				_progressBarIsRunning = false;
			}
		}
	}
	
	public boolean isinUse()
	{
		synchronized (_accessLock)
		{
			return _componentSynchronizers.size() != 0;
		}
	}
}
