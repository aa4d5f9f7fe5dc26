/*
 * Turns the first-time setup wizard into a re-login. Before the inherited startWizard runs, it
 * stores initial values from the private AppData preferences, so the login page prefills them when
 * shown. After the login page has been displayed, focus moves to the password field.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.defaultsetupwizard;

import android.content.Context;
import android.content.SharedPreferences;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.ScreenWizard;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.ScreenWizardPage;

import java.util.HashMap;

/* This class implements the re-login sequence as part of
 * of the setup wizard
 * 
 */
public class DefaultReloginWizard extends DefaultFirstTimeSetupWizard implements ScreenWizardPage.ScreenWizardPageDisplayEvents
{
	@Override
	public void startWizard(ScreenWizard.WizardEvents completionHandler) 
	{
		// _context must already be set by getView, since the preferences are read through it;
		// missing keys fall back to "server" and "user", and the password always starts empty.
		SharedPreferences preferences = DataToolProvider.getSharedPreferences(_context,"AppData", Context.MODE_PRIVATE);
		HashMap<String,String> initialValues = new HashMap<String,String>();
		
		String serverNameValue = preferences.getString("regserver", "server");
		String userNameValue = preferences.getString("username", "user");
		
		initialValues.put("SERVERNAME", serverNameValue);
		initialValues.put("USERNAME", userNameValue);
		initialValues.put("PASSWORD", "");
		// Must come before super.startWizard, which shows the first page; when isAppZone is set
		// that is the login page, whose show calls assignInitialValues.
		setInitialValuesStorage(initialValues);
		
		super.startWizard(completionHandler);
	}
	
	@Override
	public void beforeDisplay(ScreenWizardPage targetPage) 
	{
	}
	
	@Override
	public void afterDisplay(ScreenWizardPage targetPage) 
	{
		// Only the login page holds the password field, so displaying the terms page changes
		// nothing here.
		if (targetPage instanceof LoginCredentialInput)
		{
			// Removing focus from server name field
			_passwordEditView.requestFocus();
		}
	}
}
