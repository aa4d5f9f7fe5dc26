/*
 * Provides a wizard that shows no pages. getView inflates the login layout and remembers the
 * activity. startWizard reports completion to the handler at once, passing false.
 * getApplicationLauncher then builds a full-config user authentication launcher and feeds it a
 * fresh bundle holding the build's login server URL and an empty username and password. getView
 * must run before getApplicationLauncher, so that mContext is set when the launcher is created.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.defaultsetupwizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncher;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncherFactory;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.BaseScreenWizard;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.ScreenWizard;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.ScreenWizardPage;

/**
 * This class implements the auto login part of the setup wizard
 * 
 */
public class DefaultAutoUserLoginWizard extends BaseScreenWizard implements ScreenWizardPage.ScreenWizardPageDisplayEvents
{
	/**
	 * Activity saved by getView and passed to the launcher factory; it stays null until getView
	 * has run.
	 */
	private Activity			mContext;
	
	@Override
	public View getView(Activity context) 
	{
		mContext = context;
		LayoutInflater iLayoutInflater;
	    iLayoutInflater = LayoutInflater.from(context);
	    mInflatedLayout = iLayoutInflater.inflate(R.layout.login_screen, null); 
	    mWizardInstance = this;
	    return mInflatedLayout;
	}
	
	@Override
	public void startWizard(ScreenWizard.WizardEvents completionHandler) 
	{
		mCompletionHandler = completionHandler;
		mWizardInstance = this;
		
		// No page is ever displayed, so completion is signalled right away with the same false
		// argument the other wizards pass.
		mCompletionHandler.wizardCompleted(false);
	}

	@Override
	public ApplicationLauncher getApplicationLauncher() 
	{
		ApplicationLauncher iLauncher = ApplicationLauncherFactory.createLauncher(mContext, ApplicationLauncherFactory.ApplicationLauncherType.UserAuthenticateFullConfig);
		// A new bundle replaces any earlier one on each call, so repeated calls never share stored
		// values.
		mInputFieldsDataStorage = new Bundle();
		mInputFieldsDataStorage.putString("server", CompilationConfiguration.getInstance().getLoginServerURL());
		mInputFieldsDataStorage.putString("username", "");
		mInputFieldsDataStorage.putString("password", "");
		iLauncher.setData(mInputFieldsDataStorage);
		return iLauncher;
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
