/*
 * Drives a two-page setup flow inside one inflated layout, using a ViewFlipper to animate between
 * steps. startWizard picks the first page: the terms of use, or the login credential page straight
 * away when isAppZone is set. Each page swaps itself for the other through mCurrentPage, wrapping
 * show() in beforeDisplay and afterDisplay calls on the wizard instance. The login page binds
 * three text fields to static views, which subclasses and assignInitialValues also use, and its
 * next button completes the wizard. getView must run before startWizard, because the flipper, the
 * context and the field views all come from the inflated layout.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.defaultsetupwizard;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncher;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncherFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.RawResourcesReader;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.BaseScreenWizard;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.ScreenWizard;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.ScreenWizardPage;

import java.util.HashMap;

/**
 * This class implements the "first time" setup sequence as part of
 * of the setup wizard
 * 
 */
public class DefaultFirstTimeSetupWizard extends BaseScreenWizard implements ScreenWizardPage.ScreenWizardPageDisplayEvents
{
	/**
	 * These field views are shared as statics across the wizard, its pages and its subclasses;
	 * LoginCredentialInput.show sets them, so they stay null until that page has been shown once.
	 */
	protected static TextView	_serverNameEditView;
	protected static TextView	_userNameEditView;
	protected static TextView	_passwordEditView;
	/**
	 * Activity from getView, used for preferences, resources and the input method service.
	 */
	protected static Activity 	_context;
	/**
	 * Flipper holding the page layouts; startWizard sets it, and the pages step it forward and
	 * back.
	 */
	private static ViewFlipper  _wizardScreenView;
		
    /**
     * This class implements the "enter login" page as part of
     * of the setup wizard
     * 
     */
    protected static class LoginCredentialInput extends ScreenWizardPage
    {
    	/**
    	 * The singleton instance for this page
    	 */
    	private static ScreenWizardPage _instance;

    	private Button 				_loginButton;
    	/**
    	 * Original text colour of the login button, read only on the first show so that enabling
    	 * the button can restore it after it has been greyed out.
    	 */
    	private int					_loginButtonDefaultTextColor;
    	private boolean				_loginButtonDefaultTextColorRead;
    	/**
    	 * Watchers are kept so that show can detach the previous one before attaching a new one,
    	 * leaving a single watcher per field even when the page is shown repeatedly.
    	 */
    	private InputFieldTextWatcher	_serverNameWatcher;
    	private InputFieldTextWatcher	_userNameWatcher;
    	private InputFieldTextWatcher	_passwordWatcher;
    	
    	/**
    	 * Getter for the singleton instance of this page
    	 */
    	public static ScreenWizardPage getInstance()
		{
			// Created lazily on the first call, after which the same page object is returned, so
			// its watchers and colour flag persist between displays.
			if (_instance == null)
			{
				_instance = new LoginCredentialInput();
			}
			return _instance;
		}
    	
    	@Override
    	public void nextPressed()
    	{
    		hideSoftKeyboard();
    		// The keyboard is hidden before completion is reported, so it does not stay open over
    		// whatever follows.
    		mCompletionHandler.wizardCompleted(false);
    	}
    	
    	@Override
    	public void backPressed()
    	{
    		// Get the instance for the next page
    		mCurrentPage = TermOfUsePage.getInstance();
    		getWizardPageDisplayEventHandler().beforeDisplay(mCurrentPage);
    		mCurrentPage.show();
    		// Going back steps the flipper back explicitly, because TermOfUsePage.show never moves
    		// it, while this page's show moves it forward.
    		_wizardScreenView.showPrevious();
    		getWizardPageDisplayEventHandler().afterDisplay(mCurrentPage);
    	}
    	
    	@Override
    	public void commandPressed(String commandText)
    	{
    	}
    	
    	@Override
    	public void allFieldsEntered(boolean fieldsEntered)
    	{
    		// The enabled state follows whether all required fields hold text; a disabled button
    		// is drawn grey, and an enabled one gets the colour captured in show.
    		_loginButton.setEnabled(fieldsEntered);
    		if (fieldsEntered)
    		{
    			_loginButton.setTextColor(_loginButtonDefaultTextColor);
    		}
    		else
    		{
    			_loginButton.setTextColor(Color.GRAY);
    		}
    	}
    	
