/*
 * Runs first-start setup as a chain of fragments in R.id.content (terms, login, an about step,
 * account creation) and returns the outcome to its caller as an activity result. In an MDM-managed
 * build with MDM installed, a progress dialog first waits up to 3 seconds for a configuration, and
 * dismissing it calls init(), which picks the start fragment; otherwise init() runs at once.
 * Forward steps push back-stack entries that Back or Up pop, with the Up arrow kept in step. Login
 * and signup pass their Bundle to an ApplicationLauncher, and the launcher callbacks set the
 * result and finish.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockFragmentActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncher;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncherFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.ProgressDialogFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.mdm.MDMConfigurationReceiver;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.mdm.MDMUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.fragments.AboutFragment;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.fragments.CreateAccountFragment;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.fragments.LoginFragment;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.fragments.TermsFragment;

import timber.log.Timber;

public class SetupWizard extends BaseSherlockFragmentActivity implements
		ApplicationLauncher.LaunchEvents,
		TermsFragment.OnAcceptTermsClickListener,
		LoginFragment.OnLoginClickListener,
		LoginFragment.OnStartAccountCreationClickListener,
		AboutFragment.OnAcceptClickListener,
		CreateAccountFragment.OnAccountCreationClickListener {
	/**
	 * Read as an int: shouldShowTerms() treats a missing value as 1 (the login wizard), while
	 * init() reads it with a default of 0 and treats 4 as a relogin.
	 */
	public static final String EXTRA_WIZARD_TYPE = "wizard_type";
	
	public static final int REQUEST_CODE = 48151635;
	/**
	 * Created with the activity on the main thread, so the posted timeouts run on the UI thread;
	 * onDestroy() clears every pending post.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Either created fresh on first start or found again by its tag after recreation; it stays
	 * null when the MDM path is not taken.
	 */
	private ProgressDialogFragment mMDMConfigurationProgressDialog;

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup_wizard);
		
		Timber.d("[WIZARD] onCreate()");

		// A background image takes precedence over a background colour; with neither configured,
		// the layout's own background stays.
		if (CompilationConfiguration.isSomeWhiteLabelApplication()) {
			if (StyleManager.shouldUseMenuBackgroundImage()) {
				// setBackground exists only from API 16, so older devices use
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					findViewById(R.id.content).setBackground(getResources()
							.getDrawable(R.drawable.login_background));
				} else {
					findViewById(R.id.content)
							.setBackgroundDrawable(
									getResources().getDrawable(
											R.drawable.login_background));
				}
			} else if (StyleManager.menuBackColorSpecified()) {
				findViewById(R.id.content).setBackgroundColor(
						StyleManager.getColor(StyleManager.ColorSelector.MenuBackColor));
			}
		}

		ActionBar ab = this.getActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setIcon(R.drawable.ic_launcher);
		}

		// On recreation the fragment manager restores the current fragment and back stack, so the
		// start fragment is added only on first creation. After that only the Up arrow and the
		// MDM timeout need restoring.
		if (savedInstanceState == null) {
			if (CompilationConfiguration.isMDMManaged()
					&& MDMUtils.isMDMInstalled(this)) {
				// A named public static class: the platform refuses to show an anonymous fragment.
				mMDMConfigurationProgressDialog = new MDMConfigurationProgressDialogFragment();

				// The tag "mdm_configuration" is how the recreation branch below finds the
				// restored dialog.
				mMDMConfigurationProgressDialog.show(getFragmentManager(), "mdm_configuration");
				
				// Upper bound on the wait: if no configuration arrives within 3000 ms, dismissing
				// the dialog still runs init() through its onDismiss.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mMDMConfigurationProgressDialog.dismiss();
					}
				}, 3000);

			} else {
				init();
			}
		} else {
			// The fragment manager restores the dialog, but onDestroy() removed the earlier
			// timeout, so a fresh 3-second timeout is posted for the restored instance.
			mMDMConfigurationProgressDialog = (ProgressDialogFragment) getFragmentManager()
					.findFragmentByTag("mdm_configuration");
			if (mMDMConfigurationProgressDialog != null) {
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mMDMConfigurationProgressDialog.dismiss();
					}
				}, 3000);
			}
			if (ab != null && getFragmentManager().getBackStackEntryCount() > 0) {
				ab.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Drops the pending timeout so it cannot dismiss a dialog belonging to a destroyed
		// activity.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void init() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		Fragment frag;

		if (shouldShowTerms()) {
			frag = new TermsFragment();
		} else {
			// Intent extras are copied here, including has_mdm_config, server and username if the
			// MDM receiver wrote them, so they reach the LoginFragment.
			Bundle args = new Bundle();
			if (getIntent().getExtras() != null) {
				args.putAll(getIntent().getExtras());
			}
			
			// For a relogin, values stored in the "AppData" preferences replace any server or
			// username copied from the intent; a missing preference gives null.
			if (args.getInt(EXTRA_WIZARD_TYPE) == 4) {
				args.putBoolean("is_relogin", true);
				
				SharedPreferences prefs = DataToolProvider.getSharedPreferences(this, "AppData", Context.MODE_PRIVATE);
				
				args.putString("server", prefs.getString("regserver", null));
				args.putString("username", prefs.getString("username", null));
			}
			
			frag = LoginFragment.newInstance(args);
		}
		
		
		// Replaced without a back-stack entry, so Back on the start fragment reaches
		// super.onBackPressed() and leaves the wizard.
		ft.replace(R.id.content, frag, "fragment_start");

		ft.commit();
	}

	private boolean shouldShowTerms() {
		// All three conditions must hold; for example, wizard type 4 or a build without a
		// disclaimer goes straight to login.
		boolean isLoginWizard = getIntent() != null && getIntent().getIntExtra(EXTRA_WIZARD_TYPE, 1) == 1;
		boolean isLoginRequired = CompilationConfiguration.getInstance()
				.applicationRequiresUserLogin();
		boolean shouldShowDisclaimer = CompilationConfiguration.getInstance()
				.useDisclaimer();

		return isLoginWizard && isLoginRequired && shouldShowDisclaimer;
	}

	@Override
	public void onBackPressed() {
		// The count is taken before popping, so the Up arrow stays only if an entry remains
		// afterwards: with 2 entries the pop leaves 1 and Up stays shown; with 1 the pop returns
		// to the start fragment and Up is hidden; with 0 the activity's default Back applies.
		int count = getFragmentManager().getBackStackEntryCount();

		getActionBar().setDisplayHomeAsUpEnabled(count > 1);

		if (count > 0) {
			getFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {

			// Same depth rule as Back, except that with an empty stack the Up press goes to the
			// superclass instead of closing the wizard.
			int count = getFragmentManager().getBackStackEntryCount();

			getActionBar().setDisplayHomeAsUpEnabled(count > 1);

			if (count > 0) {
				getFragmentManager().popBackStack();
				return true;
			}
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onAcceptTerms() {
		// Login is pushed onto the back stack here, so the Up arrow is needed to return to the
		// terms.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentTransaction ft = getFragmentManager().beginTransaction();

		// The four animators are enter, exit, pop-enter and pop-exit, so a pop slides in the
		// opposite direction.
		ft.setCustomAnimations(R.animator.slide_in_left,
				R.animator.slide_out_left, R.animator.slide_in_right,
				R.animator.slide_out_right);

		// Terms are shown only for wizard type 1, so the relogin fields that init() adds for type
		// 4 are not needed here.
		ft.replace(R.id.content,
				LoginFragment.newInstance(getIntent().getExtras()),
				"fragment_login");
		ft.addToBackStack("from_terms_to_login");
		ft.commit();
	}

	@Override
	public void onStartAccountCreation() {
		getActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentTransaction ft = getFragmentManager().beginTransaction();

		ft.setCustomAnimations(R.animator.slide_in_left,
				R.animator.slide_out_left, R.animator.slide_in_right,
				R.animator.slide_out_right);

		ft.replace(R.id.content, AboutFragment.newInstance(), "fragment_about");
		ft.addToBackStack("from_login_to_about");
		ft.commit();
	}

	@Override
	public void onAccept() {
		// The Up arrow is already shown from the login-to-about step.
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		ft.setCustomAnimations(R.animator.slide_in_left,
				R.animator.slide_out_left, R.animator.slide_in_right,
				R.animator.slide_out_right);
		ft.replace(R.id.content, CreateAccountFragment.newInstance(), "fragment_signup");
		ft.addToBackStack("from_about_to_signup");
		ft.commit();

	}

	@Override
	public void onLogin(Bundle data) {
		// Without connectivity the user stays on the current fragment; no launcher starts and the
		// orientation is not locked.
		if (!ConnectivityInfo.hasNetworkConnectivity()) {
			Toast.makeText(this, R.string.NO_CONNECTION_AT_ALL, Toast.LENGTH_LONG).show();
		} else {
			// Fixes the current orientation while the launcher runs; launcherCompleted,
			// launcherFailed and terminate each release it.
			orientationHelper(true);

			Timber.d("[WIZARD] Starting Login launcher.");

			// A null Bundle, or one without use_appzone_server set to true, selects the
			// full-config launcher.
			if (data != null && data.getBoolean("use_appzone_server")) {
				// AppZone Login
				ApplicationLauncher launcher = ApplicationLauncherFactory.createLauncher(this, ApplicationLauncherFactory.ApplicationLauncherType.UserAuthenticateAppZoneServerURLFullConfig);
				launcher.setData(data);
				launcher.start(this);
			} else {
				ApplicationLauncher launcher = ApplicationLauncherFactory.createLauncher(this, ApplicationLauncherFactory.ApplicationLauncherType.UserAuthenticateFullConfig);
				launcher.setData(data);
				launcher.start(this);
			}
		}
	}

	@Override
	public void onCreateAccount(Bundle data) {
		if (!ConnectivityInfo.hasNetworkConnectivity()) {
			Toast.makeText(this, R.string.NO_CONNECTION_AT_ALL, Toast.LENGTH_LONG).show();
		} else {
			orientationHelper(true);

			Timber.d("[WIZARD] Starting Signup launcher.");

			ApplicationLauncher launcher = ApplicationLauncherFactory.createLauncher(this,
					ApplicationLauncherFactory.ApplicationLauncherType.CreateDemoAccountLauncher);
			launcher.setData(data);
			launcher.start(this);
		}
	}

	@Override
	public void launcherCompleted(final boolean isFirstTimeRun) {
		Timber.d("[WIZARD] Launcher completed.");

		Intent data = new Intent();

		data.putExtra("thisisthefirstrunafterinit", true);
		
		// The caller receives RESULT_OK together with the extra set to true.
		setResult(RESULT_OK, data);
		finish();

		orientationHelper(false);
	}

	@Override
	public void launcherFailed(boolean shouldAbort) {
		Timber.d("[WIZARD] Launcher failed.");
		
		// Both failure paths give the caller RESULT_CANCELED with no data.
		setResult(RESULT_CANCELED);
		finish();
		orientationHelper(false);
	}

	@Override
    public void terminate() {
		Timber.d("[WIZARD] Launcher terminated.");
		
		setResult(RESULT_CANCELED);
		finish();
		orientationHelper(false);
    }

	/**
	 * Maps the current Configuration orientation to a requested orientation: portrait is 1 in both
	 * sets of constants and passes through unchanged, while landscape is Configuration value 2 but
	 * ActivityInfo value 0, so it is rewritten.
	 */
	private void orientationHelper(boolean lock) {
		if (lock) {
			int orientation = getApplication().getResources()
					.getConfiguration().orientation;
			// Configuration orientation values differ from the ActivityInfo ones for landscape
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			setRequestedOrientation(orientation);
		} else {
			// Unspecified hands the orientation choice back to the system.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * Waits for the MDM configuration behind an indeterminate progress dialog; dismissing it,
	 * with or without a configuration, runs init().
	 */
	public static class MDMConfigurationProgressDialogFragment extends ProgressDialogFragment {
					
					/**
					 * Only the server and username are written into the activity's intent; init()
					 * later copies them into the login fragment's arguments.
					 */
					private MDMConfigurationReceiver receiver = new MDMConfigurationReceiver() {
						@Override
						public void onNewConfiguration(String server, String username, String password) {
							getActivity().getIntent().putExtra("has_mdm_config", true);
							getActivity().getIntent().putExtra("server", server);
							getActivity().getIntent().putExtra("username", username);
							
							dismiss();
						}
					};
					
                    @Override
                    public Dialog onCreateDialog(Bundle savedInstanceState) {
                        ProgressDialog dialog = new ProgressDialog(getActivity());

                        // Not cancelable, so only a received configuration or the 3-second timeout
                        // in the activity ends the wait.
                        dialog.setCancelable(false);
                        dialog.setIndeterminate(true);
                        dialog.setMessage(getString(R.string.mdm_config_dialog_message));

                        return dialog;
                    }

					@Override
                    public void onActivityCreated(Bundle savedInstanceState) {
	                    super.onActivityCreated(savedInstanceState);
	                    // Runs once the fragment is attached to an activity, including for the
	                    // restored instance after a recreation.
	                    MDMUtils.requestMDMConfiguration(getActivity(), receiver);
                    }

					@Override
                    public void onDismiss(DialogInterface dialog) {
	                    // Without an activity the receiver cannot be unregistered and init()
	                    // cannot be called, so both are skipped.
	                    if (getActivity() != null) {
	                        MDMUtils.unregisterReceiver(getActivity(), receiver);
	                        // A dismissal while the activity is being recreated does not start the
	                        // wizard; the restored dialog's later dismissal does.
	                        if (!getActivity().isChangingConfigurations()) {
	                            ((SetupWizard) getActivity()).init();
	                        }
	                    }
	                    super.onDismiss(dialog);
                    }
	}
}
