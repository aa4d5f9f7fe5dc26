/*
 * Counts outstanding data sources per grid for one component, and tells the owning
 * PageRefreshSynchronizer when the component starts and when its total reaches zero. Each grid's
 * SourceInfo is created lazily by initSource on first use, and every public method runs under one
 * lock.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.PageRefreshSynchronizer;

import java.util.HashMap;

public class ComponentRefreshSynchronizer
{
	/**
	 * Per-grid state: remaining source count, whether the grid still has its first-source mark,
	 * and whether it supports differential modifications.
	 */
	private class SourceInfo
	{
		private int _numberOfSources;
		private boolean _isTheFirstSource;
		private boolean _supportDifferentialModifications;
		
		public SourceInfo()
		{
			_numberOfSources = 0;
			_isTheFirstSource = true;
			_supportDifferentialModifications = false;
		}
		
		public int getNumberOfSources()
		{
			return _numberOfSources;
		}

		public void setNumberOfSources(int numberOfSources)
		{
			_numberOfSources = numberOfSources;
		}

		public void sourceFinished()
		{
			_numberOfSources--;
		}

		public boolean isTheFirstSource()
		{
			return _isTheFirstSource;
		}

		public void clearFirstSourceIndicator()
		{
			_isTheFirstSource = false;
		}

		public boolean supportsDifferentialModifications()
		{
			return _supportDifferentialModifications;
		}

		public void setSupportDifferentialModifications(boolean supportDifferentialModifications)
		{
			_supportDifferentialModifications = supportDifferentialModifications;
		}
	}
	
	private Object _accessLock;
	private int _totalSources;
	private HashMap<String, SourceInfo> _sourceInfo;
	private PageRefreshSynchronizer _pageSynchronizer;
	private boolean _hasAnySourcefinished;
	
	public ComponentRefreshSynchronizer(PageRefreshSynchronizer pageSynchronizer)
	{
		_accessLock = new Object();
		_pageSynchronizer = pageSynchronizer;
		_sourceInfo = new HashMap<String, SourceInfo>();
		_totalSources = 0;
		_hasAnySourcefinished = false;
	}
	
	public void setNumberOfSources(String gridId, int numberOfSources)
	{
		synchronized (_accessLock)
		{
			initSource(gridId);
			SourceInfo sourceInfo = _sourceInfo.get(gridId);
			sourceInfo.setNumberOfSources(numberOfSources);
			
			// Counts add up across grids and calls: setting 2 for grid A and 3 for grid B gives a
			// total of 5, and the page is notified on each call.
			_totalSources += numberOfSources;
			_pageSynchronizer.componentStartActivity(this);
		}
	}
	
	public void sourceFinished(String gridId)
	{
		synchronized (_accessLock)
		{
			initSource(gridId);
			SourceInfo sourceInfo = _sourceInfo.get(gridId);
			if (sourceInfo.supportsDifferentialModifications())
			{
				// Only differential grids lose their first-source mark here; others keep it, yet
				// isTheFirstSource still turns false for them once any source has finished.
				sourceInfo.clearFirstSourceIndicator();
			}
			sourceInfo.sourceFinished();
			_hasAnySourcefinished = true;
			
			// With A=2 and B=3, the fifth finish across both grids brings the total to 0 and tells
			// the page this component is done.
			_totalSources--;
			
			if (_totalSources == 0)
			{
				_pageSynchronizer.componentFinishedActivity(this);
			}
		}
	}
	
	public boolean isinUse()
	{
		synchronized (_accessLock)
		{
			return _totalSources != 0;
		}
	}
	
	public boolean allSourcesFinished()
	{
		synchronized (_accessLock)
		{
			return _totalSources == 0;
		}
	}
	
	public boolean isTheFirstSource(String gridId)
	{
		synchronized (_accessLock)
		{
			initSource(gridId);
			SourceInfo sourceInfo = _sourceInfo.get(gridId);
			
			// True only while no source of this component has finished and this grid keeps its
			// first-source mark.
			return !_hasAnySourcefinished && sourceInfo.isTheFirstSource();
		}
	}
	
	public void setSupportsDifferential(String gridId, boolean supportDifferential)
	{
		synchronized (_accessLock)
		{
			initSource(gridId);
			SourceInfo sourceInfo = _sourceInfo.get(gridId);
			sourceInfo.setSupportDifferentialModifications(supportDifferential);
		}
	}
	
	private void initSource(String gridId)
	{
		if (!_sourceInfo.containsKey(gridId))
		{
			_sourceInfo.put(gridId, new SourceInfo());
		}
	}
}