    	@Override
    	public void show()
    	{
    		// Required fields are reset to the three keys this page gates on, each starting empty.
    		mRequiredPageFields.clear();
    		mRequiredPageFields.put("SERVERNAME", "");
    		mRequiredPageFields.put("USERNAME", "");
    		mRequiredPageFields.put("PASSWORD", "");
    		
    		_loginButton = (Button) mInflatedLayout.findViewById(R.id.setupWizardNextButton);
    		_loginButton.setOnClickListener(_buttonClickListener);
    		// The button starts disabled and grey until the watchers report that every field is
    		// filled.
    		_loginButton.setEnabled(false);
    		if (!_loginButtonDefaultTextColorRead)
    		{
    			ColorStateList buttonTextColors = _loginButton.getTextColors();
    			_loginButtonDefaultTextColor = buttonTextColors.getDefaultColor();
    			_loginButtonDefaultTextColorRead = true;
    		}
    		_loginButton.setTextColor(Color.GRAY);
    		
    		_serverNameEditView = (TextView) mInflatedLayout.findViewById(R.id.FirstTimeSetup_ServerNamePage_ServerName);
    		_userNameEditView = (TextView) mInflatedLayout.findViewById(R.id.FirstTimeSetup_ServerNamePage_UserName);
    		_passwordEditView = (TextView) mInflatedLayout.findViewById(R.id.FirstTimeSetup_ServerNamePage_Password);
    		
    		// Register a listener for when we enter something in the server name field
    		_serverNameEditView.removeTextChangedListener(_serverNameWatcher);
    		_serverNameWatcher = new InputFieldTextWatcher(_serverNameEditView);
    		_serverNameEditView.addTextChangedListener(_serverNameWatcher);
    		
    		_userNameEditView.removeTextChangedListener(_userNameWatcher);
    		_userNameWatcher = new InputFieldTextWatcher(_userNameEditView);
    		_userNameEditView.addTextChangedListener(_userNameWatcher);
    		
    		_passwordEditView.removeTextChangedListener(_passwordWatcher);
    		_passwordWatcher = new InputFieldTextWatcher(_passwordEditView);
    		_passwordEditView.addTextChangedListener(_passwordWatcher);
    		
    		// Prefilling runs after the watchers are attached, so text set here reaches them the
    		// same way typed text would.
    		assignInitialValues();
    		
    		// Under this build flag, the server field is hidden and fixed to the configured login
    		// server URL. Captions, hints, the button text and an extra note are replaced with
    		// fixed Greek text.
    		if (CompilationConfiguration.isEsteeLaunderSpecialMonkey())
    		{
    			// Hide the server field & set it to the given one
    			LinearLayout serverNamePopUp = (LinearLayout) mInflatedLayout.findViewById(R.id.FirstTimeSetup_ServerNamePage_ServerNameInputGroup);
    			serverNamePopUp.setVisibility(View.GONE);
    			_serverNameEditView.setText(CompilationConfiguration.getInstance().getLoginServerURL());
    			
    			// Adapt text
    			TextView userNameCaption = (TextView) mInflatedLayout.findViewById(R.id.user_name_caption);
    			userNameCaption.setText("Αριθμός Κάρτας Μέλους");
    			_userNameEditView.setHint("Εισάγετε αριθμό κάρτας");
    			
    			TextView passwordCaption = (TextView) mInflatedLayout.findViewById(R.id.password_caption);
    			passwordCaption.setText("Κινητό Τηλέφωνο (*)");
    			_passwordEditView.setHint("Εισάγετε αριθμό τηλεφώνου");
    			
    			_loginButton.setText("Go");
    			
    			// Show the "Ean den exete dilwsei kinito" message
    			LinearLayout extraText = (LinearLayout)mInflatedLayout.findViewById(R.id.FirstTimeSetup_ServerNamePage_ExtraText);
    			extraText.setVisibility(View.VISIBLE);
    			TextView extraTextView = (TextView)mInflatedLayout.findViewById(R.id.loginScreenExtraText);
    			String extraTextAsString = "(*) Εάν δεν έχετε δηλώσει κινητό τηλέφωνο,"+
    										"παρακαλούμε επικοινωνήστε με το κατάστημα εγγραφής" +
    										" σας στο Privileges Club (κατάστημα που ανοίξατε την κάρτα σας)";
    			extraTextView.setText(extraTextAsString);
    		}

    		// Moves the flipper forward to this page; backPressed reverses this with showPrevious.
    		_wizardScreenView.showNext();
    	}
    	
