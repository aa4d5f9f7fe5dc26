/*
 * Base for pages built with native Android views rather than interpreted content. The
 * interpreter-facing hooks (variables, parameters, actions, lazy evaluation) are stubs that return
 * null or do nothing. The VM reaches the page only through getPageObjectById, which, for the
 * page's own id, returns a bridge that forwards refresh requests to the overridable
 * nativeRefreshable_ methods. Subclasses also get a density-based width helper and a check for
 * usable field values in ContentValues rows.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.ApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.RefreshableItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.NamedVariable;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.NamedVariablePool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.NativePageWrapperActivity;

import java.util.ArrayList;

public abstract class NativeApplicationPage extends ApplicationPage implements DataConsumer
{
	private NativePageWrapperActivity _activityInstance;
	private boolean _lockOrientationOnDevices = false;
	private boolean _isUsedInActivityWrapper = false;
	/**
	 * One bridge per page; it is what getPageObjectById returns for this page's id.
	 */
	protected NativeRefreshableBridge _nativeRefreshableBridge = new NativeRefreshableBridge();
	
	protected VirtualMachineExecutionContext _vm;
	protected View _pageView;
	protected Activity _hostActivity;
	
	public NativeApplicationPage(String id)
	{
		super(id);
	}
	
	public void setIsUsedInActivityWrapper(boolean used)
	{
		_isUsedInActivityWrapper = used;
	}
	
	public boolean isUsedInActivityWrapper()
	{
		return _isUsedInActivityWrapper;
	}
	
	public void setWrapperActivityInstance(NativePageWrapperActivity activityInstance)
	{
		this._activityInstance = activityInstance;
	}
	
	public NativePageWrapperActivity getWrapperActivityInstance()
	{
		return this._activityInstance;
	}
	
	public Activity getHostActivity()
	{
		return this._hostActivity;
	}
	
	@Override
	public View getView()
	{
		return _pageView;
	}

	@Override
	public void addParameters(ArrayList<NamedVariable> parameters) throws Exception
	{
		//Do Nothing, this class doesn't have parameters
	}

	/**
	 * Native pages expose no page variables, parameters, actions or named variables to the
	 * interpreter, so these lookups return null.
	 */
	@Override
	public ContentValues getPageVariables()
	{
		return null;
	}

	@Override
	public CompiledAction resolveAction(String actionName)
	{
		return null;
	}

	@Override
	public NamedVariable getNamedVariableReference(String varName,NamedVariablePool.NamedVariableType unknowntype)
	{
		return null;
	}

	@Override
	public RefreshableItem getPageObjectById(String id)
	{
		// Any id other than this page's own yields null.
		return ( (StringUtils.equals(id, this.getId())) ? this._nativeRefreshableBridge : null );
	}

	@Override
	public ContentValues getPageParameters()
	{
		return null;
	}

	@Override
	public void performLazyEvaluation(CompiledAction evaluationAction)
	{
		//Nothing to do here
	}

	@Override
	public RequiredOrientation getRequiredOrientation() 
	{
		// With _lockOrientationOnDevices set the result is Portrait; otherwise it is Unspecified.
		return ( ( this._lockOrientationOnDevices ) ? ( ( !SessionData.getInstance().isDeviceATablet() ) ? RequiredOrientation.Portrait : RequiredOrientation.Portrait ) : RequiredOrientation.Unspecified );
	}
	
	public static int getRequiredWidthForCurrentDensity()
	{
		// Default for densities that have no case below. The listed values are 0.5, 0.75, 1.5, 2,
		// 3, 4 and 6 times this 48, so High gives 72 and UltraHigh gives 288.
		int requiredWidth = 48;
		
		DeviceProperties.ScreeenDensity currentDensity = DeviceProperties.getScreenDensityDPI();
		
		switch(currentDensity)
		{
			case UltraLow:
			{
				requiredWidth = 24;
				break;
			}
			case Low:
			{
				requiredWidth = 36;
				break;
			}
			case High:
			{
				requiredWidth = 72;
				break;
			}
			
			case ExtraHigh:
			{
				requiredWidth = 96;
				break;
			}
			case ExtraExtraHigh:
			{
				requiredWidth = 144;
				break;
			}
			
			case ExtraExtraExtraHigh:
			{
				requiredWidth = 192;
				break;
			}
			
			case UltraHigh:
			{
				requiredWidth = 288;
				break;
			}
		}
		
		return requiredWidth;
	}
	
	/**
	 * Default no-op; subclasses override these to react when the VM refreshes the page through the
	 * bridge.
	 */
	public void nativeRefreshable_Refresh()
	{
		//Do Nothing
	}
	
	public void nativeRefreshable_RefreshLocalOnly()
	{
		//Do Nothing
	}
	
	public void nativeRefreshable_refreshLocalOnlyWithCustomQuery(String queryWhere)
	{
		//Do Nothing
	}

	public void nativeRefreshable_RefreshRemoteOnly()
	{
		//Do Nothing
	}
	
	protected boolean itemHasValidContentOnField(ContentValues item, String field)
	{
		// A value counts as valid only when it is present, non-null, non-empty, does not end in
		// "null" and is not "{null}" in any case. For example, "abcnull" fails, while "NULL"
		// passes because endsWith is case-sensitive.
		return (item!=null && item.containsKey(field) && item.getAsString(field) != null && !item.getAsString(field).endsWith("null") && item.getAsString(field).length() > 0 && !StringUtils.equalsIgnoreCase(item.getAsString(field), "{null}") );
	}
	
	/**
	 * Adapts the page to RefreshableItem by calling the outer page's nativeRefreshable_ methods,
	 * so subclass overrides take effect without the subclasses implementing the interface
	 * themselves.
	 */
	private class NativeRefreshableBridge implements RefreshableItem
	{
		@Override
		public void refresh()
		{
			nativeRefreshable_Refresh();
		}

		@Override
		public void refreshLocalOnly()
		{
			nativeRefreshable_RefreshLocalOnly();
		}

		@Override
		public void refreshLocalOnlyWithCustomQuery(String _where)
		{
			nativeRefreshable_refreshLocalOnlyWithCustomQuery(_where);
		}

		@Override
		public void refreshRemoteOnly()
		{
			nativeRefreshable_RefreshRemoteOnly();
		}
	}
}
