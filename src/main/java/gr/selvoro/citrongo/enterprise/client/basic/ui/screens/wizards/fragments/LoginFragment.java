/*
 * Shows a login form for server, username and password, copies every edit into a Bundle that is
 * saved with the instance state, and hands that Bundle to the hosting activity when the user logs
 * in. The activity must implement both listener interfaces, otherwise attaching throws. Each text
 * change updates the Bundle and re-enables or disables the login button through isComplete, which
 * only checks for empty values; isValid runs the per-field validators, which also show error
 * messages, before onLogin is called. In AppZone builds a checkbox can hide the server field and
 * leave it out of both checks. Each newly created view starts a background task that asks the
 * services provider whether demo accounts are allowed and enables the account-creation button to
 * match.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.SimpleTextChangedListener;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.Validator;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.models.LoginFields;

public class LoginFragment extends Fragment implements LoginFields {

    /**
     * Argument key; when true the title switches to the relogin text and the account-creation
     * button is hidden.
     */
    public static final String ARG_IS_RELOGIN = "is_relogin";
    /**
     * Argument key read from mData; when true, a server or username already present in the
     * arguments locks that field against editing.
     */
    public static final String ARG_MDM_HAS_CONFIG = "has_mdm_config";

    private OnLoginClickListener mOnLoginClickListener;
    private OnStartAccountCreationClickListener mOnCreateAccountClickListener;
    private AccountCreationCheckTask mTask;


    private TextView mServerTextView;
    private EditText mServerView;
    private EditText mUsernameView;
    private EditText mPasswordView;
    private Button mButtonLogin;
    private Button mButtonStartAccountCreation;
    private CheckBox mAppZoneCheckbox;


    /**
     * Holds the arguments plus the keys "server", "username", "password" and "use_appzone_server".
     * It is written to the saved state and passed as is to onLogin, so the activity receives this
     * same object.
     */
    private Bundle mData = new Bundle();
    private boolean mIsRelogin;
    private boolean mHasMDMConfiguration;


    public static LoginFragment newInstance() {
        return newInstance(null);
    }

    /**
     * args may be null; onCreate then leaves mData empty and both flags false.
     */
    public static LoginFragment newInstance(Bundle args) {
        LoginFragment frag = new LoginFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mData, mTask and the flags across configuration changes
        // while the views are rebuilt.
        setRetainInstance(true);
        // With saved state, the saved bundle supplies the values.
        // mIsRelogin is set only from the arguments, which are still read on this path.
        if (savedInstanceState != null) {
            if (getArguments() != null) {
                mIsRelogin = getArguments().getBoolean(ARG_IS_RELOGIN);
            }
            mData.putAll(savedInstanceState);
        } else {
            if (getArguments() != null) {
                mIsRelogin = getArguments().getBoolean(ARG_IS_RELOGIN);
                mData.putAll(getArguments());
            }
        }
        // Read from mData rather than the arguments, so after a restore the flag comes from the
        // saved bundle, which holds the earlier copy of mData.
        mHasMDMConfiguration = mData.getBoolean(ARG_MDM_HAS_CONFIG);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Everything in mData, including the typed password, goes into the saved state.
        outState.putAll(mData);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Both casts happen here so a host without the listeners fails at attach time rather
            // than on the first click.
            mOnLoginClickListener = (OnLoginClickListener) activity;
        } catch (ClassCastException cce) {
            throw new RuntimeException(activity.getLocalClassName() + " must implement OnLoginClickListener");
        }
        
        try {
            mOnCreateAccountClickListener = (OnStartAccountCreationClickListener) activity;
        } catch (ClassCastException cce) {
            throw new RuntimeException(activity.getLocalClassName() + " must implement OnCreateAccountButtonClick");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_login_signup, container, false);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        mServerTextView = (TextView) view.findViewById(R.id.text_server);
        mServerView = (EditText) view.findViewById(R.id.input_server);
        mUsernameView = (EditText) view.findViewById(R.id.input_username);
        mPasswordView = (EditText) view.findViewById(R.id.input_password);
        mButtonLogin = (Button) view.findViewById(R.id.button_login);
        mButtonStartAccountCreation = (Button) view.findViewById(R.id.button_create_account);
        mAppZoneCheckbox = (CheckBox) view.findViewById(R.id.checkbox_use_appzone_server);

        // White-label builds recolour labels, inputs and the login button through StyleManager;
        // other builds keep the layout colours.
        if (CompilationConfiguration.isSomeWhiteLabelApplication()) {
            StyleManager.applyMenuForeground((TextView) view.findViewById(R.id.text_server));
            StyleManager.applyMenuForeground((TextView) view.findViewById(R.id.text_username));
            StyleManager.applyMenuForeground((TextView) view.findViewById(R.id.text_password));

            mServerView.setBackgroundColor(StyleManager.getColor(StyleManager.ColorSelector.EditTextBackColor));
            mServerView.setTextColor(StyleManager.getColor(StyleManager.ColorSelector.EditTextForeColor));
            mUsernameView.setBackgroundColor(StyleManager.getColor(StyleManager.ColorSelector.EditTextBackColor));
            mUsernameView.setTextColor(StyleManager.getColor(StyleManager.ColorSelector.EditTextForeColor));
            mPasswordView.setBackgroundColor(StyleManager.getColor(StyleManager.ColorSelector.EditTextBackColor));
            mPasswordView.setTextColor(StyleManager.getColor(StyleManager.ColorSelector.EditTextForeColor));

            mButtonLogin.setBackgroundColor(StyleManager.getColor(StyleManager.ColorSelector.ButtonBackColor));
            mButtonLogin.setTextColor(StyleManager.getColor(StyleManager.ColorSelector.ButtonTextColor));
        }

        // In AppZone builds the server field starts hidden and the flag starts true, matching the
        // checked branch of the listener below; the listener then keeps the flag, the field
        // visibility and the button state in sync.
        if (CompilationConfiguration.isAppZone()) {
            mServerTextView.setVisibility(View.GONE);
            mServerView.setVisibility(View.GONE);
            mData.putBoolean("use_appzone_server", true);

            mAppZoneCheckbox.setVisibility(View.VISIBLE);
            mAppZoneCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mServerTextView.setVisibility(View.GONE);
                        mServerView.setVisibility(View.GONE);
                        mData.putBoolean("use_appzone_server", true);
                    } else {
                        mServerTextView.setVisibility(View.VISIBLE);
                        mServerView.setVisibility(View.VISIBLE);
                        mData.putBoolean("use_appzone_server", false);
                    }
                    // Needed because isComplete drops the server requirement only while the box is
                    // checked, so toggling it can complete or un-complete the form.
                    mButtonLogin.setEnabled(isComplete());
                }
            });
        }

        // Fields are filled before the text watchers are added, so restoring the text does not
        // write back into mData or toggle the button.
        mServerView.setText(mData.getString("server"));
        mUsernameView.setText(mData.getString("username"));
        mPasswordView.setText(mData.getString("password"));

        title.setText(mIsRelogin ? R.string.wizard_title_relogin : R.string.wizard_title_login);

        // Each watcher stores the new text under its key and recomputes the button state, so mData
        // always mirrors what is on screen.
        mServerView.addTextChangedListener(new SimpleTextChangedListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                mData.putString("server", mServerView.getText().toString());
                mButtonLogin.setEnabled(isComplete());
            }
        });

        mUsernameView.addTextChangedListener(new SimpleTextChangedListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                mData.putString("username", mUsernameView.getText().toString());
                mButtonLogin.setEnabled(isComplete());
            }
        });

        mPasswordView.addTextChangedListener(new SimpleTextChangedListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                mData.putString("password", mPasswordView.getText().toString());
                mButtonLogin.setEnabled(isComplete());
            }
        });

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the Enter key on a hardware keyboard, IME_ACTION_GO the soft
                // keyboard's action key. On invalid input the field errors are set by isValid and
                // a toast is added; in every case the action is reported as handled.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL) {
                    if (isValid()) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        mOnLoginClickListener.onLogin(mData);
                    } else {
                        Toast.makeText(getActivity(), R.string.wizard_errors, Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });

        mButtonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // An invalid form does nothing more here; isValid has already put error messages
                // on the failing fields.
                if (isValid()){
                    mOnLoginClickListener.onLogin(mData);
                }

            }
        });

        mButtonStartAccountCreation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                mOnCreateAccountClickListener.onStartAccountCreation();
            }
        });

        mServerView.setOnFocusChangeListener(mOnFocusChangeListener);
        mUsernameView.setOnFocusChangeListener(mOnFocusChangeListener);
        mPasswordView.setOnFocusChangeListener(mOnFocusChangeListener);

        // Sets the initial state from the restored or argument values, since the watchers only
        // fire on later edits.
        mButtonLogin.setEnabled(isComplete());

        // Enable or disable registration based on whether we're currently relogin & if we support demo account creation
        if (!mIsRelogin && CompilationConfiguration.supportsCreateDemoAccount()) {
            mButtonStartAccountCreation.setVisibility(View.VISIBLE);
        } else {
            mButtonStartAccountCreation.setVisibility(View.GONE);
        }

        // Enable or disable text views based on whether we have any MDM configuration
        // and if the config values are not empty.
        mServerView.setEnabled(
                !mHasMDMConfiguration || TextUtils.isEmpty(mData.getString("server")));
        // With MDM configuration, a non-empty value coming from it stays fixed; an empty one can
        // still be typed. The password field is never locked.
        mUsernameView.setEnabled(
                !mHasMDMConfiguration || TextUtils.isEmpty(mData.getString("username")));


        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StyleManager.updateActionBarColors(getActivity().getActionBar(), getActivity().getTitle().toString());


        // A new view always gets a fresh check; any task still running from an earlier view is
        // cancelled first so only one result updates the button.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
            mTask = null;
        }

        mTask = new AccountCreationCheckTask();
        mTask.execute();
    }

    @Override
    public void onDestroy() {
        // Cancelling on destroy keeps onPostExecute from running after the fragment is gone.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
            mTask = null;
        }

        super.onDestroy();
    }


    /**
     * @return <code>true</code> if all required fields are non-empty
     */
    public boolean isComplete() {
        // Single | evaluates every isEmpty call; the result is the same as with ||. Example:
        // AppZone with the box checked, username "a", password empty gives false, whatever the
        // server field holds.
        if (CompilationConfiguration.isAppZone() && (mAppZoneCheckbox != null) && mAppZoneCheckbox.isChecked()) {
            return !(TextUtils.isEmpty(mData.getString("username")) | TextUtils.isEmpty(mData.getString("password")));
        } else {
            return !(TextUtils.isEmpty(mData.getString("server")) | TextUtils.isEmpty(mData.getString("username"))| TextUtils.isEmpty(mData.getString("password")));
        }
    }

    /**
     * Single & makes every validator run even after one fails, so each invalid field shows its
     * error at once instead of only the first.
     */
    public boolean isValid() {
        if (CompilationConfiguration.isAppZone() && (mAppZoneCheckbox != null) && mAppZoneCheckbox.isChecked()) {
            return (validateUsername() & validatePassword());
        } else {
            return (validateServer() & validateUsername() & validatePassword());
        }
    }

    /**
     * Shared by all three inputs; validating on focus loss shows a field's error as soon as the
     * user leaves it. The server field is skipped while the AppZone box is checked, because it is
     * hidden then.
     */
    private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                int id = v.getId();
                if (id == R.id.input_server) {
                    if (!CompilationConfiguration.isAppZone() || ((mAppZoneCheckbox != null) && !mAppZoneCheckbox.isChecked())) {
                        validateServer();
                    }
                } else if (id == R.id.input_username) {
                    validateUsername();
                } else if (id == R.id.input_password) {
                    validatePassword();
                }
            }
        }
    };

    /**
     * Validators read the EditText directly rather than mData; setError(null) clears an earlier
     * error when the value becomes valid.
     */
    private boolean validateServer() {
        boolean valid = !TextUtils.isEmpty(mServerView.getText().toString());
        mServerView.setError(valid ? null : getString(R.string.wizard_error_domain));
        return valid;
    }

    private boolean validateUsername() {
        // The empty check runs first, so Validator.isValidUsername is only given non-empty text.
        boolean valid = !TextUtils.isEmpty(mUsernameView.getText().toString()) && Validator.isValidUsername(mUsernameView.getText().toString());
        mUsernameView.setError(valid ? null : getString(R.string.wizard_error_username));
        return valid;
    }

    private boolean validatePassword() {
        boolean valid = !TextUtils.isEmpty(mPasswordView.getText().toString()) && Validator.isValidPassword(mPasswordView.getText().toString());
        mPasswordView.setError(valid ? null : getString(R.string.wizard_error_password));
        return valid;
    }

    /**
     * Runs the provider query off the main thread; the result is applied on the main thread in
     * onPostExecute.
     */
    class AccountCreationCheckTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result;
            CitronGoServicesProvider provider = CitronGoServicesProvider.getInstance();
            result = provider.checkIfDemoAccountIsAllowed();
            return result;
        }

        @Override
        protected void onPostExecute(Boolean allowed) {
            // A null result leaves the button as it is; the null check on the button covers a
            // result that arrives while no view is set.
            if (allowed != null) {
                Button button = mButtonStartAccountCreation;
                if (button != null) {
                    button.setEnabled(allowed);
                }
            }
        }
    }

    /**
     * Implemented by the hosting activity; called when the account-creation button is pressed.
     */
    public interface OnStartAccountCreationClickListener {
        void onStartAccountCreation();
    }

    /**
     * Implemented by the hosting activity; receives mData itself once isValid passes.
     */
    public interface OnLoginClickListener {
        void onLogin(Bundle data);
    }

}