    	@Override
    	public void screenOrientationChange()
    	{
    		LinearLayout loginEntryPageLayout = (LinearLayout)mInflatedLayout.findViewById(R.id.FirstTimeSetup_ServerNamePage);
        	// The background drawable is reloaded from resources and the layout invalidated, so it
        	// redraws after the orientation change.
        	loginEntryPageLayout.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.login_background));
        	loginEntryPageLayout.invalidate();
    	}
    	
    	private void hideSoftKeyboard()
    	{
    		// The keyboard is dismissed for each of the three fields' windows, since any of them
    		// may hold focus.
    		InputMethodManager mgr = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
    		mgr.hideSoftInputFromWindow(_serverNameEditView.getWindowToken(), 0);
    		mgr.hideSoftInputFromWindow(_userNameEditView.getWindowToken(), 0);
    		mgr.hideSoftInputFromWindow(_passwordEditView.getWindowToken(), 0);
    	}
    }
    
	/**
	 * This class implements the "show terms of use" page as part of
     * of the setup wizard
     * 
	 */
	protected static class TermOfUsePage extends ScreenWizardPage
	{
		/**
		 * The singleton instance for this page
		 */
		private static ScreenWizardPage _instance;
		
		/**
    	 * Getter for the singleton instance of this page
    	 */
    	public static ScreenWizardPage getInstance()
		{
			if (_instance == null)
			{
				_instance = new TermOfUsePage();
			}
			return _instance;
		}
    	
    	@Override
    	public void nextPressed()
    	{
    		// Get the instance for the next page
    		mCurrentPage = LoginCredentialInput.getInstance();
    		getWizardPageDisplayEventHandler().beforeDisplay(mCurrentPage);
    		mCurrentPage.show();
    		getWizardPageDisplayEventHandler().afterDisplay(mCurrentPage);
    	}
    	
    	@Override
    	public void backPressed()
    	{
    		// Back on the first page cancels the whole wizard instead of moving to another page.
    		mCompletionHandler.wizardCancelled(true);
    	}
    	
    	@Override
    	public void commandPressed(String commandText)
    	{
    		// Only the SETUP_CONNECTION command advances; any other command text is ignored.
    		if (StringUtils.equals(commandText, "SETUP_CONNECTION"))
    		{
    			nextPressed();
    		}
    	}
    	
    	@Override
    	public void allFieldsEntered(boolean fieldsEntered)
    	{
    		// Do nothing, as there are no fields on this page
    	}
    	
    	@Override
    	public void show()
    	{
    		// With no required fields, nothing on this page holds back the next step.
    		mRequiredPageFields.clear();
    		
    		Button setupButton = (Button) mInflatedLayout.findViewById(R.id.startNormalButton);
    		setupButton.setOnClickListener(_buttonClickListener);
    		
    		// The setup button keeps its layout text unless the build configuration supplies its
    		// own.
    		if (CompilationConfiguration.getInstance().setupButtonTextSpecified())
    		{
    			setupButton.setText(CompilationConfiguration.getInstance().getSetupButtonText());
    		}
    		
    		TextView scrollText = (TextView) mInflatedLayout.findViewById(R.id.TermsofUseText);
    		scrollText.setMovementMethod(LinkMovementMethod.getInstance());
    		// The auto-link mask is set before setText, because links are applied when the text is
    		// set.
    		scrollText.setAutoLinkMask(Linkify.WEB_URLS);
    		
    		// The welcome text comes from a raw resource, with an alternate one under the build
    		// flag, and is read as spanned text so that its links work with LinkMovementMethod.
    		int textResource = R.raw.welcome_msg;
    		if (CompilationConfiguration.isEsteeLaunderSpecialMonkey())
    		{
    			textResource = R.raw.welcome_msg_estee;
    		}
    		
    		CharSequence iMessage = RawResourcesReader.readAsSpannedText(_context, textResource);
    		scrollText.setText(iMessage);
    		
    		ScrollView termOfUseScrollView = (ScrollView) mInflatedLayout.findViewById(R.id.termOfUseScrollView);
    		termOfUseScrollView.setHorizontalFadingEdgeEnabled(false);
    		// Fill viewport lets short text still stretch across the whole scroll view.
    		termOfUseScrollView.setFillViewport(true);
    	}
    	
    	@Override
    	public void screenOrientationChange()
    	{
    		LinearLayout termsOfUsePageLayout = (LinearLayout)mInflatedLayout.findViewById(R.id.termsOfUsePageLayout);
    		termsOfUsePageLayout.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.login_background));
    		termsOfUsePageLayout.invalidate();
    	}
	}
	
	@Override
	public View getView(Activity context) 
	{
		_context = context;
		LayoutInflater iLayoutInflater;
	    iLayoutInflater = LayoutInflater.from(context);
	    mInflatedLayout = iLayoutInflater.inflate(R.layout.default_first_time_setup_wizard, null); 
	    mWizardInstance = this;
	    return mInflatedLayout;
	}
	
	@Override
	public void startWizard(ScreenWizard.WizardEvents completionHandler) 
	{
		mWizardInstance = this;
		mCompletionHandler = completionHandler;
		// Each start creates a fresh bundle and required-field map, so a restarted wizard begins
		// with no stored input.
		mInputFieldsDataStorage = new Bundle();
		mRequiredPageFields = new HashMap<String,String>();
		
		_wizardScreenView = (ViewFlipper) mInflatedLayout.findViewById(R.id.setupWizardSteps);
		_wizardScreenView.setInAnimation(inFromRightAnimation());
		_wizardScreenView.setOutAnimation(outToLeftAnimation());
		
		// Normal builds open on the terms page; builds where isAppZone is set go straight to the
		// credentials page.
		if (!CompilationConfiguration.isAppZone())
		{
			mCurrentPage = TermOfUsePage.getInstance();
		}
		else
		{
			mCurrentPage = LoginCredentialInput.getInstance();
		}
		// Uses the same before/show/after sequence that the pages use when they switch.
		getWizardPageDisplayEventHandler().beforeDisplay(mCurrentPage);
		mCurrentPage.show();
		getWizardPageDisplayEventHandler().afterDisplay(mCurrentPage);
	}

	@Override
	public ApplicationLauncher getApplicationLauncher() 
	{
		ApplicationLauncher iLauncher = ApplicationLauncherFactory.createLauncher(_context, ApplicationLauncherFactory.ApplicationLauncherType.UserAuthenticateFullConfig);
		// Passes on the bundle created in startWizard, so anything stored in it while the pages
		// ran reaches the launcher.
		iLauncher.setData(mInputFieldsDataStorage);
		return iLauncher;
	}
	
	private static void assignInitialValues()
	{
		// Prefills only when initial values were stored, and only the keys present; for example, a
		// map with SERVERNAME and USERNAME but no PASSWORD leaves the password field unchanged.
		if (_inputFieldsInitialValues != null)
		{
			if (_inputFieldsInitialValues.containsKey("SERVERNAME"))
			{
				_serverNameEditView.setText(_inputFieldsInitialValues.get("SERVERNAME"));
			}
			if (_inputFieldsInitialValues.containsKey("USERNAME"))
			{
				_userNameEditView.setText(_inputFieldsInitialValues.get("USERNAME"));
			}
			if (_inputFieldsInitialValues.containsKey("PASSWORD"))
			{
				_passwordEditView.setText(_inputFieldsInitialValues.get("PASSWORD"));
			}
		}
	}
	
	private static ScreenWizardPage.ScreenWizardPageDisplayEvents getWizardPageDisplayEventHandler()
	{
		// The cast relies on the wizard instance also implementing the display-event interface, as
		// this class and its subclasses do; a subclass overriding beforeDisplay or afterDisplay
		// therefore sees every page change.
		return (ScreenWizardPage.ScreenWizardPageDisplayEvents) mWizardInstance;
	}
	
	@Override
	public void beforeDisplay(ScreenWizardPage targetPage) 
	{	
	}
	
	@Override
	public void afterDisplay(ScreenWizardPage targetPage) 
	{
	}

	@Override
	public void screenOrientationChange() 
	{
		// Before startWizard no page is current, so orientation and back-key events are ignored
		// until then.
		if (mCurrentPage != null)
		{
			mCurrentPage.screenOrientationChange();
		}
	}

	@Override
	public void backKeyPressed() 
	{
		if (mCurrentPage != null)
		{
			mCurrentPage.backPressed();
		}
	}
}
