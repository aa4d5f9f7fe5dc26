/*
 * Provides an update wizard with no pages. getView inflates the config-update layout and keeps the
 * activity. startWizard reports completion to the handler at once, passing false, and
 * getApplicationLauncher returns an update-installer launcher built with that activity. getView
 * must run first, so that the static context is set before the launcher is created.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.defaultsetupwizard;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncher;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncherFactory;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.BaseScreenWizard;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.ScreenWizard;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.ScreenWizardPage;

/**
 * This class runs the sequence to handle updates to
 * the application
 * 
 */
public class DefaultInstallUpdatesWizard extends BaseScreenWizard implements ScreenWizardPage.ScreenWizardPageDisplayEvents
{
	/**
	 * Static, so it holds the activity from the most recent getView across all instances.
	 */
	protected static Activity _context;
	
	@Override
	public View getView(Activity context) 
	{
		_context = context;
		LayoutInflater iLayoutInflater;
	    iLayoutInflater = LayoutInflater.from(context);
	    mInflatedLayout = iLayoutInflater.inflate(R.layout.default_config_update_screen, null); 
	    mWizardInstance = this;
	    return mInflatedLayout;
	}
	
	@Override
	public void startWizard(ScreenWizard.WizardEvents completionHandler) 
	{
		mCompletionHandler = completionHandler;
		mWizardInstance = this;
		
		// No page is shown; the handler is told at once that the wizard is done.
		mCompletionHandler.wizardCompleted(false);
	}

	@Override
	public ApplicationLauncher getApplicationLauncher() 
	{
		// A new launcher is created on every call, using the activity stored by getView.
		return ApplicationLauncherFactory.createLauncher(_context, ApplicationLauncherFactory.ApplicationLauncherType.UpdateInstaller);
	}
	
	@Override
	public void beforeDisplay(ScreenWizardPage targetPage) 
	{	
	}
	
	@Override
	public void afterDisplay(ScreenWizardPage targetPage) 
	{
	}
}
