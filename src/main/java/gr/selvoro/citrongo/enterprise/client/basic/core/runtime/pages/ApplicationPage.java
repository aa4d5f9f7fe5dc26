/*
 * Abstract base for a runtime page. It keeps the page id, title and a few display flags, and
 * leaves view creation, refresh, parameters, named variables, action resolution, the options menu
 * and orientation to subclasses. Hooks for orientation change, progress indicators, back press and
 * activity resume have empty or false defaults that subclasses may override.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.RefreshableItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.PageOptionsMenu;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.NamedVariable;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.NamedVariablePool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;

import org.json.JSONException;

public abstract class ApplicationPage
{
	private String _id;
	/**
	 * The ghost, discard-after-display, refresh-on-back and V2 flags all start false and change
	 * only through their setters; this class only stores and returns them.
	 */
	private boolean _isGhostPage;
	private boolean _shouldDiscardAfterDisplay;
	private boolean _shouldRefreshPageOnBack;
	private String _title;
	private boolean _isV2Page;
	
	/**
	 * Value each subclass reports from getRequiredOrientation.
	 */
	public enum RequiredOrientation
	{
		Unspecified,
		Portrait,
		Landscape
	}
	
	public ApplicationPage(String id)
	{
		_id = id;
		_isGhostPage = false;
		_shouldDiscardAfterDisplay = false;
		_shouldRefreshPageOnBack = false;
		_title = null;
		_isV2Page = false;
	}
	
	public String getId()
	{
		return _id;
	}
	
	public void setTitle(String title)
	{
		_title = title;
	}
	
	public String getTitle()
	{
		return _title;
	}
	
	/**
	 * Declared to throw JSONException and Exception, so callers must handle any failure while a
	 * subclass builds its view from the compiled storage path and the execution context.
	 */
	public abstract void createView(Activity activity, String compiledStoragePath, VirtualMachineExecutionContext executionContext) throws JSONException, Exception;

	public abstract void onLoadFinished();
	
	public boolean isGhostPage()
	{
		return _isGhostPage;
	}
	
	public void setIsV2Page(boolean isV2Page)
	{
		_isV2Page = isV2Page;
	}
	
	public boolean isV2Page()
	{
		return _isV2Page;
	}
	
	public void setIsGhostPage(boolean isGhostPage)
	{
		_isGhostPage = isGhostPage;
	}
	
	public boolean shouldDiscardAfterDisplay()
	{
		return _shouldDiscardAfterDisplay;
	}
	
	public void setDiscardAfterDisplay(boolean discardAfterDisplay)
	{
		_shouldDiscardAfterDisplay = discardAfterDisplay;
	}
	
	public boolean shouldRefreshPageOnBack()
	{
		return _shouldRefreshPageOnBack;
	}
	
	public void setRefreshPageOnBack(boolean refreshOnBack)
	{
		_shouldRefreshPageOnBack = refreshOnBack;
	}
	
	public abstract void refresh();
	
	public abstract ContentValues getPageParameters();
	
	public abstract void addParameters(ArrayList<NamedVariable> parameters) throws Exception;

	/**
	 * Looks up a variable by name within the pool type given; what a miss returns is left to the
	 * subclass.
	 */
	public abstract NamedVariable getNamedVariableReference(String namedReference, NamedVariablePool.NamedVariableType type);
	
	public abstract CompiledAction resolveAction(String actionId);
	
	public abstract void performLazyEvaluation(CompiledAction action);

	public abstract PageOptionsMenu getOptionsMenu();
	
	public abstract View getView();
	
	public abstract RequiredOrientation getRequiredOrientation();
	
	public void onOrientationChanged()
	{
	}
	
	public abstract void onReturnToPage();
	
	public abstract RefreshableItem getPageObjectById(String objectId);
	
	public void stopProgressIndicators()
	{
	}
	
	public abstract void cleanUpIfPossible();
	
	/**
	 * Returns false for every page unless a subclass overrides it with its own result.
	 */
	public boolean backPressed()
	{
		return false;
	}
	
	public void onActivityResume()
	{
	}
	
	public abstract ContentValues getPageVariables();
}
