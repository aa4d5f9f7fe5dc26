/*
 * Runs a multi-page first-run setup wizard inside one ViewFlipper, where the user either logs into
 * an existing server or fills a form to create a demo company account. startWizard picks the first
 * page: StartupSelectionPage, or LoginSignupPage if the selection screen is skipped. Each page
 * singleton sets mCurrentPage, declares its required keys in mRequiredPageFields, binds its views
 * and moves the flipper forward or back by a fixed number of children. Entered values collect in
 * the mInputFieldsDataStorage Bundle, which getApplicationLauncher passes to a launcher whose type
 * follows the static mStartNormally flag set by the page that completed. On the company form, a
 * valid company name schedules a delayed server capabilities discovery; its result configures
 * SessionData and then starts a domain availability check. getView must run before startWizard,
 * because startWizard and every page read mInflatedLayout and mContext.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.defaultsetupwizard;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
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

/**
 * The wizard pages are static nested classes that share this class's static widgets and flags. The
 * class implements the page display events so pages can reach beforeDisplay and afterDisplay
 * through getWizardPageDisplayEventHandler.
 */
public class DemoSetupWizard extends BaseScreenWizard implements ScreenWizardPage.ScreenWizardPageDisplayEvents
  {
  /**
   * True selects the full-config user authentication launcher in getApplicationLauncher, and
   * false, set only by CreateCompany.nextPressed, selects the demo account creation launcher.
   * Because it is static, its last value carries over to later wizard runs in the same process.
   */
  private static boolean                mStartNormally           = true;
  /**
   * Set by skipStartUpSelectionScreen and read in startWizard; nothing in this class sets it back
   * to false.
   */
  private static boolean                mSkipStartupSelectionScreen = false;
  /**
   * Holds every page screen as a child. Pages move relative to the selection screen at index s:
   * login is s+1, the intermediate info page is s+2 and the company form is s+3, which the jump
   * counts in the show and backPressed methods rely on.
   */
  private static ViewFlipper            mWizardView;
  /**
   * The Activity passed to getView; pages use it for resources, system services, toasts and
   * dialogs.
   */
  protected static Activity             mContext;
  /**
   * Created lazily by getLayoutInflater from mContext.
   */
  private static LayoutInflater         mInflater;

  // Field widgets
  private static EditText               mFirstNameView;
  private static EditText               mLastNameView;
  private static Spinner                mCountryView;
  private static EditText               mPhoneView;
  private static EditText               mEmailView;
  private static ProgressBar            mCheckAvailabilityProgressBar;
  /**
   * Assigned by StartUpLogin.show and cleared by StartupSelectionPage.clearLoginFields.
   * LoginSignupPage declares its own instance fields with the same names, and inside that class
   * those shadow these.
   */
  private static TextView               mServerView;
  private static TextView               mUsernameView;
  protected static TextView             mPasswordView;
  /**
   * These company-form widgets stay null until CreateCompany.show has run once, which is why
   * clearCompanyCreationFields checks each one for null.
   */
  private static EditText               mCompanyView;
  private static EditText               mDomainView;
  private static EditText               _username_text;
  private static EditText               _password_text;
  private static TextView               mDomainSuffixView;

  /**
   * Created on demand and set back to null on dismiss, so each show builds a fresh indicator.
   */
  private static ProgressIndicator      mProgressIndicator;

  /**
   * mContext must already be set by getView; otherwise LayoutInflater.from receives null.
   */
  public static LayoutInflater getLayoutInflater()
    {
    if (mInflater == null)
      {
      mInflater = LayoutInflater.from(mContext);
      }

    return mInflater;
    }

  /**
   * dismissProgessDialog always leaves mProgressIndicator null, so the check below always creates
   * a new indicator, and at most one dialog is up at a time.
   */
  private static void showCompanyCreationProgressDialog()
    {
    dismissProgessDialog();

    if (mProgressIndicator == null)
      {
      mProgressIndicator = new ProgressIndicator(mContext);
      }

    mProgressIndicator.showProgressDialog(mContext.getResources().getString(R.string.CREATE_DEMO_ACCOUNT_IN_PROGRESS));
    }

  /**
   * Null-safe, so the error callbacks can call it whether or not a dialog is showing.
   */
  private static void dismissProgessDialog()
    {
    if (mProgressIndicator != null)
      {
      mProgressIndicator.dismiss();
      mProgressIndicator = null;
      }
    }

  /**
   * Inflates the whole wizard layout with no parent and records this object as mWizardInstance,
   * which getWizardPageDisplayEventHandler later casts.
   */
  @Override
  public View getView(Activity context)
    {
    mContext = context;
    LayoutInflater inflater = LayoutInflater.from(context);
    mInflatedLayout = inflater.inflate(R.layout.demo_startup_wizard, null);
    mWizardInstance = this;
    return mInflatedLayout;
    }

  /**
   * Has effect only if called before startWizard, which is where the flag is read.
   */
  public void skipStartUpSelectionScreen()
    {
    mSkipStartupSelectionScreen = true;
    }

  /**
   * Replaces the data Bundle and the required-field map, so restarting the wizard discards all
   * earlier input.
   */
  @Override
  public void startWizard(ScreenWizard.WizardEvents completionHandler)
    {
    mWizardInstance = this;
    mCompletionHandler = completionHandler;

    mInputFieldsDataStorage = new Bundle();
    mRequiredPageFields = new HashMap<String, String>();

    // Needs mInflatedLayout from getView; without it this lookup fails.
    mWizardView = (ViewFlipper) mInflatedLayout.findViewById(R.id.demostartupWizardSteps);

    mWizardView.setInAnimation(inFromRightAnimation());
    mWizardView.setOutAnimation(outToLeftAnimation());

    // When skipped, the login/signup page takes the place of the selection screen as the first
    // page.
    if (mSkipStartupSelectionScreen == true)
      {
      Timber.d("[WIZARD] Skipping startup selection.");
      mCurrentPage = LoginSignupPage.getInstance();
      }
    else
      {
      Timber.d("[WIZARD] Starting first page.");
      mCurrentPage = StartupSelectionPage.getInstance();
      }

    // The same before, show, after sequence the pages use in their own nextPressed methods.
    beforeDisplay(mCurrentPage);
    mCurrentPage.show();
    afterDisplay(mCurrentPage);
    }

  /**
   * Meant to be called after a page reports completion, since mStartNormally is set just before
   * wizardCompleted. The launcher receives the same Bundle the pages filled.
   */
  @Override
  public ApplicationLauncher getApplicationLauncher()
    {
    ApplicationLauncher launcher = ApplicationLauncherFactory.createLauncher(mContext,
        mStartNormally ? ApplicationLauncherFactory.ApplicationLauncherType.UserAuthenticateFullConfig
            : ApplicationLauncherFactory.ApplicationLauncherType.CreateDemoAccountLauncher);

    launcher.setData(mInputFieldsDataStorage);
    return launcher;
    }

  /**
   * The cast holds because mWizardInstance is set to this wizard in getView and startWizard, and
   * the wizard implements the display events.
   */
  private static ScreenWizardPage.ScreenWizardPageDisplayEvents getWizardPageDisplayEventHandler()
    {
    return (ScreenWizardPage.ScreenWizardPageDisplayEvents) mWizardInstance;
    }

  /**
   * No-op hook; pages still call it around each show.
   */
  @Override
  public void beforeDisplay(ScreenWizardPage page)
    {
    }

  @Override
  public void afterDisplay(ScreenWizardPage page)
    {
    }

  /**
   * Forwards to whichever page mCurrentPage holds; each page reapplies its own background or does
   * nothing.
   */
  @Override
  public void screenOrientationChange()
    {
    mCurrentPage.screenOrientationChange();
    }

  /**
   * Each page decides whether back cancels the wizard or flips to an earlier screen.
   */
  @Override
  public void backKeyPressed()
    {
    mCurrentPage.backPressed();
    }

  /**
   * mPhoneView exists only after CreateCompany.show has run.
   */
  public void setMobilePhoneError(String message)
    {
    mPhoneView.setError(message);
    }

  /**
   * _password_text is the company-form password field, bound in CreateCompany.show.
   */
  public void setPassowrdError(String message)
    {
    _password_text.setError(message);
    }

  /**
   * Resets the animations to slide right-to-left before flipping, because showPreviousScreen may
   * have switched them.
   */
  private static void showNextScreen()
    {
    mWizardView.setInAnimation(inFromRightAnimation());
    mWizardView.setOutAnimation(outToLeftAnimation());
    mWizardView.showNext();
    }

  /**
   * Uses the mirrored animations so the screen slides in from the left.
   */
  private static void showPreviousScreen()
    {
    mWizardView.setInAnimation(inFromLeftAnimation());
    mWizardView.setOutAnimation(outToRightAnimation());
    mWizardView.showPrevious();
    }

  /**
   * Jumps by a relative offset. For example, from the selection screen at s, showNextScreen(2)
   * lands on s+2, the intermediate page. ViewAnimator wraps indices that fall past either end.
   */
  private static void showNextScreen(int jumpIndex)
    {
    mWizardView.setInAnimation(inFromRightAnimation());
    mWizardView.setOutAnimation(outToLeftAnimation());
    mWizardView.setDisplayedChild(mWizardView.getDisplayedChild() + jumpIndex);
    }

  /**
   * For example, from the company form at s+3, showPreviousScreen(3) returns to the selection
   * screen at s.
   */
  private static void showPreviousScreen(int jumpIndex)
    {
    mWizardView.setInAnimation(inFromLeftAnimation());
    mWizardView.setOutAnimation(outToRightAnimation());
    mWizardView.setDisplayedChild(mWizardView.getDisplayedChild() - jumpIndex);
    }

  /**
   * Login/signup page used as the first page when the selection screen is skipped; it completes
   * the wizard through the LOGIN command.
   */
  protected static class LoginSignupPage extends ScreenWizardPage {
    /**
     * Lazily created singleton; its field values persist across wizard runs.
     */
    private static LoginSignupPage mInstance;
    private EditText mServerView;
    private EditText mUsernameView;
    private EditText mPasswordView;
    private Button mLoginButton;
    private Button mSignupButton;

    public static LoginSignupPage getInstance() {
      if (mInstance == null) {
        mInstance = new LoginSignupPage();
      }

      return mInstance;
    }

    /**
     * Completion on this page goes through commandPressed with LOGIN, not through this method.
     */
    @Override
    public void nextPressed() {
      Timber.d("[WIZARD] Next pressed.");
    }

    @Override
    public void backPressed() {
      Timber.d("[WIZARD] Back pressed.");
      // As a first page, back cancels the whole wizard instead of flipping.
      mCompletionHandler.wizardCancelled(true);
    }

    @Override
    public void commandPressed(String command) {
      Timber.d("[WIZARD] Command pressed.");

      // LOGIN closes the keyboard, then sets mStartNormally so getApplicationLauncher picks the
      // user authentication launcher.
      if (TextUtils.equals(command, "LOGIN")) {
        hideSoftKeyboard();
        mStartNormally = true;
        mCompletionHandler.wizardCompleted(false);
      } else if (TextUtils.equals(command, "SIGNUP")) {
      }
    }

    @Override
    public void allFieldsEntered(boolean fieldsCompleted) {
      Timber.d("[WIZARD] Fields entered?");
    }

    @Override
    public void screenOrientationChange() {
    }

    /**
     * Declares its three required keys, fills the fields from _inputFieldsInitialValues and binds
     * both buttons. Unlike the other pages, it does not flip the ViewFlipper, so it uses whatever
     * child is already displayed.
     */
    @Override
    public void show() {
      Timber.d("[WIZARD] Showing LoginSignupPage.");

      mRequiredPageFields.clear();
      mRequiredPageFields.put("SERVERNAME", "");
      mRequiredPageFields.put("USERNAME", "");
      mRequiredPageFields.put("PASSWORD", "");

      View view = mInflatedLayout;

      mServerView = (EditText) view.findViewById(R.id.input_server);
      // A key missing from the initial values yields null, which TextView shows as empty text.
      mServerView.setText(_inputFieldsInitialValues.get("SERVERNAME"));
      mUsernameView = (EditText) view.findViewById(R.id.input_username);
      mUsernameView.setText(_inputFieldsInitialValues.get("USERNAME"));
      mPasswordView = (EditText) view.findViewById(R.id.input_password);
      mPasswordView.setText(_inputFieldsInitialValues.get("PASSWORD"));
      mLoginButton = (Button) view.findViewById(R.id.btn_login);
      mLoginButton.setOnClickListener(_buttonClickListener);
      mSignupButton = (Button) view.findViewById(R.id.btn_signup);
      mSignupButton.setOnClickListener(_buttonClickListener);

      // Bind event listeners to input fields for detecting
      // if all required fields have been completed
      mServerView.addTextChangedListener(new BaseScreenWizard.InputFieldTextWatcher(mServerView));
      mUsernameView.addTextChangedListener(new BaseScreenWizard.InputFieldTextWatcher(mUsernameView));
      mPasswordView.addTextChangedListener(new BaseScreenWizard.InputFieldTextWatcher(mPasswordView));
    }

    /**
     * Asks InputMethodManager to close the soft keyboard, passing each field's window token in
     * turn.
     */
    private void hideSoftKeyboard() {
      InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mServerView.getWindowToken(), 0);
      imm.hideSoftInputFromWindow(mUsernameView.getWindowToken(), 0);
      imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
    }
  }

  /**
   * Choice screen between normal login and demo account creation. commandPressed sets mCurrentPage
   * to the chosen page and then calls nextPressed to show it.
   */
  protected static class StartupSelectionPage extends ScreenWizardPage
    {
    private static ScreenWizardPage mInstance;

    /**
     * Lazily created singleton shared by every wizard run.
     */
    public static ScreenWizardPage getInstance()
      {
      if (mInstance == null)
        {
        mInstance = new StartupSelectionPage();
        }

      return mInstance;
      }

    /**
     * Shows whatever page commandPressed just stored in mCurrentPage, so mCurrentPage must be
     * assigned before this is called.
     */
    @Override
    public void nextPressed()
      {
      getWizardPageDisplayEventHandler().beforeDisplay(mCurrentPage);
      mCurrentPage.show();
      getWizardPageDisplayEventHandler().afterDisplay(mCurrentPage);
      }

    @Override
    public void backPressed()
      {
      // Back on the selection screen cancels the wizard.
      mCompletionHandler.wizardCancelled(true);
      }

    @Override
    public void commandPressed(String command)
      {
      if (StringUtils.equals(command, "NORMAL_STARTUP"))
        {
        // Empties the login fields so text from an earlier visit does not reappear.
        clearLoginFields();

        mCurrentPage = StartUpLogin.getInstance();
        // Clears collected data so values from the other path do not reach the launcher.
        mInputFieldsDataStorage.clear();
        nextPressed();
        }
      else if (StringUtils.equals(command, "DEMO_STARTUP"))
        {
        // Removes the stored demo creation flags first, so a new demo run starts without state
        // left over from an earlier attempt.
        clearDemoStatus();
        clearCompanyCreationFields();

        mInputFieldsDataStorage.clear();
        
        // Instead of going directly to CreateCompany page
        // we display an intermediate informative page describing
        // the properties of the demo account to be created
        mCurrentPage = UselessIntermediatePage.getInstance();
        
        nextPressed();
        }
      }

    /**
     * Each field may still be null if StartUpLogin was never shown.
     */
    private void clearLoginFields()
      {
      if (mServerView != null)
        {
        mServerView.setText("");
        }
      if (mUsernameView != null)
        {
        mUsernameView.setText("");
        }
      if (mPasswordView != null)
        {
        mPasswordView.setText("");
        }
      }

    /**
     * Null checks cover the case where CreateCompany.show has never run.
     */
    private void clearCompanyCreationFields()
      {
      if (mFirstNameView != null)
        {
        mFirstNameView.setText("");
        }
      if (mLastNameView != null)
        {
        mLastNameView.setText("");
        }
      if (mPhoneView != null)
        {
        mPhoneView.setText("");
        }
      if (mEmailView != null)
        {
        mEmailView.setText("");
        }
      if (mCompanyView != null)
        {
        mCompanyView.setText("");
        }
      if (mDomainView != null)
        {
        mDomainView.setText("");
        }
      if (_username_text != null)
        {
        _username_text.setText("");
        }
      if (_password_text != null)
        {
        _password_text.setText("");
        }
      // Hides any availability spinner left visible by an unfinished domain check.
      if (mCheckAvailabilityProgressBar != null)
        {
        mCheckAvailabilityProgressBar.setVisibility(View.INVISIBLE);
        }
      }

    @Override
    public void allFieldsEntered(boolean fieldsCompleted)
      {
      }

    /**
     * Binds both choice buttons; the normal-startup button text can be replaced by build
     * configuration.
     */
    @Override
    public void show()
      {
      mRequiredPageFields.clear();

      TextView startNormalButton = (TextView) mInflatedLayout.findViewById(R.id.startNormalWizardNextButton);
      startNormalButton.setOnClickListener(_buttonClickListener);

      if (CompilationConfiguration.getInstance().setupButtonTextSpecified())
        {
        startNormalButton.setText(CompilationConfiguration.getInstance().getSetupButtonText());
        }

      TextView createDemoAccountButton = (TextView) mInflatedLayout.findViewById(R.id.startDemoWizardNextButton);
      createDemoAccountButton.setOnClickListener(_buttonClickListener);

      // Without the old layout the selection screen is one child after the current one, so the
      // flipper advances once. With the old layout the current child is used as it is.
      if (!CompilationConfiguration.shouldUseOldLayoutOnDemoAccountCreation())
        {
        showNextScreen();
        }
      }

    /**
     * Reapplies the login background to termsOfUsePageLayout and invalidates it so it redraws
     * after rotation.
     */
    @Override
    public void screenOrientationChange()
      {
      LinearLayout termsOfUsePageLayout = (LinearLayout) mInflatedLayout.findViewById(R.id.termsOfUsePageLayout);
      termsOfUsePageLayout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.login_background));
      termsOfUsePageLayout.invalidate();
      }

    /**
     * Removes six demo creation flags from the private "AppData" preferences. commit writes them
     * synchronously, so the flags are gone before the next page appears.
     */
    private static void clearDemoStatus()
      {
      SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(mContext, "AppData", Context.MODE_PRIVATE);

      SharedPreferences.Editor settingsEditor = appPreferences.edit();
      settingsEditor.remove("cloudcompanycreationpending");
      settingsEditor.remove("cloudcompanycreationcompleted");
      settingsEditor.remove("cloudcompanycreationfailed");
      settingsEditor.remove("cloudcompanycreationcheckfailed");
      settingsEditor.remove("cloudcompanyautologininprogress");
      settingsEditor.remove("cloudcompanycreationresumefromcheck");
      settingsEditor.commit();
      }
    }

  /**
   * Server, username and password login page. Its button stays disabled and grey until the
   * watchers report that all three fields are filled.
   */
  protected static class StartUpLogin extends ScreenWizardPage
    {
    private static ScreenWizardPage _instance;
    private Button                  _loginButton;
    /**
     * Text color captured before the button is greyed, so allFieldsEntered can restore it.
     */
    private int                     _loginButtonDefaultTextColor;

    public static ScreenWizardPage getInstance()
      {
      if (_instance == null)
        {
        _instance = new StartUpLogin();
        }

      return _instance;
      }

    /**
     * Sets mStartNormally to true so getApplicationLauncher picks the user authentication
     * launcher, then reports completion.
     */
    @Override
    public void nextPressed()
      {
      hideSoftKeyboard();
      mStartNormally = true;
      mCompletionHandler.wizardCompleted(false);
      }

    @Override
    public void backPressed()
      {
      // The selection screen is one child before this page.
      mCurrentPage = StartupSelectionPage.getInstance();
      showPreviousScreen();
      }

    @Override
    public void commandPressed(String command)
      {
      }

    /**
     * For example, with an empty password, fieldsCompleted is false, so the button is disabled and
     * grey. Once all fields are filled, it is enabled and gets its original color back.
     */
    @Override
    public void allFieldsEntered(boolean fieldsCompleted)
      {
      _loginButton.setEnabled(fieldsCompleted);

      if (fieldsCompleted == true)
        {
        _loginButton.setTextColor(_loginButtonDefaultTextColor);
        }
      else
        {
        _loginButton.setTextColor(Color.GRAY);
        }
      }

    /**
     * Declares the three required keys, binds the fields and button, applies initial values and
     * any build-specific overrides, then flips one child forward from the selection screen.
     */
    @Override
    public void show()
      {
      mRequiredPageFields.clear();
      mRequiredPageFields.put("SERVERNAME", "");
      mRequiredPageFields.put("USERNAME", "");
      mRequiredPageFields.put("PASSWORD", "");

      _loginButton = (Button) mInflatedLayout.findViewById(R.id.setupWizardNextButton);
      _loginButton.setOnClickListener(_buttonClickListener);
      // Starts disabled; only allFieldsEntered enables it.
      _loginButton.setEnabled(false);
      // The default color must be read here, before setTextColor below replaces the color list
      // with grey; otherwise grey would be saved as the default.
      ColorStateList textColors = _loginButton.getTextColors();

      _loginButtonDefaultTextColor = textColors.getDefaultColor();

      _loginButton.setTextColor(Color.GRAY);

      // These go into the outer static fields, which clearLoginFields later empties.
      mServerView = (TextView) mInflatedLayout.findViewById(R.id.FirstTimeSetup_ServerNamePage_ServerName);
      mUsernameView = (TextView) mInflatedLayout.findViewById(R.id.FirstTimeSetup_ServerNamePage_UserName);
      mPasswordView = (TextView) mInflatedLayout.findViewById(R.id.FirstTimeSetup_ServerNamePage_Password);

      // Bind event listeners to input fields for detecting
      // if all required fields have been completed
      mServerView.addTextChangedListener(new BaseScreenWizard.InputFieldTextWatcher(mServerView));
      mUsernameView.addTextChangedListener(new BaseScreenWizard.InputFieldTextWatcher(mUsernameView));
      mPasswordView.addTextChangedListener(new BaseScreenWizard.InputFieldTextWatcher(mPasswordView));

      // Runs after the watchers are attached, so the prefilled setText calls reach them and the
      // required-field state includes the prefilled values.
      assignInitialValues();

      // Build-specific variant. It hides the server input but fills it from the configured login
      // URL, so the required SERVERNAME field is still satisfied. It also replaces the captions,
      // hints and button text with fixed texts and shows an extra note.
      if (CompilationConfiguration.isEsteeLaunderSpecialMonkey() == true)
        {
        ((LinearLayout) mInflatedLayout.findViewById(R.id.FirstTimeSetup_ServerNamePage_ServerNameInputGroup)).setVisibility(View.GONE);
        mServerView.setText(CompilationConfiguration.getInstance().getLoginServerURL());
        ((TextView) mInflatedLayout.findViewById(R.id.user_name_caption)).setText("Αριθμός Κάρτας Μέλους");
        mUsernameView.setHint("Εισάγετε αριθμό κάρτας");
        ((TextView) mInflatedLayout.findViewById(R.id.password_caption)).setText("Κινητό Τηλέφωνο (*)");
        mPasswordView.setHint("Εισάγετε αριθμό τηλεφώνου");

        _loginButton.setText("Go");

        LinearLayout extraTextGroup = (LinearLayout) mInflatedLayout.findViewById(R.id.FirstTimeSetup_ServerNamePage_ExtraText);
        extraTextGroup.setVisibility(View.VISIBLE);

        ((TextView) mInflatedLayout.findViewById(R.id.loginScreenExtraText))
            .setText("(*) Εάν δεν έχετε δηλώσει κινητό τηλέφωνο,παρακαλούμε επικοινωνήστε με το κατάστημα εγγραφής σας στο Privileges Club (κατάστημα που ανοίξατε την κάρτα σας)");
        }

      // The login screen is the child right after the selection screen.
      showNextScreen();
      }

    @Override
    public void screenOrientationChange()
      {
      // Reapplies the login background to this page's layout after rotation and forces a redraw.
      LinearLayout loginEntryPageLayout = (LinearLayout) mInflatedLayout.findViewById(R.id.FirstTimeSetup_ServerNamePage);
      loginEntryPageLayout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.login_background));
      loginEntryPageLayout.invalidate();
      }

    private void hideSoftKeyboard()
      {
      InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mServerView.getWindowToken(), 0);
      imm.hideSoftInputFromWindow(mUsernameView.getWindowToken(), 0);
      imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
      }

    /**
     * Only keys present in the map are applied; a null map leaves the fields as they are.
     */
    private void assignInitialValues()
      {
      if (_inputFieldsInitialValues != null)
        {
        if (_inputFieldsInitialValues.containsKey("SERVERNAME"))
          {
          mServerView.setText(_inputFieldsInitialValues.get("SERVERNAME"));
          }
        if (_inputFieldsInitialValues.containsKey("USERNAME"))
          {
          mUsernameView.setText(_inputFieldsInitialValues.get("USERNAME"));
          }
        if (_inputFieldsInitialValues.containsKey("PASSWORD"))
          {
          mPasswordView.setText(_inputFieldsInitialValues.get("PASSWORD"));
          }
        }
      }
    }

  /**
   * Demo company creation form. It also receives the results of server capabilities discovery and
   * domain name validation, which run in sequence after the company name stops changing.
   */
  @SuppressLint("ResourceAsColor")
  protected static class CreateCompany extends ScreenWizardPage implements DomainNameValidationEventHandler, ServerCapabilitiesDiscoveryEventHandler
    {
    private static ScreenWizardPage _instance;
    private Button                  submitButton;
    private int                     _submitButtonDefaultTextColor;

    /**
     * Singleton, so its _delayedDomainCheckHandler and watchers persist across visits.
     */
    public static ScreenWizardPage getInstance()
      {
      if (_instance == null)
        {
        _instance = new CreateCompany();
        }

      return _instance;
      }

    /**
     * Sets mStartNormally to false so getApplicationLauncher picks the demo account creation
     * launcher.
     */
    @Override
    public void nextPressed()
      {
      hideSoftKeyboard();
      mStartNormally = false;
      mCompletionHandler.wizardCompleted(false);
      }

    @Override
    public void backPressed()
      {
      mCurrentPage = StartupSelectionPage.getInstance();
      // The company form is three children after the selection screen, so this jumps straight back
      // past the intermediate and login screens.
      showPreviousScreen(3);
      }

    @Override
    public void commandPressed(String command)
      {
      // SUBMIT proceeds only with a network connection; otherwise a toast is shown and the page
      // stays as it is.
      if (StringUtils.equals(command, "SUBMIT"))
        {
        if (ConnectivityInfo.hasNetworkConnectivity() == true)
          {
          nextPressed();
          }
        else
          {
          Toast.makeText(mContext, mContext.getString(R.string.NO_CONNECTION_AT_ALL), Toast.LENGTH_LONG).show();
          }
        }
      }

    @Override
    public void allFieldsEntered(boolean fieldsCompleted)
      {
      // Same enable and color toggle as the login page, driven by the required-field watchers.
      submitButton.setEnabled(fieldsCompleted);

      if (fieldsCompleted == true)
        {
        submitButton.setTextColor(_submitButtonDefaultTextColor);
        }
      else
        {
        submitButton.setTextColor(Color.GRAY);
        }
      }

    /**
     * Created in show and used by EmailFieldTextWatcher to decide whether the email is stored.
     */
    private EmailAddressValidator _emailAddressValidator;
    private Spinner               _state_spinner;
    private TextView              _state_text;

    /**
     * Binds every field and declares ten required keys. It fills the country spinner from all ISO
     * countries, preselects the device's country, sets up the US states spinner and attaches the
     * watchers before flipping one child forward.
     */
    @TargetApi(9)
    @Override
    public void show()
      {
      // Start off by clearing any existing data
      mRequiredPageFields.clear();
      // Each key has to be satisfied before allFieldsEntered enables submit.
      mRequiredPageFields.put("COMPANY_FIRSTNAME", "");
      mRequiredPageFields.put("COMPANY_LASTNAME", "");
      mRequiredPageFields.put("COUNTRY_CODE", "");
      mRequiredPageFields.put("STATE", "");
      mRequiredPageFields.put("COMPANY_MOBILE_NUMBER", "");
      mRequiredPageFields.put("COMPANY_EMAIL", "");
      mRequiredPageFields.put("COMPANY_NAME", "");
      mRequiredPageFields.put("DOMAIN_NAME", "");
      mRequiredPageFields.put("COMPANY_USERNAME", "");
      mRequiredPageFields.put("COMPANY_PASSWORD", "");

      mFirstNameView = (EditText) mInflatedLayout.findViewById(R.id.firstname_text);
      mLastNameView = (EditText) mInflatedLayout.findViewById(R.id.lastname_text);
      mCountryView = (Spinner) mInflatedLayout.findViewById(R.id.country_spinner);
      mPhoneView = (EditText) mInflatedLayout.findViewById(R.id.mobile_number_text);
      mEmailView = (EditText) mInflatedLayout.findViewById(R.id.contact_email_text);
      _emailAddressValidator = new EmailAddressValidator();
      mCompanyView = (EditText) mInflatedLayout.findViewById(R.id.company_name_text);
      mDomainView = (EditText) mInflatedLayout.findViewById(R.id.domain_name_text);

      _username_text = (EditText) mInflatedLayout.findViewById(R.id.username_text);
      _password_text = (EditText) mInflatedLayout.findViewById(R.id.password_text);

      mCheckAvailabilityProgressBar = (ProgressBar) mInflatedLayout.findViewById(R.id.check_availability_progressBar);
      // Hidden until a domain check is actually running.
      mCheckAvailabilityProgressBar.setVisibility(View.INVISIBLE);

      _state_text = (TextView) mInflatedLayout.findViewById(R.id.state_text);
      _state_spinner = (Spinner) mInflatedLayout.findViewById(R.id.state_spinner);

      mDomainSuffixView = (TextView) mInflatedLayout.findViewById(R.id.domain_suffix);
      // The domain suffix shown beside the domain field is the same suffix CompanyNameTextWatcher
      // appends to the company name.
      mDomainSuffixView.setText(CompilationConfiguration.getCloudServerDomain());

      submitButton = (Button) mInflatedLayout.findViewById(R.id.setupWizardSubmitButton);
      submitButton.setOnClickListener(_buttonClickListener);
      // Submit starts disabled until every required field is satisfied.
      submitButton.setEnabled(false);

      // Build the country list as "<ISO code>-<display name>" entries
      ArrayList<String> deviceAvailableLocales = new ArrayList<String>();
      // Each entry reads as the code, a hyphen, then the name in the default locale. For example,
      // "DE" becomes "DE-Germany" under an English locale.
      String isoCountryCodes[] = Locale.getISOCountries();
      for (String countryCode : isoCountryCodes)
        {
        Locale countryLocale = new Locale("", countryCode);

        String countryDescription = countryLocale.getCountry() + "-" + countryLocale.getDisplayCountry();

        deviceAvailableLocales.add(countryDescription);
        }

      // Starts empty; the country listener overwrites it once a country is selected.
      mInputFieldsDataStorage.putString("state", "");

      ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, deviceAvailableLocales);

      spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      mCountryView.setAdapter(spinnerArrayAdapter);

      // Stores the code before the first hyphen. For example, "US-United States" stores "US",
      // which shows the state spinner and resets it to the first state. Any other country hides it
      // and stores "NON-US" as the state.
      mCountryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
          {
          String selected = mCountryView.getItemAtPosition(position).toString();
          String[] sp = selected.split("-");
          String code = sp[0];
          mInputFieldsDataStorage.putString("country", code);

          // deviceAvailableLocales backs the adapter, so the entry at position is the same string
          // just selected.
          if (StringUtils.startsWithIgnoreCase(deviceAvailableLocales.get(position), "US-") == true)
            {
            setStatesSpinnerVisibility(true);
            _state_spinner.setSelection(0);
            }
          else
            {
            setStatesSpinnerVisibility(false);
            mInputFieldsDataStorage.putString("state", "NON-US");
            }
          }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
          {
          }
        });

      // select default locale
      String phone_locale = mContext.getResources().getConfiguration().locale.getCountry() + "-"
          + mContext.getResources().getConfiguration().locale.getDisplayCountry();
      // Built the same way as the list entries, so the device's own country is found by exact
      // match. If no entry matches, the spinner keeps its first entry.
      int spinner_pos = deviceAvailableLocales.indexOf(phone_locale);

      if (spinner_pos != -1)
        {
        mCountryView.setSelection(spinner_pos);
        }

      // Stores the part of the chosen state entry before its first hyphen; an entry with no hyphen
      // is stored whole.
      String[] states_array = mContext.getResources().getStringArray(R.array.states);
      ArrayAdapter<String> states_spinnerArrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, states_array);
      states_spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      _state_spinner.setAdapter(states_spinnerArrayAdapter);
      _state_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
              {
              String selected = _state_spinner.getItemAtPosition(position).toString();
              String[] sp = selected.split("-");
              String code = sp[0];
              mInputFieldsDataStorage.putString("state", code);
              }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
              {
              }
            });

      // Selects the first state so the spinner starts from a known choice.
      _state_spinner.setSelection(0);

      // Read before greying, for the same reason as on the login page.
      _submitButtonDefaultTextColor = submitButton.getTextColors().getDefaultColor();

      submitButton.setTextColor(Color.GRAY);

      // Bind event listeners to input fields for detecting
      // if all required fields have been completed
      mFirstNameView.addTextChangedListener(new BaseScreenWizard.InputFieldTextWatcher(mFirstNameView));
      mLastNameView.addTextChangedListener(new BaseScreenWizard.InputFieldTextWatcher(mLastNameView));
      mPhoneView.addTextChangedListener(new BaseScreenWizard.InputFieldTextWatcher(mPhoneView));
      // The email uses its own watcher, which stores the value only when it is a valid address.
      mEmailView.addTextChangedListener(new EmailFieldTextWatcher(mEmailView));
      mCompanyView.addTextChangedListener(new BaseScreenWizard.InputFieldTextWatcher(mCompanyView));
      // The company name has two watchers: the generic required-field one and the one that builds
      // the domain and schedules the availability check.
      mCompanyView.addTextChangedListener(new CompanyNameTextWatcher(mCompanyView));
      _username_text.addTextChangedListener(new BaseScreenWizard.InputFieldTextWatcher(_username_text));
      _password_text.addTextChangedListener(new BaseScreenWizard.InputFieldTextWatcher(_password_text));

      ScrollView createCompanyScrollView = (ScrollView) mInflatedLayout.findViewById(R.id.createCompanyScrollView);
      // setOverScrollMode exists only from API 9, hence the version guard.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
        createCompanyScrollView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        }
      createCompanyScrollView.setVerticalFadingEdgeEnabled(true);
      createCompanyScrollView.setFillViewport(false);

      // Moves from the intermediate page at s+2 to the company form at s+3.
      showNextScreen();
      }

   /**
    * GONE also removes the state label and spinner from the layout, so they take no space for
    * non-US countries.
    */
   private void setStatesSpinnerVisibility(boolean visible)
      {
      if (visible == true)
        {
        _state_text.setVisibility(View.VISIBLE);
        _state_spinner.setVisibility(View.VISIBLE);
        }
      else
        {
        _state_text.setVisibility(View.GONE);
        _state_spinner.setVisibility(View.GONE);
        }
      }

    @Override
    public void screenOrientationChange()
      {
      }

    /**
     * Closes the soft keyboard using the window token of each form field.
     */
    private void hideSoftKeyboard()
      {
      InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mFirstNameView.getWindowToken(), 0);
      imm.hideSoftInputFromWindow(mLastNameView.getWindowToken(), 0);
      imm.hideSoftInputFromWindow(mCountryView.getWindowToken(), 0);
      imm.hideSoftInputFromWindow(mPhoneView.getWindowToken(), 0);
      imm.hideSoftInputFromWindow(mEmailView.getWindowToken(), 0);
      imm.hideSoftInputFromWindow(mCompanyView.getWindowToken(), 0);
      imm.hideSoftInputFromWindow(mDomainView.getWindowToken(), 0);
      imm.hideSoftInputFromWindow(_username_text.getWindowToken(), 0);
      imm.hideSoftInputFromWindow(_password_text.getWindowToken(), 0);
      }

    /**
     * Second stage of the check. It sends the full domain text, the company name plus suffix
     * written by CompanyNameTextWatcher, to the validation worker, which answers through the two
     * callbacks below.
     */
    private void checkDomainAvailability()
      {
      DomainNameValidationWorker domainNameValidationWorker = new DomainNameValidationWorker(this);
      String domainName = mDomainView.getText().toString();
      domainNameValidationWorker.execute(new String[]
        { domainName });
      }

    /**
     * If the domain is available, it is stored under "server" and the required fields are checked
     * again. Otherwise "DOMAIN_NAME" is removed from storage. Both paths hide the availability
     * spinner.
     */
    @Override
    public void onDomainNameValidationPerformed(DomainNameValidationStatus domainNameStatus)
      {
      Timber.d("Company domain availability check performed status[" + domainNameStatus.getStatus().toString() + "] message:" + domainNameStatus.getErrorMessage());

      if (domainNameStatus.getStatus() == DomainNameValidationStatus.DomainNameValidationResult.DomainNameAvailable)
        {
        if (mInputFieldsDataStorage != null)
          {
          mInputFieldsDataStorage.putString("server", mDomainView.getText().toString());
          checkIfAllRequiredFieldsAreEntered();
          }

        mCompanyView.setError(null);
        mCheckAvailabilityProgressBar.setVisibility(View.INVISIBLE); // Hide domain check availability progress
        }
      else
        {
        Timber.d("Requested company domain is not available");
        mInputFieldsDataStorage.remove("DOMAIN_NAME");
        mCheckAvailabilityProgressBar.setVisibility(View.INVISIBLE); // Hide domain check availability progress
        }
      }

    /**
     * Shows the worker's error message in an error dialog with the demo-creation title and hides
     * the spinner.
     */
    @Override
    public void onDomainNameValidationFailed(DomainNameValidationStatus domainNameStatus)
      {
      Timber.d("Company domain availability check failed:" + domainNameStatus.getErrorMessage());

      dismissProgessDialog();
      RuntimeDialogs.displayError(mContext, mContext.getString(R.string.CREATING_DEMO_ACCOUNT_ERROR_TITLE), domainNameStatus.getErrorMessage(), false, 0, null);

      mCheckAvailabilityProgressBar.setVisibility(View.INVISIBLE); // Hide domain check availability progress
      }

    /**
     * First stage of the check, started by the delayed handler message. It points the session at
     * the demo registration server, sets the device identifier to app_version_id followed by the
     * Android ID, and starts discovery, which continues in onServerCapabilitiesDiscoveryCompleted.
     */
    private void startDomainNameCheckAvailability()
      {
      mCheckAvailabilityProgressBar.setVisibility(View.VISIBLE); // for
                                                                 // domain
                                                                 // name
                                                                 // validation
                                                                 // check
      // start server capabilities discovery
      SessionData.getInstance().setRegistrationServerName(CompilationConfiguration.getCloudServerDemoUrl());

      SessionData.getInstance().setDeviceUniqueIdentifier(String.format("%s%s", mContext.getResources().getString(R.string.app_version_id), DeviceProperties.getAndroidId()));

      ServerCapabilitiesDiscoveryWorker discoveryTask = new ServerCapabilitiesDiscoveryWorker(this);
      discoveryTask.execute();
      }

    /**
     * Reads the reply as a server token followed by one mode character. For example, "abc1\n"
     * becomes token "abc" with mode '1', giving HTTP and the "http" scheme. Any other mode
     * character gives HTTPS. OTA encryption is always turned on, and the domain check follows.
     */
    @Override
    public void onServerCapabilitiesDiscoveryCompleted(String capabilities)
      {
      // Needs at least one character after the trailing newline is removed; a null or empty reply
      // marks the company field as not available instead.
      if (capabilities != null && StringUtils.removeEnd(capabilities, "\n").length() >= 1)
        {
        // Remove any trailing newline
        capabilities = StringUtils.removeEnd(capabilities, "\n");

        // The last character indicates what type of encryption the demo account creation request should use
        char encryptionMode = capabilities.charAt(capabilities.length() - 1);

        // Remove indicator character to get just server token
        String serverToken = StringUtils.substring(capabilities, 0, capabilities.length() - 1);

        String encryptionPhrase = serverToken;

        boolean useHTTPS = true;
        // Set to true and never changed below.
        boolean useOTA = true;

        if (encryptionMode == '0')
          {
          useHTTPS = true;
          }
        else if (encryptionMode == '1')
          {
          // Server doesn't support HTTPS
          useHTTPS = false;
          }
        else if (encryptionMode == '2')
          {
          useHTTPS = true;
          }
        else
          {
          useHTTPS = true;
          }

        // Specify what kind of encryption should the client
        // attempt from now on upon login
        SessionData.getInstance().setUseHTTPSEncryption(useHTTPS);
        SessionData.getInstance().setUseOTAEncryption(useOTA);
        SessionData.getInstance().setServerToken(encryptionPhrase);

        // Update the servers URL scheme
        if (useHTTPS)
          {
          SessionData.getInstance().setURLScheme("https");
          }
        else
          {
          SessionData.getInstance().setURLScheme("http");
          }

        // The domain check starts only after SessionData has the scheme and token for the demo
        // server.
        checkDomainAvailability();
        }
      else
        {
        mCheckAvailabilityProgressBar.setVisibility(View.INVISIBLE); // Hide domain check availability progress
        mCompanyView.setError(mContext.getString(R.string.CREATING_DEMO_ACCOUNT_DOMAIN_NOT_AVAILABLE));
        }
      }

    /**
     * Picks the message in order: the not-available string by default, then the status message if
     * present, then an airplane-mode or no-connection message if the result is NetworkError. The
     * last applicable one is shown on the company field.
     */
    @Override
    public void onServerCapabilitiesDiscoveryError(ServerCapabilitiesDiscoveryStatus discoveryStatus)
      {
      dismissProgessDialog();
      String discoveryErrorMessage =  mContext.getString(R.string.CREATING_DEMO_ACCOUNT_DOMAIN_NOT_AVAILABLE);
      
      if (discoveryStatus.getErrorMessage() !=null)
      {
    	  discoveryErrorMessage = discoveryStatus.getErrorMessage();
      }
      if (discoveryStatus.getStatus() == ServerCapabilitiesDiscoveryStatus.DiscoveryResult.NetworkError)
      {
      if  (ConnectivityInfo.isAirplaneModeOn())
      	{
    	  discoveryErrorMessage = mContext.getResources().getString(R.string.NO_CONNECTION_DUE_TO_AIRPLANE_MODE);
      	}
      else
      {
    	  discoveryErrorMessage = mContext.getResources().getString(R.string.NO_CONNECTION_AT_ALL);
      }
      }
      mCheckAvailabilityProgressBar.setVisibility(View.INVISIBLE); // Hide domain check availability progress
      mCompanyView.setError(discoveryErrorMessage);
      }

    /**
     * Uses the field's tag as the storage key. A non-blank, valid address is stored; a blank or
     * invalid one is removed. The required-field check then runs, so an invalid email counts as
     * missing.
     */
    private class EmailFieldTextWatcher implements TextWatcher
      {
      private TextView _inputView;

      public EmailFieldTextWatcher(TextView inputView)
        {
        _inputView = inputView;
        }

      public void afterTextChanged(Editable s)
        {
        }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

      public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        // The view's tag is the key under which the value is stored or removed.
        String inputFieldName = (String) _inputView.getTag();
        String inputFieldValue = _inputView.getText().toString();

        if (inputFieldValue != null && inputFieldValue.trim().length() > 0)
          {
          if (_emailAddressValidator.isValid(inputFieldValue) == false)
            {
            // Email address not valid
            if (mInputFieldsDataStorage != null)
              {
              mInputFieldsDataStorage.remove(inputFieldName);
              }
            }
          else
            {
            if (inputFieldValue.length() > 0)
              {
              }
            if (mInputFieldsDataStorage != null)
              {
              mInputFieldsDataStorage.putString(inputFieldName, inputFieldValue);
              }
            }
          }
        else if (mInputFieldsDataStorage != null)
          {
          mInputFieldsDataStorage.remove(inputFieldName);
          }

        checkIfAllRequiredFieldsAreEntered();
        }
      }

    /**
     * Runs the base watcher first, then tints five tagged fields by content: the green background
     * when non-empty and the yellow one when empty.
     */
    private class ColorFieldsWatcher extends BaseScreenWizard.InputFieldTextWatcher
      {
      private TextView _inputView;

      public ColorFieldsWatcher(TextView inputView)
        {
        super(inputView);
        _inputView = inputView;
        }

      public void afterTextChanged(Editable s)
        {
        }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

      public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        super.onTextChanged(s, start, before, count);

        String inputFieldName = (String) _inputView.getTag();
        String inputFieldValue = _inputView.getText().toString();

        if (inputFieldValue != null && inputFieldName.equals("COMPANY_FIRSTNAME"))
          {
          if (inputFieldValue.length() > 0)
            {
            mFirstNameView.setBackgroundResource(R.drawable.textfield_activated_holo_green);
            }
          else
            {
            // Input field is empty - revert look to default
        	  mFirstNameView.setBackgroundResource(R.drawable.textfield_activated_holo_yellow);
            }
          }

        if (inputFieldValue != null && inputFieldName.equals("COMPANY_LASTNAME"))
          {
          if (inputFieldValue.length() > 0)
            {
            mLastNameView.setBackgroundResource(R.drawable.textfield_activated_holo_green);
            }
          else
            {
            // Input field is empty - revert look to default
            mLastNameView.setBackgroundResource(R.drawable.textfield_activated_holo_yellow);
            }
          }

        if (inputFieldValue != null && inputFieldName.equals("COMPANY_MOBILE_NUMBER"))
          {
          if (inputFieldValue.length() > 0)
            {
            mPhoneView.setBackgroundResource(R.drawable.textfield_activated_holo_green);
            }
          else
            {
            // Input field is empty - revert look to default
            mPhoneView.setBackgroundResource(R.drawable.textfield_activated_holo_yellow);
            }
          }

        if (inputFieldValue != null && inputFieldName.equals("COMPANY_USERNAME"))
          {
          if (inputFieldValue.length() > 0)
            {
            _username_text.setBackgroundResource(R.drawable.textfield_activated_holo_green);
            }
          else
            {
            // Input field is empty - revert look to default
            _username_text.setBackgroundResource(R.drawable.textfield_activated_holo_yellow);
            }
          }

        if (inputFieldValue != null && inputFieldName.equals("COMPANY_PASSWORD"))
          {
          if (inputFieldValue.length() > 0)
            {
            _password_text.setBackgroundResource(R.drawable.textfield_activated_holo_green);
            }
          else
            {
            // Input field is empty - revert look to default
            _password_text.setBackgroundResource(R.drawable.textfield_activated_holo_yellow);
            }
          }
        }
      }

    /**
     * On every change it validates the company name as a hostname, writes or clears the domain
     * field, drops any earlier availability result and rechecks required fields. It then either
     * schedules a delayed availability check or cancels the pending ones.
     */
    private class CompanyNameTextWatcher implements TextWatcher
      {

      private TextView                          _inputView;

      /**
       * Dot-separated labels, each starting with a letter and ending with a letter or digit, with
       * hyphens allowed inside. For example, "acme-1" matches, but "1acme", "acme-" and the empty
       * string do not.
       */
      private String                            _validRFC952HostnameRegex = "^(([a-zA-Z]|[a-zA-Z][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z]|[A-Za-z][A-Za-z0-9\\-]*[A-Za-z0-9])$";
      private Pattern                           _hostnamePattern;

      /**
       * Effect hostname checks and timed domain availability triggerring.
       * 
       * @param inputView
       */
      public CompanyNameTextWatcher(TextView inputView)
        {
        // The watcher reads the view's current text rather than the change arguments.
        _inputView = inputView;

        try
          {
          _hostnamePattern = Pattern.compile(_validRFC952HostnameRegex);
          }
        catch (Exception e)
          {
          e.printStackTrace();
          }
        }

      public void afterTextChanged(Editable s)
        {
        }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

      public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        String inputFieldValue = _inputView.getText().toString();
        // Built on every change but written to the domain field only when the name passes
        // validation.
        String domainName = inputFieldValue + CompilationConfiguration.getCloudServerDomain();

        boolean _proceedWithdomainAvailabilityCheck = false;

        if (inputFieldValue.length() == 0)
          {
          }

        // Validate company name
        if (validateHostname(inputFieldValue) == false)
          {
          // Reset domain field
          mDomainView.setText("");
          }
        else if (inputFieldValue.length() > 255)
          {
          // Reset domain field
          mDomainView.setText("");
          }
        else
          {
          // For example, "acme" becomes "acme" plus the configured cloud domain suffix.
          mDomainView.setText(domainName);
          // Proceed with domain availability check
          _proceedWithdomainAvailabilityCheck = true;
          }

        // Reset company domain availability status
        mInputFieldsDataStorage.remove("DOMAIN_NAME");

        // Enable or disable the Next wizard page button
        // according to the page's requirements status
        checkIfAllRequiredFieldsAreEntered();

        // An empty or invalid name fails validation, so the domain field is cleared and any queued
        // check is cancelled instead of scheduled.
        if (_proceedWithdomainAvailabilityCheck == true)
          {
          cacheCompanyNameForDomainCheck(domainName);
          }
        else
          {
          // Since server name is not a valid hostname
          // all pending domain availability checks will
          // be canceled
          cancelAllPendingDomainChecks();
          }
        }

      /**
       * matches requires the whole string to fit the pattern, not just a part of it.
       */
      private boolean validateHostname(String hostname)
        {
        Matcher matcher = _hostnamePattern.matcher(hostname);
        return matcher.matches();
        }
      }

    /**
     * Message code for the delayed check; IDLE_TIME_BEFORE_DOMAIN_CHECK is the 2000 ms of typing
     * silence required before it fires.
     */
    private static final int       CHECK_DOMAIN_AVAILABILITY     = 1;
    private static final long      IDLE_TIME_BEFORE_DOMAIN_CHECK = 2000L;

    private static InputFilter     _recipientFilter              = new InputFilter()
                                                                   {
                                                                   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
                                                                     {
                                                                     // Ignore insertions and only work on single space characters
                                                                     // from SoftKeyboard.

                                                                     if ((end - start == 1) && source.charAt(start) == ' ')
                                                                       {
                                                                       // Start at the beginning of the inserted text and work backward to the
                                                                       // start looking for a comma or an @ preceded by a period. If a comma
                                                                       // or the start is reached, nothing is changed. If an @ is reached after
                                                                       // a period, a comma is inserted; otherwise nothing is changed.

                                                                       boolean periodFound = false;
                                                                       // dstart is where the new text goes, so the first
                                                                       // character examined is dest[dstart-1].
                                                                       int scanBack = dstart;

                                                                       // dstart is just past the end of the existing text before the
                                                                       // insertion, so scanning should start at dstart-1.
                                                                       while (scanBack > 0)
                                                                         {
                                                                         scanBack--;

                                                                         char c = dest.charAt(scanBack);

                                                                         switch (c)
                                                                           {
                                                                         case '.':
                                                                           {
                                                                           periodFound = true;
                                                                           break;
                                                                           }

                                                                         case '@':
                                                                           {
                                                                           // Found @ before . in destination text.
                                                                           if (periodFound == true)
                                                                             {
                                                                             // Spanned input keeps its spans by placing a comma
                                                                             // in front of the original source.
                                                                             if (source instanceof Spanned)
                                                                               {
                                                                               SpannableStringBuilder sb = new SpannableStringBuilder(",");
                                                                               sb.append(source);

                                                                               return sb;
                                                                               }
                                                                             else
                                                                               {
                                                                               return ", ";
                                                                               }
                                                                             }

                                                                           // Stop the search and do nothing.
                                                                           return null;
                                                                           }

                                                                         case ',':
                                                                           {
                                                                           return null;
                                                                           }
                                                                         }
                                                                       }
                                                                       }
                                                                     // Per the InputFilter contract, null keeps the typed
                                                                     // text as it is.
                                                                     return null;
                                                                     }
                                                                   };
    /**
     * Array form, as setFilters expects.
     */
    private static InputFilter[]   _recipientFilters             = new InputFilter[]
                                                                   {
                                                                   _recipientFilter };

    /**
     * Created with no Looper, so it is bound to the thread that constructs the page; the discovery
     * start runs on that thread when the delayed message arrives.
     */
    private Handler                _delayedDomainCheckHandler    = new Handler()
                                                                   {
                                                                   @Override
                                                                   public void handleMessage(Message msg)
                                                                     {
                                                                     switch (msg.what)
                                                                       {
                                                                       case CHECK_DOMAIN_AVAILABILITY:
                                                                         Timber.d("handleMessage : msg CHECK_DOMAIN_AVAILABILITY posted - checking ...");
                                                                         startDomainNameCheckAvailability();
                                                                         break;
                                                                       }
                                                                     }
                                                                   };

    /**
     * Clear all stored messages for domain generation.
     * Used when the company name is not a valid hostname.
     */
    private void cancelAllPendingDomainChecks()
      {
      _delayedDomainCheckHandler.removeMessages(CHECK_DOMAIN_AVAILABILITY);
      }

    /**
     * Debounces typing: each call replaces the queued message with a new one delayed 2000 ms. For
     * example, edits at 0, 500 and 900 ms leave one check, which fires at 2900 ms. The text passed
     * in is not stored; the check later reads the domain field.
     */
    private void cacheCompanyNameForDomainCheck(CharSequence charString)
      {
      if (charString == null || charString.length() == 0)
        {
        // Clear all domains check requests
        _delayedDomainCheckHandler.removeMessages(CHECK_DOMAIN_AVAILABILITY);
        }

      if ((charString != null) && (charString.length() > 0))
        {
        // Clear all previous domains check requests
        // and replace them with this one
        _delayedDomainCheckHandler.removeMessages(CHECK_DOMAIN_AVAILABILITY);

        // Only sent the last generated domain name for check
        _delayedDomainCheckHandler.sendEmptyMessageDelayed(CHECK_DOMAIN_AVAILABILITY, IDLE_TIME_BEFORE_DOMAIN_CHECK);
        }
      }
    }

  /**
   * Informational page shown between the selection screen and the company form; it describes the
   * demo account in a WebView.
   */
  protected static class UselessIntermediatePage extends ScreenWizardPage
      {
        private static ScreenWizardPage _instance;

        public static ScreenWizardPage getInstance()
          {
          if (_instance == null)
            {
            _instance = new UselessIntermediatePage();
            }

          return _instance;
          }

        @Override
        public void nextPressed()
          {
          // CreateCompany.show flips one child forward from here to the form.
          mCurrentPage = CreateCompany.getInstance();
          getWizardPageDisplayEventHandler().beforeDisplay(mCurrentPage);
          mCurrentPage.show();
          getWizardPageDisplayEventHandler().afterDisplay(mCurrentPage);
          }

        @Override
        public void backPressed()
          {
          mCurrentPage = StartupSelectionPage.getInstance();
          // This page is two children after the selection screen.
          showPreviousScreen(2);
          }

        @Override
        public void commandPressed(String command)
          {
          }

        @Override
        public void allFieldsEntered(boolean fieldsCompleted)
          {
          }

        /**
         * Loads the bundled new-account HTML with JavaScript, overview mode and a wide viewport,
         * with zoom turned off. It binds the back and next buttons, then jumps two children
         * forward from the selection screen, past the login screen.
         */
        @SuppressLint("SetJavaScriptEnabled")
        @TargetApi(11)
        @Override
        public void show()
          {
          WebView mTermsWebView = (WebView) mInflatedLayout.findViewById(R.id.newAccountWebview);
          mTermsWebView.setBackgroundColor(Color.TRANSPARENT);
          WebSettings newViewSettings = mTermsWebView.getSettings();

          newViewSettings.setJavaScriptEnabled(true);
          newViewSettings.setLoadWithOverviewMode(true);
          newViewSettings.setUseWideViewPort(true);

          // setDisplayZoomControls exists only from API 11, hence the guard.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
            newViewSettings.setDisplayZoomControls(false);
            }

          // Forbid zoom by pinching or controls
          newViewSettings.setSupportZoom(false);

          // Load new account description content
          mTermsWebView.loadUrl("file:///android_asset/newaccount.htm");

          mTermsWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

          TextView backToSelectionPageButton = (TextView) mInflatedLayout.findViewById(R.id.DemoBackButton);
          backToSelectionPageButton.setOnClickListener(_buttonClickListener);

          TextView createDemoAccountButton = (TextView) mInflatedLayout.findViewById(R.id.DemoNextButton);
          createDemoAccountButton.setOnClickListener(_buttonClickListener);

          // Moves from the selection screen at s to s+2.
          showNextScreen(2);
          }

        @Override
        public void screenOrientationChange()
          {
          // Reuses the termsOfUsePageLayout id that StartupSelectionPage also refreshes on
          // rotation.
          LinearLayout termsOfUsePageLayout = (LinearLayout) mInflatedLayout.findViewById(R.id.termsOfUsePageLayout);
          termsOfUsePageLayout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.login_background));
          termsOfUsePageLayout.invalidate();
          }
        }
}
