/*
 * Runs a multi-step first-run setup flow inside one ViewFlipper: an optional terms page, a login
 * page for server name, user name and password, an intermediate web page, and a company creation
 * form. Each page is a lazily created singleton ScreenWizardPage. Its show registers that page's
 * required keys in the shared mRequiredPageFields map, wires listeners and moves the flipper.
 * Navigation sets the shared mCurrentPage and calls show between the beforeDisplay and
 * afterDisplay hooks. Entered values collect in the mInputFieldsDataStorage Bundle, which
 * getApplicationLauncher hands to a launcher chosen by _startNormally. On the company page, an
 * idle pause in the company name triggers server capabilities discovery, then a domain
 * availability check whose outcome stores or removes DOMAIN_NAME.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.defaultsetupwizard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.account.configuration.ServerCapabilitiesDiscoveryEventHandler;
import gr.selvoro.citrongo.enterprise.client.basic.account.configuration.ServerCapabilitiesDiscoveryStatus;
import gr.selvoro.citrongo.enterprise.client.basic.account.configuration.ServerCapabilitiesDiscoveryWorker;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.DomainNameValidationEventHandler;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.DomainNameValidationStatus;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.DomainNameValidationWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncher;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncherFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities.EmailAddressValidator;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.RawResourcesReader;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.BaseScreenWizard;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.ScreenWizard;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.ScreenWizardPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class DefaultDemoSetupWizard extends BaseScreenWizard implements
		ScreenWizardPage.ScreenWizardPageDisplayEvents {

	// Static references to the wizard's input fields
	private static EditText _firstname_text;
	private static EditText _lastname_text;
	private static Spinner _country_spinner;
	private static EditText _mobile_number_text;
	private static EditText _contact_email_text;
	private static EditText _company_name_text;
	private static EditText _domain_name_text;
	private static TextView _domain_suffix;
	private static EditText _username_text;
	private static EditText _password_text;
	private static ProgressBar _check_availability_progressBar;

	/**
	 * Login-page views, assigned by StartUpLogin.show; CreateCompany.backPressed null-checks them
	 * before blanking their text.
	 */
	private static TextView _serverNameEditView;
	private static TextView _userNameEditView;
	protected static TextView _passwordEditView;
	private static Button _loginButton;

	private static ProgressIndicator _progressIndicator;

	/**
	 * Activity passed to getView; every page uses it for resources, system services, preferences
	 * and toasts, so getView must run before any page is shown.
	 */
	protected static Activity _context;
	/**
	 * Read by getApplicationLauncher: StartUpLogin.nextPressed sets it true (full-config
	 * authenticating launcher), CreateCompany.nextPressed sets it false (demo account launcher),
	 * each just before reporting completion.
	 */
	private static boolean _startNormally = true;
	private static boolean _skipStartupSelectionScreen = false;

	/**
	 * Flipper whose children are the pages in order; found in startWizard, and every navigation
	 * helper moves its displayed child.
	 */
	private static ViewFlipper _wizardScreenView;

	/**
	 * Nulling the reference after dismissing makes a second call do nothing, so both error
	 * callbacks can call this without checking whether an indicator is showing.
	 */
	private static void dismissProgessDialog() {
		if (_progressIndicator != null) {
			_progressIndicator.dismiss();
			_progressIndicator = null;
		}
	}

	/**
	 * Inflates the wizard layout with no parent and records this instance as mWizardInstance, so
	 * the static page classes can reach the display hooks; startWizard reads the layout inflated
	 * here.
	 */
	public View getView(Activity context) {

		_context = context;

		LayoutInflater inflater = LayoutInflater.from(context);

		mInflatedLayout = inflater.inflate(R.layout.demo_startup_wizard, null);

		mWizardInstance = this;

		return mInflatedLayout;

	}

	public void skipStartUpSelectionScreen() {

		_skipStartupSelectionScreen = true;

	}

	/**
	 * Starts each run with a fresh Bundle and required-field map, so values from an earlier run do
	 * not carry over; the page singletons themselves persist between runs.
	 */
	public void startWizard(ScreenWizard.WizardEvents completionHandler) {
		mWizardInstance = this;

		mCompletionHandler = completionHandler;

		mInputFieldsDataStorage = new Bundle();
		mRequiredPageFields = new HashMap<String, String>();

		_wizardScreenView = (ViewFlipper) mInflatedLayout
				.findViewById(R.id.demostartupWizardSteps);

		_wizardScreenView.setInAnimation(inFromRightAnimation());
		_wizardScreenView.setOutAnimation(outToLeftAnimation());

		// Terms of use page is only shown with the old layout
		if (CompilationConfiguration
				.shouldUseOldLayoutOnDemoAccountCreation()) {
			// TermOfUsePage.show does not move the flipper, so the terms page is the child already
			// displayed; StartUpLogin.show always advances one child, so the login page ends up
			// displayed next either way.
			mCurrentPage = TermOfUsePage.getInstance();
		} else {
			mCurrentPage = StartUpLogin.getInstance();
		}

		// The hooks are empty in this class but are still called around show, in the same order
		// every page transition uses.
		beforeDisplay(mCurrentPage);

		mCurrentPage.show();

		afterDisplay(mCurrentPage);

	}

	/**
	 * The launcher receives the whole Bundle of collected field values; _startNormally must
	 * already have been set by the completing page's nextPressed.
	 */
	public ApplicationLauncher getApplicationLauncher() {
		ApplicationLauncher launcher = ApplicationLauncherFactory
				.createLauncher(
						_context,
						(_startNormally) ? ApplicationLauncherFactory.ApplicationLauncherType.UserAuthenticateFullConfig
								: ApplicationLauncherFactory.ApplicationLauncherType.CreateDemoAccountLauncher);

		launcher.setData(mInputFieldsDataStorage);

		return launcher;
	}

	/**
	 * @return the wizardPageDisplayEventHandler
	 */
	private static ScreenWizardPage.ScreenWizardPageDisplayEvents getWizardPageDisplayEventHandler() {
		// Page classes are static nested classes with no outer instance, so they reach this
		// wizard's beforeDisplay and afterDisplay through the instance recorded by getView or
		// startWizard.
		return (ScreenWizardPage.ScreenWizardPageDisplayEvents) DefaultDemoSetupWizard.mWizardInstance;
	}

	public void beforeDisplay(ScreenWizardPage page) {
	}

	public void afterDisplay(ScreenWizardPage page) {

	}

	public void screenOrientationChange() {
		// The null check covers orientation or back events that arrive before startWizard has
		// chosen a page.
		if (mCurrentPage != null) {
			mCurrentPage.screenOrientationChange();
		}
	}

	public void backKeyPressed() {
		if (mCurrentPage != null) {
			mCurrentPage.backPressed();
		}
	}

	/**
	 * Sets the error on the company page's mobile field, which exists only after
	 * CreateCompany.show has run.
	 */
	public void setMobilePhoneError(String message) {
		_mobile_number_text.setError(message);
	}

	/**
	 * Same precondition as the mobile error: the password field is assigned by CreateCompany.show.
	 */
	public void setPassowrdError(String message) {
		_password_text.setError(message);
	}

	/**
	 * Animations are reset on every forward move because showPreviousScreen swaps in the reverse
	 * pair.
	 */
	private static void showNextScreen() {
		_wizardScreenView.setInAnimation(inFromRightAnimation());
		_wizardScreenView.setOutAnimation(outToLeftAnimation());
		_wizardScreenView.showNext();
	}

	/**
	 * Moves forward by jumpIndex children, e.g. from child 1 with jumpIndex 1 to child 2;
	 * ViewAnimator wraps an index past either end to the other end.
	 */
	private static void showNextScreen(int jumpIndex) {
		_wizardScreenView.setInAnimation(inFromRightAnimation());
		_wizardScreenView.setOutAnimation(outToLeftAnimation());
		_wizardScreenView.setDisplayedChild(_wizardScreenView
				.getDisplayedChild() + jumpIndex);
	}

	/**
	 * Moves back by jumpIndex children with left-to-right animations. From the company page (child
	 * 3), jumpIndex 2 skips the intermediate page (child 2) and lands on the login page (child 1).
	 */
	private static void showPreviousScreen(int jumpIndex) {
		_wizardScreenView.setInAnimation(inFromLeftAnimation());
		_wizardScreenView.setOutAnimation(outToRightAnimation());
		_wizardScreenView.setDisplayedChild(_wizardScreenView
				.getDisplayedChild() - jumpIndex);

	}

	// Terms of use screen of the Wizard
	protected static class TermOfUsePage extends ScreenWizardPage {
		/**
		 * One instance per process, created on first getInstance and reused by later wizard runs.
		 */
		private static ScreenWizardPage _instance = null;

		public static ScreenWizardPage getInstance() {
			if (_instance == null)
				_instance = new TermOfUsePage();

			return _instance;
		}

		/**
		 * Only switches mCurrentPage and shows the login page; that page's show advances the
		 * flipper.
		 */
		public void nextPressed() {
			mCurrentPage = StartUpLogin.getInstance();

			getWizardPageDisplayEventHandler().beforeDisplay(mCurrentPage);

			mCurrentPage.show();

			getWizardPageDisplayEventHandler().afterDisplay(mCurrentPage);
		}

		/**
		 * Back on the first page abandons the whole wizard instead of moving to another page.
		 */
		public void backPressed() {
			mCompletionHandler.wizardCancelled(true);
		}

		/**
		 * Only the SETUP_CONNECTION command advances; any other command string is ignored.
		 */
		public void commandPressed(String command) {
			if (StringUtils.equals(command, "SETUP_CONNECTION")) {
				nextPressed();
			}
		}

		public void show() {

			// Clearing the map leaves this page with no required fields.
			mRequiredPageFields.clear();

			Button setupButton = (Button) mInflatedLayout
					.findViewById(R.id.setup);
			setupButton.setOnClickListener(_buttonClickListener);
			// The setup button keeps its layout text unless the build configuration supplies its
			// own.
			if (CompilationConfiguration.getInstance()
					.setupButtonTextSpecified())
				setupButton.setText(CompilationConfiguration.getInstance()
						.getSetupButtonText());

			TextView termOfUseText = (TextView) mInflatedLayout
					.findViewById(R.id.TermsofUseText);
			termOfUseText.setMovementMethod(LinkMovementMethod.getInstance());
			// The auto-link mask is set before setText because TextView applies it when the text
			// is assigned; the LinkMovementMethod above makes those links respond to taps.
			termOfUseText.setAutoLinkMask(Linkify.WEB_URLS);
			// Customer-specific welcome message
			int resId = R.raw.welcome_msg;
			// A build configuration flag selects a different raw resource for the welcome text.
			if (CompilationConfiguration.isEsteeLaunderSpecialMonkey())
				resId = R.raw.welcome_msg_estee;
			termOfUseText.setText(RawResourcesReader.readAsSpannedText(
					_context, resId));
			ScrollView termOfUseScrollView = (ScrollView) mInflatedLayout
					.findViewById(R.id.termOfUseScrollView);
			termOfUseScrollView.setHorizontalFadingEdgeEnabled(false);
			// Fill-viewport stretches short terms text to the full scroll view height.
			termOfUseScrollView.setFillViewport(true);

		}

		public void screenOrientationChange() {

			LinearLayout termOfUsePageLayout = (LinearLayout) mInflatedLayout
					.findViewById(R.id.termsOfUsePageLayout);
			// Reassigns the background drawable and invalidates so it is redrawn at the new
			// orientation's size.
			termOfUsePageLayout.setBackgroundDrawable(_context.getResources()
					.getDrawable(R.drawable.login_background));
			termOfUsePageLayout.invalidate();

		}

		public void allFieldsEntered(boolean fieldsCompleted) {
		}

	}

	// STARTUP SELECTION SCREEN of the Wizard. Display entry points of demo and
	// normal startup
	protected static class StartUpLogin extends ScreenWizardPage {
		private static ScreenWizardPage _instance = null;
		private Button createDemoAccountButton;
		/**
		 * Text color captured in show before the button is grayed, so allFieldsEntered can restore
		 * it once all fields are filled.
		 */
		private int _loginButtonDefaultTextColor;

		public static ScreenWizardPage getInstance() {
			if (_instance == null)
				_instance = new StartUpLogin();

			return _instance;
		}

		/**
		 * Hides the keyboard before completing, so the IME does not stay over whatever the host
		 * shows next.
		 */
		public void nextPressed() {
			hideSoftKeyboard();
			_startNormally = true;
			mCompletionHandler.wizardCompleted(false);
		}

		public void backPressed() {

			mCompletionHandler.wizardCancelled(true);

		}

		public void commandPressed(String command) {
			// Starting the demo path first removes persisted demo-creation flags and empties any
			// company form values left from an earlier attempt, then opens the intermediate page.
			if (StringUtils.equals(command, "DEMO_STARTUP")) {
				clearDemoStatus();
				clearCompanyCreationFields();
				mCurrentPage = UselessIntermediatePage.getInstance();

				getWizardPageDisplayEventHandler().beforeDisplay(mCurrentPage);

				mCurrentPage.show();

				getWizardPageDisplayEventHandler().afterDisplay(mCurrentPage);

			}

		}

		public void allFieldsEntered(boolean fieldsCompleted) {
			// The button state follows the flag: true enables it in the captured default color,
			// false disables it and grays the text.
			_loginButton.setEnabled(fieldsCompleted);
			if (fieldsCompleted)
				_loginButton.setTextColor(_loginButtonDefaultTextColor);
			else
				_loginButton.setTextColor(Color.GRAY);

		}

		public void show() {

			// These three keys make up the login page's required set; CreateCompany.backPressed
			// restores the same set when returning here.
			mRequiredPageFields.clear();
			mRequiredPageFields.put("SERVERNAME", "");
			mRequiredPageFields.put("USERNAME", "");
			mRequiredPageFields.put("PASSWORD", "");

			_loginButton = (Button) mInflatedLayout
					.findViewById(R.id.setupWizardNextButton);
			_loginButton.setOnClickListener(_buttonClickListener);
			// The login button starts disabled and gray until allFieldsEntered reports every
			// required field filled.
			_loginButton.setEnabled(false);
			final ColorStateList colors = _loginButton.getTextColors();
			_loginButtonDefaultTextColor = colors.getDefaultColor();
			_loginButton.setTextColor(Color.GRAY);

			createDemoAccountButton = (Button) mInflatedLayout
					.findViewById(R.id.startDemoWizardNextButton);
			createDemoAccountButton.setOnClickListener(_buttonClickListener);

			_serverNameEditView = (TextView) mInflatedLayout
					.findViewById(R.id.FirstTimeSetup_ServerNamePage_ServerName);
			_userNameEditView = (TextView) mInflatedLayout
					.findViewById(R.id.FirstTimeSetup_ServerNamePage_UserName);
			_passwordEditView = (TextView) mInflatedLayout
					.findViewById(R.id.FirstTimeSetup_ServerNamePage_Password);

			// Each field gets the base class's InputFieldTextWatcher, which runs on every edit of
			// that field.
			_serverNameEditView
					.addTextChangedListener(new InputFieldTextWatcher(
							_serverNameEditView));
			_userNameEditView.addTextChangedListener(new InputFieldTextWatcher(
					_userNameEditView));
			_passwordEditView.addTextChangedListener(new InputFieldTextWatcher(
					_passwordEditView));

			// Initial values are assigned after the watchers are attached, so setting prefilled
			// text fires them like typed input.
			assignInitialValues();

			// Customer-specific login screen
			if (CompilationConfiguration.isEsteeLaunderSpecialMonkey()) {
				// With this build flag the server name row is hidden but still filled from the
				// configured login URL, so SERVERNAME is supplied without user input. Captions,
				// hints and button text are replaced with fixed strings, and an extra note is
				// shown.
				LinearLayout serverNameInputGroup = (LinearLayout) mInflatedLayout
						.findViewById(R.id.FirstTimeSetup_ServerNamePage_ServerNameInputGroup);
				serverNameInputGroup.setVisibility(View.GONE);

				_serverNameEditView.setText(CompilationConfiguration
						.getInstance().getLoginServerURL());
				TextView userNameCaption = (TextView) mInflatedLayout
						.findViewById(R.id.user_name_caption);
				userNameCaption.setText("Αριθμός Κάρτας Μέλους");
				_userNameEditView.setHint("Εισάγετε αριθμό κάρτας");
				TextView passwordCaption = (TextView) mInflatedLayout
						.findViewById(R.id.password_caption);
				passwordCaption.setText("Κινητό Τηλέφωνο (*)");
				_passwordEditView.setHint("Εισάγετε αριθμό τηλεφώνου");
				_loginButton.setText("Go");

				LinearLayout extraTextGroup = (LinearLayout) mInflatedLayout
						.findViewById(R.id.FirstTimeSetup_ServerNamePage_ExtraText);
				extraTextGroup.setVisibility(View.VISIBLE);
				TextView extraText = (TextView) mInflatedLayout
						.findViewById(R.id.loginScreenExtraText);
				extraText
						.setText("(*) Εάν δεν έχετε δηλώσει κινητό τηλέφωνο"
								+ ",παρακαλούμε επικοινωνήστε με το κατάστημα εγγραφής σας στο Privileges Club (κατάστημα που ανοίξατε την κάρτα σας)");
			}

			// Advances exactly one child, so the login page is child 1 whether the wizard started
			// on the terms page or directly.
			showNextScreen();

		}

		public void screenOrientationChange() {
			LinearLayout workGroupPageLayout = (LinearLayout) mInflatedLayout
					.findViewById(R.id.FirstTimeSetup_ServerNamePage);
			workGroupPageLayout.setBackgroundDrawable(_context.getResources()
					.getDrawable(R.drawable.login_background));
			workGroupPageLayout.invalidate();

		}

		private void hideSoftKeyboard() {
			// Each field's window token is passed in turn to the input method service to close the
			// soft keyboard.
			InputMethodManager imm = (InputMethodManager) _context
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(_serverNameEditView.getWindowToken(),
					0);
			imm.hideSoftInputFromWindow(_userNameEditView.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(_passwordEditView.getWindowToken(), 0);

		}

		private void assignInitialValues() {
			// Only keys present in the initial-values map are applied; each value is cast to
			// CharSequence before being set as text.
			if (_inputFieldsInitialValues != null) {
				if (_inputFieldsInitialValues.containsKey("SERVERNAME"))
					_serverNameEditView
							.setText((CharSequence) _inputFieldsInitialValues.get("SERVERNAME"));

				if (_inputFieldsInitialValues.containsKey("USERNAME"))
					_userNameEditView
							.setText((CharSequence) _inputFieldsInitialValues.get("USERNAME"));

				if (_inputFieldsInitialValues.containsKey("PASSWORD"))
					_passwordEditView
							.setText((CharSequence) _inputFieldsInitialValues.get("PASSWORD"));
			}
		}

		private static void clearDemoStatus() {
			// Removes six demo-creation status keys from the private AppData preferences; commit
			// writes them synchronously before the next page is shown.
			SharedPreferences appPreferences = DataToolProvider
					.getSharedPreferences(_context, "AppData", Context.MODE_PRIVATE);
			SharedPreferences.Editor settingsEditor = appPreferences.edit();

			settingsEditor.remove("cloudcompanycreationpending");
			settingsEditor
					.remove("cloudcompanycreationcompleted");
			settingsEditor.remove("cloudcompanycreationfailed");
			settingsEditor
					.remove("cloudcompanycreationcheckfailed");
			settingsEditor
					.remove("cloudcompanyautologininprogress");
			settingsEditor
					.remove("cloudcompanycreationresumefromcheck");

			settingsEditor.commit();
		}

		private void clearCompanyCreationFields() {
			// Setting each field to empty also fires its attached watchers, e.g. the email watcher
			// removes its stored value and the company-name watcher cancels any pending domain
			// check.
			if (_firstname_text != null)
				_firstname_text.setText("");

			if (_lastname_text != null)
				_lastname_text.setText("");

			if (_mobile_number_text != null)
				_mobile_number_text.setText("");

			if (_contact_email_text != null)
				_contact_email_text.setText("");

			if (_company_name_text != null)
				_company_name_text.setText("");

			if (_domain_name_text != null)
				_domain_name_text.setText("");

			if (_username_text != null)
				_username_text.setText("");

			if (_password_text != null)
				_password_text.setText("");

			// The progress bar is hidden because any availability check it showed belonged to the
			// cleared company name.
			if (_check_availability_progressBar != null)
				_check_availability_progressBar.setVisibility(View.INVISIBLE);

		}

	}

	// Intermediate screen of the Wizard. Displays the free account web page
	protected static class UselessIntermediatePage extends ScreenWizardPage {
		private static ScreenWizardPage _instance = null;

		public static ScreenWizardPage getInstance() {
			if (_instance == null)
				_instance = new UselessIntermediatePage();

			return _instance;
		}

		/**
		 * Only switches mCurrentPage and shows the company page; CreateCompany.show advances the
		 * flipper.
		 */
		public void nextPressed() {

			mCurrentPage = CreateCompany.getInstance();

			getWizardPageDisplayEventHandler().beforeDisplay(mCurrentPage);

			mCurrentPage.show();

			getWizardPageDisplayEventHandler().afterDisplay(mCurrentPage);

		}

		public void backPressed() {

			// Returns one child to the login page without calling its show, so the login fields
			// keep their text and watchers.
			mCurrentPage = StartUpLogin.getInstance();

			showPreviousScreen(1);

		}

		/**
		 * Ignores every command; its buttons reach it through the shared click listener.
		 */
		public void commandPressed(String command) {

		}

		public void allFieldsEntered(boolean fieldsCompleted) {
		}

		/**
		 * Configures the web view to fit the page width, with zoom disabled and JavaScript
		 * enabled, and loads a fixed account page. setDisplayZoomControls is called only on API 11
		 * and above, where that method exists.
		 */
		@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
		public void show() {
			WebView newAccountWebview = (WebView) mInflatedLayout
					.findViewById(R.id.newAccountWebview);
			/* enable javascript */
			newAccountWebview.getSettings().setJavaScriptEnabled(true);

			newAccountWebview.getSettings().setLoadWithOverviewMode(true);
			newAccountWebview.getSettings().setUseWideViewPort(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				newAccountWebview.getSettings().setDisplayZoomControls(false);
			}

			newAccountWebview.getSettings().setSupportZoom(false);

			newAccountWebview.loadUrl("http://www.vendor.example/247/freeaccount.html");

			newAccountWebview
					.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

			TextView backToSelectionPageButton = (TextView) mInflatedLayout
					.findViewById(R.id.DemoBackButton);
			backToSelectionPageButton.setOnClickListener(_buttonClickListener);

			TextView createDemoAccountButton = (TextView) mInflatedLayout
					.findViewById(R.id.DemoNextButton);
			createDemoAccountButton.setOnClickListener(_buttonClickListener);

			// A jump of 1 moves from the login page (child 1) to this page (child 2).
			showNextScreen(1);

		}

		public void screenOrientationChange() {

			LinearLayout termOfUsePageLayout = (LinearLayout) mInflatedLayout
					.findViewById(R.id.termsOfUsePageLayout);
			termOfUsePageLayout.setBackgroundDrawable(_context.getResources()
					.getDrawable(R.drawable.login_background));
			termOfUsePageLayout.invalidate();

		}

	}

	// Company Creation Screen of the Wizard
	@SuppressLint("ResourceAsColor")
	protected static class CreateCompany extends ScreenWizardPage implements
			DomainNameValidationEventHandler,
			ServerCapabilitiesDiscoveryEventHandler {
		/**
		 * Singleton like the other pages, so listeners and the cached button color survive going
		 * back and forward.
		 */
		private static ScreenWizardPage _instance = null;

		private Spinner _state_spinner;

		private Button submitButton;
		/**
		 * The default text color is read only once, guarded by the flag, because every later show
		 * finds the button already grayed.
		 */
		private int _submitButtonDefaultTextColor;
		private boolean _submitButtonDefaultTextColorRead;

		private static final int CHECK_DOMAIN_AVAILABILITY = 1;
		/**
		 * Idle delay in milliseconds after the last valid company-name edit before the domain
		 * check starts.
		 */
		private static final long IDLE_TIME_BEFORE_DOMAIN_CHECK = 2000L;

		private TextView _state_text;

		private EmailAddressValidator _emailAddressValidator;

		/**
		 * Remembers which EditText received the watchers, so showing the page again over the same
		 * views does not stack duplicate watchers.
		 */
		private EditText _watchedFirstnameText;

		public static ScreenWizardPage getInstance() {
			if (_instance == null)
				_instance = new CreateCompany();

			return _instance;
		}

		public void nextPressed() {
			hideSoftKeyboard();
			// False selects the demo account launcher in getApplicationLauncher.
			_startNormally = false;
			mCompletionHandler.wizardCompleted(false);
		}

		public void backPressed() {
			// Going back discards every collected company value and restores the login page's
			// three required keys directly, because the login page's show is not called again.
			mRequiredPageFields.clear();
			mInputFieldsDataStorage.clear();

			mRequiredPageFields.put("SERVERNAME", "");
			mRequiredPageFields.put("USERNAME", "");
			mRequiredPageFields.put("PASSWORD", "");

			if (_serverNameEditView != null)
				_serverNameEditView.setText("");

			if (_userNameEditView != null)
				_userNameEditView.setText("");

			if (_passwordEditView != null)
				_passwordEditView.setText("");

			// The login fields were just blanked, so the login button is disabled and grayed to
			// match.
			if (_loginButton != null) {
				_loginButton.setEnabled(false);
				_loginButton.setTextColor(Color.GRAY);
			}
			mCurrentPage = StartUpLogin.getInstance();

			// A jump of 2 moves from the company page (child 3) back to the login page (child 1).
			showPreviousScreen(2);

		}

		public void commandPressed(String command) {

			if (StringUtils.equals(command, "SUBMIT")) {
				// Submission needs a network connection; without one a toast is shown and the
				// wizard stays on this page.
				if (ConnectivityInfo.hasNetworkConnectivity()) {
					nextPressed();
				} else {// Show network connection not available
					Toast.makeText(
							_context,
							_context.getString(R.string.NO_CONNECTION_AT_ALL),
							Toast.LENGTH_LONG).show();
				}
			}

		}

		public void allFieldsEntered(boolean fieldsCompleted) {
			submitButton.setEnabled(fieldsCompleted);
			if (fieldsCompleted) {
				submitButton.setTextColor(_submitButtonDefaultTextColor);
			} else
				submitButton.setTextColor(Color.GRAY);
		}

		// Delay checking domain availability by IDLE_TIME_BEFORE_DOMAIN_CHECK
		// milliseconds when the user stops typing on the company name field
		@SuppressLint("HandlerLeak")
		private Handler _delayedDomainCheckHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Only CHECK_DOMAIN_AVAILABILITY is handled; any other message code is ignored.
				switch (msg.what) {
				case CHECK_DOMAIN_AVAILABILITY:
					Timber.d("handleMessage : msg CHECK_DOMAIN_AVAILABILITY posted - checking ...");
					startDomainNameCheckAvailability();
					break;
				}
			}
		};

		private class EmailFieldTextWatcher implements TextWatcher {
			private TextView _inputView;

			public EmailFieldTextWatcher(TextView inputView) {
				_inputView = inputView;
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// The field's tag supplies the key under which its value is stored in the Bundle.
				String inputFieldName = (String) _inputView.getTag();
				String inputFieldValue = _inputView.getText().toString();

				// Whitespace-only input counts as empty, e.g. "   " removes the key instead of
				// storing it.
				if ((inputFieldValue != null)
						&& (inputFieldValue.trim().length() > 0)) {
					// An address the validator rejects gets the yellow background and its stored
					// value removed, so a previously valid address does not remain stored.
					if (!_emailAddressValidator.isValid(inputFieldValue)) {
						DefaultDemoSetupWizard._contact_email_text
								.setBackgroundResource(R.drawable.textfield_activated_holo_yellow);

						if (mInputFieldsDataStorage != null)
							mInputFieldsDataStorage.remove(inputFieldName);

					} else {
						if (inputFieldValue.length() > 0) {
							DefaultDemoSetupWizard._contact_email_text
									.setBackgroundResource(R.drawable.textfield_activated_holo_green);
						} else {
							DefaultDemoSetupWizard._contact_email_text
									.setBackgroundResource(R.drawable.textfield_activated_holo_yellow);
						}

						if (mInputFieldsDataStorage != null) {
							mInputFieldsDataStorage.putString(inputFieldName,
									inputFieldValue);
						}
					}
				} else if (mInputFieldsDataStorage != null) {
					mInputFieldsDataStorage.remove(inputFieldName);
				}

				// Required fields are rechecked after every change, so the submit button follows
				// the email's validity.
				checkIfAllRequiredFieldsAreEntered();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		}

		private class CompanyNameTextWatcher implements TextWatcher {

			// Per RFC 952
			private String _validRFC952HostnameRegex = "^(([a-zA-Z]|[a-zA-Z][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*"
					+ "([A-Za-z]|[A-Za-z][A-Za-z0-9\\-]*[A-Za-z0-9])$";

			private TextView _inputView;
			private Pattern _hostnamePattern;

			public CompanyNameTextWatcher(TextView inputView) {
				_inputView = inputView;
				try {
					_hostnamePattern = Pattern
							.compile(_validRFC952HostnameRegex);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			private boolean validateHostname(String hostname) {
				Matcher matcher = _hostnamePattern.matcher(hostname);
				return matcher.matches();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// The candidate domain is the typed name plus the configured cloud server domain
				// suffix.
				String inputFieldValue = _inputView.getText().toString();

				String domainName = inputFieldValue
						+ CompilationConfiguration.getCloudServerDomain();
				boolean _proceedWithdomainAvailabilityCheck = false;

				// An empty name turns yellow here and also fails the pattern below, so it also
				// clears the domain field.
				if (inputFieldValue.length() == 0) {
					_company_name_text
							.setBackgroundResource(R.drawable.textfield_activated_holo_yellow);
				}
				// Names that fail the pattern or exceed 255 characters clear the domain field and
				// schedule no check.
				if (!validateHostname(inputFieldValue)) {
					_domain_name_text.setText("");
					_company_name_text
							.setBackgroundResource(R.drawable.textfield_activated_holo_yellow);
				} else if (inputFieldValue.length() > 255) {
					_domain_name_text.setText("");
					_company_name_text
							.setBackgroundResource(R.drawable.textfield_activated_holo_yellow);
				} else {
					// A valid name is not colored green here; only a successful availability check
					// does that.
					_domain_name_text.setText(domainName);
					_proceedWithdomainAvailabilityCheck = true;
				}
				// DOMAIN_NAME is removed on every keystroke, so an earlier availability result
				// never stands for a changed name; only onDomainNameValidationPerformed stores it
				// again.
				mInputFieldsDataStorage.remove("DOMAIN_NAME");
				checkIfAllRequiredFieldsAreEntered();

				// we need to reset at each keyboard hit... assuming company
				// name is changing until user stops typing - check availability
				// of domain with a delay
				if (_proceedWithdomainAvailabilityCheck) {
					// Only the length of the passed value matters; the check itself reads the
					// domain field when it eventually runs.
					cacheCompanyNameForDomainCheck(domainName);
				} else {
					cancelAllPendingDomainChecks();
				}

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		}

		/**
		 * Adds field coloring on top of the base watcher's behaviour, which runs first through
		 * super.onTextChanged.
		 */
		private class ColorFieldsWatcher extends InputFieldTextWatcher {

			private TextView _inputView;

			public ColorFieldsWatcher(TextView inputView) {
				super(inputView);
				_inputView = inputView;
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				super.onTextChanged(s, start, before, count);
				String inputFieldName = (String) _inputView.getTag();
				String inputFieldValue = _inputView.getText().toString();

				// The tag selects which field to color: green when non-empty, yellow when empty;
				// tags not listed here get no coloring.
				if ((inputFieldValue != null)
						&& (inputFieldName.equals("COMPANY_FIRSTNAME"))) {
					if (inputFieldValue.length() > 0) {
						_firstname_text
								.setBackgroundResource(R.drawable.textfield_activated_holo_green);
					} else {
						_firstname_text
								.setBackgroundResource(R.drawable.textfield_activated_holo_yellow);
					}

				}

				if ((inputFieldValue != null)
						&& (inputFieldName.equals("COMPANY_LASTNAME"))) {
					if (inputFieldValue.length() > 0) {
						_lastname_text
								.setBackgroundResource(R.drawable.textfield_activated_holo_green);
					} else {
						_lastname_text
								.setBackgroundResource(R.drawable.textfield_activated_holo_yellow);
					}

				}

				if ((inputFieldValue != null)
						&& (inputFieldName.equals("COMPANY_MOBILE_NUMBER"))) {
					if (inputFieldValue.length() > 0) {
						_mobile_number_text
								.setBackgroundResource(R.drawable.textfield_activated_holo_green);
					} else {
						_mobile_number_text
								.setBackgroundResource(R.drawable.textfield_activated_holo_yellow);
					}

				}

				if ((inputFieldValue != null)
						&& (inputFieldName.equals("COMPANY_USERNAME"))) {
					if (inputFieldValue.length() > 0) {
						_username_text
								.setBackgroundResource(R.drawable.textfield_activated_holo_green);
					} else {
						_username_text
								.setBackgroundResource(R.drawable.textfield_activated_holo_yellow);
					}

				}

				if ((inputFieldValue != null)
						&& (inputFieldName.equals("COMPANY_PASSWORD"))) {
					if (inputFieldValue.length() > 0) {
						_password_text
								.setBackgroundResource(R.drawable.textfield_activated_holo_green);
					} else {
						_password_text
								.setBackgroundResource(R.drawable.textfield_activated_holo_yellow);
					}

				}

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		}

		@SuppressLint("NewApi")
		public void show() {

			// Eight required keys, including DOMAIN_NAME, which this file stores only from a
			// successful availability check.
			mRequiredPageFields.clear();
			mRequiredPageFields.put("COMPANY_FIRSTNAME", "");
			mRequiredPageFields.put("COMPANY_LASTNAME", "");
			mRequiredPageFields.put("COMPANY_MOBILE_NUMBER", "");
			mRequiredPageFields.put("COMPANY_EMAIL", "");
			mRequiredPageFields.put("COMPANY_NAME", "");
			mRequiredPageFields.put("DOMAIN_NAME", "");
			mRequiredPageFields.put("COMPANY_USERNAME", "");
			mRequiredPageFields.put("COMPANY_PASSWORD", "");

			_firstname_text = (EditText) mInflatedLayout
					.findViewById(R.id.firstname_text);
			_lastname_text = (EditText) mInflatedLayout
					.findViewById(R.id.lastname_text);
			TextView country_text = (TextView) mInflatedLayout
					.findViewById(R.id.country_text);
			_country_spinner = (Spinner) mInflatedLayout
					.findViewById(R.id.country_spinner);
			_mobile_number_text = (EditText) mInflatedLayout
					.findViewById(R.id.mobile_number_text);

			_contact_email_text = (EditText) mInflatedLayout
					.findViewById(R.id.contact_email_text);
			_emailAddressValidator = new EmailAddressValidator();

			_company_name_text = (EditText) mInflatedLayout
					.findViewById(R.id.company_name_text);
			_domain_name_text = (EditText) mInflatedLayout
					.findViewById(R.id.domain_name_text);
			_username_text = (EditText) mInflatedLayout
					.findViewById(R.id.username_text);
			_password_text = (EditText) mInflatedLayout
					.findViewById(R.id.password_text);
			_check_availability_progressBar = (ProgressBar) mInflatedLayout
					.findViewById(R.id.check_availability_progressBar);
			_check_availability_progressBar.setVisibility(View.INVISIBLE);

			_state_text = (TextView) mInflatedLayout
					.findViewById(R.id.state_text);
			_state_spinner = (Spinner) mInflatedLayout
					.findViewById(R.id.state_spinner);
			// The country and state rows are hidden, but their spinners are still populated and
			// their selections still write COUNTRY_CODE and STATE.
			_state_text.setVisibility(View.GONE);
			_state_spinner.setVisibility(View.GONE);
			country_text.setVisibility(View.GONE);
			_country_spinner.setVisibility(View.GONE);

			_domain_suffix = (TextView) mInflatedLayout
					.findViewById(R.id.domain_suffix);
			_domain_suffix.setText(CompilationConfiguration
					.getCloudServerDomain());

			submitButton = (Button) mInflatedLayout
					.findViewById(R.id.setupWizardSubmitButton);
			submitButton.setOnClickListener(_buttonClickListener);
			submitButton.setEnabled(false);

			final ArrayList<String> deviceAvailableLocales = new ArrayList<String>();
			// Get the ISO countries
			final String[] countries = Locale.getISOCountries();

			// Each entry is the ISO code, a hyphen and the display name in the default locale,
			// e.g. "US-United States" in an English locale.
			for (String countryCode : countries) {
				Locale locale = new Locale("", countryCode);
				deviceAvailableLocales.add((locale.getCountry() + "-" + locale
						.getDisplayCountry()));
			}

			// ISO state code or "NON-US": Outside of the US, no state
			// applicable.
			mInputFieldsDataStorage.putString("STATE", "");

			final ArrayAdapter<String> availableLocalesAdapter = new ArrayAdapter<String>(
					_context, android.R.layout.simple_spinner_item,
					deviceAvailableLocales);

			availableLocalesAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			_country_spinner.setAdapter(availableLocalesAdapter);
			_country_spinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {

							// ISO country codes contain no hyphen, so the first split part is
							// always the code even if the display name contains one.
							final String[] parts = _country_spinner
									.getItemAtPosition(position).toString()
									.split("-");
							final String countryCode = parts[0];

							mInputFieldsDataStorage.putString("COUNTRY_CODE",
									countryCode);

							// US selects the first state and shows the state row; any other
							// country hides it and stores "NON-US" as STATE.
							if (StringUtils.startsWithIgnoreCase(
									deviceAvailableLocales.get(position),
									"US-")) {
								setStatesSpinnerVisibility(true);
								_state_spinner.setSelection(0);
							} else {
								setStatesSpinnerVisibility(false);

								// No state
								mInputFieldsDataStorage.putString("STATE",
										"NON-US");

							}

						}

						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

			// The device's country is formatted like the list entries so indexOf can preselect it;
			// if it is not found, the spinner keeps its default first item.
			final String deviceLocale = _context.getResources()
					.getConfiguration().locale.getCountry()
					+ "-"
					+ _context.getResources().getConfiguration().locale
							.getDisplayCountry();
			final int position = deviceAvailableLocales.indexOf(deviceLocale);
			if (position != -1)
				_country_spinner.setSelection(position);

			final String[] statesArray = _context.getResources()
					.getStringArray(R.array.states);

			final ArrayAdapter<String> statesSpinnerArrayAdapter = new ArrayAdapter<String>(
					_context, android.R.layout.simple_spinner_item, statesArray);

			statesSpinnerArrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			_state_spinner.setAdapter(statesSpinnerArrayAdapter);

			_state_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					// Stores the part of the selected state entry before its first hyphen as
					// STATE.
					final String statesCode = _state_spinner
							.getItemAtPosition(position).toString()
							.split("-")[0];

					mInputFieldsDataStorage.putString("STATE", statesCode);

				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Preselecting the first state gives STATE a value from the states list before the
			// user picks one.
			_state_spinner.setSelection(0);

			if (!_submitButtonDefaultTextColorRead) {
				_submitButtonDefaultTextColor = submitButton.getTextColors()
						.getDefaultColor();
				_submitButtonDefaultTextColorRead = true;
			}
			// Submit starts disabled and gray; allFieldsEntered restores the captured color once
			// all required keys are present.
			submitButton.setTextColor(Color.GRAY);

			if (_watchedFirstnameText != _firstname_text) {
				_watchedFirstnameText = _firstname_text;
				// First name, last name, mobile, user name and password each get the base watcher
				// plus coloring. The email field gets only the email watcher, which stores its own
				// value. The company name gets the base watcher plus the domain-scheduling
				// watcher.
				_firstname_text.addTextChangedListener(new InputFieldTextWatcher(
						_firstname_text));
				_firstname_text.addTextChangedListener(new ColorFieldsWatcher(
						_firstname_text));

				_lastname_text.addTextChangedListener(new InputFieldTextWatcher(
						_lastname_text));
				_lastname_text.addTextChangedListener(new ColorFieldsWatcher(
						_lastname_text));

				_mobile_number_text
						.addTextChangedListener(new InputFieldTextWatcher(
								_mobile_number_text));
				_mobile_number_text.addTextChangedListener(new ColorFieldsWatcher(
						_mobile_number_text));

				_contact_email_text
						.addTextChangedListener(new EmailFieldTextWatcher(
								_contact_email_text));

				_company_name_text
						.addTextChangedListener(new InputFieldTextWatcher(
								_company_name_text));
				_company_name_text.addTextChangedListener(new CompanyNameTextWatcher(
						_company_name_text));

				_username_text.addTextChangedListener(new InputFieldTextWatcher(
						_username_text));
				_username_text.addTextChangedListener(new ColorFieldsWatcher(
						_username_text));

				_password_text.addTextChangedListener(new InputFieldTextWatcher(
						_password_text));
				_password_text.addTextChangedListener(new ColorFieldsWatcher(
						_password_text));
			}

			ScrollView createCompanyScrollView = (ScrollView) mInflatedLayout
					.findViewById(R.id.createCompanyScrollView);
			// setOverScrollMode available with API 9
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				createCompanyScrollView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
			}
			createCompanyScrollView.setVerticalFadingEdgeEnabled(true);
			// With fill-viewport off, the form scrolls at its natural height instead of stretching
			// to the scroll view.
			createCompanyScrollView.setFillViewport(false);

			// Advances from the intermediate page (child 2) to this page (child 3).
			showNextScreen();

		}

		/**
		 * GONE rather than INVISIBLE, so the hidden state row takes no space in the layout.
		 */
		private void setStatesSpinnerVisibility(boolean isVisible) {
			if (isVisible) {
				_state_text.setVisibility(View.VISIBLE);
				_state_spinner.setVisibility(View.VISIBLE);
			} else {
				_state_text.setVisibility(View.GONE);
				_state_spinner.setVisibility(View.GONE);
			}
		}

		public void screenOrientationChange() {

		}

		private void hideSoftKeyboard() {
			InputMethodManager imm = (InputMethodManager) _context
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			// These fields are assigned in show, so this runs only after the page has been
			// displayed.
			imm.hideSoftInputFromWindow(_firstname_text.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(_lastname_text.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(_country_spinner.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(_mobile_number_text.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(_contact_email_text.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(_company_name_text.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(_domain_name_text.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(_username_text.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(_password_text.getWindowToken(), 0);

		}

		private void checkDomainAvailability() {
			// The worker reports back to this page's callbacks; the domain sent is whatever the
			// domain field holds when the check starts.
			DomainNameValidationWorker domainNameValidationWorker = new DomainNameValidationWorker(
					this);
			domainNameValidationWorker.execute(_domain_name_text.getText()
					.toString());

		}

		public void onDomainNameValidationPerformed(
				DomainNameValidationStatus domainNameStatus) {
			Timber.d("Company domain availability check performed status["
					+ domainNameStatus.getStatus().toString() + "] message:"
					+ domainNameStatus.getErrorMessage());

			if (domainNameStatus.getStatus() == DomainNameValidationStatus.DomainNameValidationResult.DomainNameAvailable) {
				// Stores the domain field's current text as DOMAIN_NAME and rechecks required
				// fields, which can enable submit.
				if (mInputFieldsDataStorage != null) {
					mInputFieldsDataStorage.putString("DOMAIN_NAME",
							_domain_name_text.getText().toString());
					checkIfAllRequiredFieldsAreEntered();
				}
				_company_name_text.setError(null);
				// Green only if the company name is still non-empty when the result arrives; an
				// emptied field stays yellow.
				if (_company_name_text.getText().toString().length() > 0)
					_company_name_text
							.setBackgroundResource(R.drawable.textfield_activated_holo_green);
				else
					_company_name_text
							.setBackgroundResource(R.drawable.textfield_activated_holo_yellow);// Set
																								// to
																								// Yellow

				_check_availability_progressBar.setVisibility(View.INVISIBLE);
			} else {
				Timber.d("Requested company domain is not available");

				// An unavailable domain removes DOMAIN_NAME, keeping submit disabled until a later
				// check succeeds.
				mInputFieldsDataStorage.remove("DOMAIN_NAME");

				_company_name_text
						.setBackgroundResource(R.drawable.textfield_activated_holo_yellow);// Set
																							// to
																							// Yellow
				_check_availability_progressBar.setVisibility(View.INVISIBLE);
			}

		}

		public void onDomainNameValidationFailed(
				DomainNameValidationStatus domainNameStatus) {
			// DOMAIN_NAME was already removed on the last keystroke, so a failed check leaves it
			// absent and shows the worker's message in an error dialog.
			_company_name_text
					.setBackgroundResource(R.drawable.textfield_activated_holo_yellow);// Set
																						// to
																						// Yellow
			Timber.d("Company domain availability check failed:"
					+ domainNameStatus.getErrorMessage());
			dismissProgessDialog();
			RuntimeDialogs.displayError(
					_context,
					_context.getString(R.string.CREATING_DEMO_ACCOUNT_ERROR_TITLE),
					domainNameStatus.getErrorMessage(), false,
					0, null);
			_check_availability_progressBar.setVisibility(View.INVISIBLE);
		}

		private void startDomainNameCheckAvailability() {
			// The spinner stays visible until a discovery or validation callback hides it.
			_check_availability_progressBar.setVisibility(View.VISIBLE);

			// Setup Demo URL
			SessionData.getInstance().setRegistrationServerName(
					CompilationConfiguration.getCloudServerDemoUrl());

			// The device identifier is the app version id string followed by the Android ID, e.g.
			// "v5" and "abc" give "v5abc".
			SessionData
					.getInstance()
					.setDeviceUniqueIdentifier(
							String.format(
									"%s%s",
									_context.getResources().getString(
											R.string.app_version_id),
									DeviceProperties.getAndroidId()));
			// Discover server capabilities
			ServerCapabilitiesDiscoveryWorker serverCapabilitiesDiscoveryTask = new ServerCapabilitiesDiscoveryWorker(
					this);
			// Discovery runs with no parameters, using the registration server set on SessionData;
			// its callbacks arrive on this page.
			serverCapabilitiesDiscoveryTask.execute(new Void[0]);
		}

		public void onServerCapabilitiesDiscoveryCompleted(
				String capabilitiesDiscoveryResultData) {

			// A null result or one that is only a newline (removeEnd strips a single trailing
			// "\n") reports the domain as unavailable and skips the domain check.
			if (capabilitiesDiscoveryResultData == null
					|| StringUtils.removeEnd(capabilitiesDiscoveryResultData, "\n").length() < 1) {
				_check_availability_progressBar.setVisibility(View.INVISIBLE);
				_company_name_text.setError(_context
						.getString(R.string.CREATING_DEMO_ACCOUNT_DOMAIN_NOT_AVAILABLE));
				return;
			}

			// The last character of the resultData string indicates whether
			// plain http should be used ('1') or https (any other value)
			String resultData = StringUtils.removeEnd(
					capabilitiesDiscoveryResultData, "\n");

			// Example: "abc1\n" becomes "abc1", so the flag is '1' and the token is "abc".
			char encriptionFlag = resultData.charAt(resultData.length() - 1);

			String token = StringUtils.substring(resultData, 0,
					resultData.length() - 1);

			boolean useSSl = true;
			boolean useMobileEncription = true;

			// Every branch leaves OTA encryption on; only flag '1' turns HTTPS off.
			if (encriptionFlag == '0') {
				useSSl = true;
				useMobileEncription = true;
			} else if (encriptionFlag == '1') {
				useSSl = false;
				useMobileEncription = true;
			} else if (encriptionFlag == '2') {
				useSSl = true;
				useMobileEncription = useSSl;
			} else {
				useSSl = true;
				useMobileEncription = useSSl;
			}

			// These session settings are stored before checkDomainAvailability runs, so the domain
			// check runs after discovery has configured scheme and token.
			SessionData.getInstance().setUseHTTPSEncryption(useSSl);
			SessionData.getInstance().setUseOTAEncryption(useMobileEncription);
			SessionData.getInstance().setServerToken(token);

			if (useSSl) {
				SessionData.getInstance().setURLScheme("https");
			} else {
				SessionData.getInstance().setURLScheme("http");
			}

			// Verify domain name availability
			checkDomainAvailability();
		}

		public void onServerCapabilitiesDiscoveryError(
				ServerCapabilitiesDiscoveryStatus discoveryStatus) {
			// Message order: a NetworkError status gets the airplane-mode or no-connection string;
			// otherwise the status's own message if it has one, else the default
			// domain-not-available string.
			dismissProgessDialog();

			String errorMessage = _context
					.getString(R.string.CREATING_DEMO_ACCOUNT_DOMAIN_NOT_AVAILABLE);

			if (discoveryStatus.getErrorMessage() != null)
				errorMessage = discoveryStatus.getErrorMessage();

			if (discoveryStatus.getStatus() == ServerCapabilitiesDiscoveryStatus.DiscoveryResult.NetworkError) {
				if (ConnectivityInfo.isAirplaneModeOn()) {
					errorMessage = _context.getResources().getString(
							R.string.NO_CONNECTION_DUE_TO_AIRPLANE_MODE);
				} else {
					errorMessage = _context.getResources().getString(
							R.string.NO_CONNECTION_AT_ALL);
				}
			}

			_check_availability_progressBar.setVisibility(View.INVISIBLE);
			// The error is shown on the company name field rather than in a dialog, so the user
			// can correct the name and retry.
			_company_name_text.setError(errorMessage);

		}

		private void cancelAllPendingDomainChecks() {
			// Removes only queued checks; a discovery or validation already running still delivers
			// its callback.
			_delayedDomainCheckHandler.removeMessages(CHECK_DOMAIN_AVAILABILITY);
		}

		private void cacheCompanyNameForDomainCheck(CharSequence charSequence) {
			// Debounce: each valid edit removes any queued check and posts a new one, e.g. typing
			// "a" at 0 s and "ac" at 0.5 s gives a single check at 2.5 s; empty input only
			// cancels.
			if (charSequence == null || charSequence.length() == 0) {
				_delayedDomainCheckHandler
						.removeMessages(CHECK_DOMAIN_AVAILABILITY);
			} else if (charSequence != null && charSequence.length() > 0) {
				_delayedDomainCheckHandler
						.removeMessages(CHECK_DOMAIN_AVAILABILITY);
				_delayedDomainCheckHandler
						.sendEmptyMessageDelayed(CHECK_DOMAIN_AVAILABILITY,
								IDLE_TIME_BEFORE_DOMAIN_CHECK);
			}

		}
	}

}
