/*
 * Runs the demo setup wizard as a re-login. It reads server and user name from the private AppData
 * preferences, falling back to "server" and "user", and blanks the password. It then skips the
 * start-up selection screen and hands control to the inherited startWizard. After the inherited
 * start-up login page is displayed, focus moves to the password field.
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
public class DefaultDemoReloginWizard extends DefaultDemoSetupWizard implements ScreenWizardPage.ScreenWizardPageDisplayEvents
{
	@Override
	public void startWizard(ScreenWizard.WizardEvents completionHandler) 
	{	
		SharedPreferences preferences = DataToolProvider.getSharedPreferences(_context,"AppData", Context.MODE_PRIVATE);
		HashMap<String,String> initialValues = new HashMap<String,String>();
		
		String serverNameValue = preferences.getString("regserver", "server");
		String userNameValue = preferences.getString("username", "user");
		
		initialValues.put("SERVERNAME", serverNameValue);
		initialValues.put("USERNAME", userNameValue);
		initialValues.put("PASSWORD", "");
		// Initial values are stored before the inherited startWizard is called, so they are
		// already in place when it begins.
		setInitialValuesStorage(initialValues);
		
		skipStartUpSelectionScreen();
		super.startWizard(completionHandler);
	}
	
	@Override
	public void beforeDisplay(ScreenWizardPage targetPage) 
	{
	}
	
	@Override
	public void afterDisplay(ScreenWizardPage targetPage) 
	{
		if (targetPage instanceof StartUpLogin)
		{
			// Removing focus from server name field
			if (_passwordEditView != null)
			{
				// Server and user name arrive prefilled, so focus goes to the password field, the
				// one value still to be typed.
				_passwordEditView.requestFocus();
			}
		}
	}
}
