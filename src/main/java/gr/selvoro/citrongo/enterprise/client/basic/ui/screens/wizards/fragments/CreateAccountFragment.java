/*
 * Collects the sign-up details for a new account into one Bundle, mData, and hands that bundle to
 * the host activity when submit is tapped and every field validates. onCreate seeds mData from
 * saved state or arguments, and onCreateView copies it into the views. After that, listeners on
 * every input write changes back into mData, and onSaveInstanceState saves it again. The submit
 * button is enabled only while the required keys are all non-empty (isComplete), whereas isValid
 * runs the Validator checks and marks the bad fields. Typing a company name schedules a delayed
 * background availability check of the derived server domain, and each new request cancels any
 * pending or running one.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.SimpleOnItemSelectedListener;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.SimpleTextChangedListener;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.Validator;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.models.LoginFields;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.models.SignupFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class CreateAccountFragment extends Fragment implements LoginFields, SignupFields
{

    public static CreateAccountFragment newInstance()
    {
        // Passing null leaves the arguments unset, so onCreate starts with an empty mData.
        return newInstance(null);
    }

    public static CreateAccountFragment newInstance(Bundle args)
    {
        CreateAccountFragment frag = new CreateAccountFragment();

        if (args != null)
        {
            frag.setArguments(args);
        }

        return frag;
    }

    public interface OnAccountCreationClickListener
    {
        void onCreateAccount(Bundle data);
    }

    private EditText mFirstNameView;
    private EditText mLastNameView;
    private EditText mEmailView;
    private EditText mPhoneView;
    private Spinner mCountryView;
    private Spinner mStateView;
    private EditText mCompanyView;
    private EditText mUsernameView;
    private EditText mPasswordView;
    private Button mButtonSubmit;

    private OnAccountCreationClickListener mOnAccountCreationClickListener;

    /**
     * The single store of field values, under keys such as "first_name", "country", "state" and
     * "server". isComplete reads it, and it is the payload given to onCreateAccount.
     */
    private Bundle mData = new Bundle();

    /**
     * The most recently started availability check. It is replaced or cancelled by each new
     * request.
     */
    private DomainAvailabilityCheckTask mTask;
    /**
     * Created with the looper of the thread that builds the fragment, so delayed checks start on
     * that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Each keystroke restarts this wait, so a check starts only after the company field has been
     * unchanged for 1.5 seconds.
     */
    private static final long DOMAIN_AVAILABILITY_CHECK_DELAY = 1500L; // 1,5 seconds

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // Saved state takes priority over arguments. Both are merged into the existing mData
        // rather than replacing it.
        if (savedInstanceState != null)
        {
            mData.putAll(savedInstanceState);
        }
        else if (getArguments() != null)
        {
            mData.putAll(getArguments());
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            mOnAccountCreationClickListener = (OnAccountCreationClickListener) activity;
        }
        catch (ClassCastException cce)
        {
            throw new RuntimeException(activity.getLocalClassName() + " must implement OnAccountCreationClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_wizard_create_company, container, false);

        mFirstNameView = (EditText) view.findViewById(R.id.input_first_name);
        mLastNameView = (EditText) view.findViewById(R.id.input_last_name);
        mEmailView = (EditText) view.findViewById(R.id.input_email);
        mPhoneView = (EditText) view.findViewById(R.id.input_phone);

        mCountryView = (Spinner) view.findViewById(R.id.input_country);
        mStateView = (Spinner) view.findViewById(R.id.input_state);
        mCompanyView = (EditText) view.findViewById(R.id.input_company);

        mUsernameView = (EditText) view.findViewById(R.id.input_username);
        mPasswordView = (EditText) view.findViewById(R.id.input_password);
        mButtonSubmit = (Button) view.findViewById(R.id.button_submit);

        TextView domainSuffix = (TextView) view.findViewById(R.id.domain_suffix);
        // Shown next to the company field; the company text plus this suffix forms the "server"
        // value.
        domainSuffix.setText(CompilationConfiguration.getCloudServerDomain());

        // A missing key gives null, which shows as empty text. The values are set before the
        // watchers are added, so restoring them neither rewrites mData nor starts a domain check.
        mFirstNameView.setText(mData.getString("first_name"));
        mLastNameView.setText(mData.getString("last_name"));
        mEmailView.setText(mData.getString("email"));
        mPhoneView.setText(mData.getString("phone"));
        mCompanyView.setText(mData.getString("company"));

        mUsernameView.setText(mData.getString("username"));
        mPasswordView.setText(mData.getString("password"));

        // Builds entries of the form "CODE-Name", with the name in the default locale, for example
        // "GR-Greece". Codes with a blank display name are skipped, and the contains check drops
        // duplicates.
        String[] codes = Locale.getISOCountries();
        List<String> countries = new ArrayList<String>();
        for (int i = 0; i < codes.length; i++)
        {
            Locale locale = new Locale("", codes[i]);

            String code = locale.getCountry();
            String name = locale.getDisplayCountry();
            String country = code + "-" + name;

            if (name.trim().length() > 0 && !countries.contains(country))
            {
                countries.add(country);
            }
        }

        // Each entry starts with its code, so the sort effectively orders the list by country
        // code.
        Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);
        ArrayAdapter<String> countriesAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, countries);

        countriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCountryView.setAdapter(countriesAdapter);

        String savedCountry = mData.getString("country");
        String defaultCountry = Locale.getDefault().getCountry() + "-" + Locale.getDefault().getDisplayCountry();
        // The saved country wins; otherwise the device locale's "CODE-Name" is tried.
        String current = savedCountry != null ? savedCountry : defaultCountry;

        int countryPosition = -1;
        boolean countryFound = false;
        for (String country : countries)
        {
            countryPosition++;

            if (TextUtils.equals(current, country))
            {
                countryFound = true;
                break;
            }
        }

        // If nothing matched, the loop has left the position at the last index, so it is reset
        // here; the next line then selects the first entry.
        if (!countryFound)
        {
            countryPosition = -1;
        }

        mCountryView.setSelection(countryPosition == -1 ? 0 : countryPosition);

        String[] states = getResources().getStringArray(R.array.states);
        ArrayAdapter<String> statesAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, states);

        statesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStateView.setAdapter(statesAdapter);
        // Only a country string starting with "US" enables the state picker.
        mStateView.setEnabled(current.startsWith("US"));

        String savedState = mData.getString("state");
        int statePosition = -1;
        // The loop stops at the index of the matching state. With no saved state, the first entry
        // is selected.
        if (!TextUtils.isEmpty(savedState))
        {
            for (String state : states)
            {
                statePosition++;

                if (TextUtils.equals(savedState, state))
                {
                    break;
                }
            }
        }
        else
        {
            statePosition = 0;
        }

        mStateView.setSelection(statePosition);

        // Each watcher stores the text under its key and rechecks whether submit can be enabled.
        // The base class also clears the field's error when characters are inserted.
        mFirstNameView.addTextChangedListener(new ErrorAwareTextWatcher(mFirstNameView)
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                mData.putString("first_name", editable != null ? editable.toString() : null);
                mButtonSubmit.setEnabled(isComplete());
            }
        });

        mLastNameView.addTextChangedListener(new ErrorAwareTextWatcher(mLastNameView)
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                mData.putString("last_name", editable != null ? editable.toString() : null);
                mButtonSubmit.setEnabled(isComplete());
            }
        });

        mEmailView.addTextChangedListener(new ErrorAwareTextWatcher(mEmailView)
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                mData.putString("email", editable != null ? editable.toString() : null);
                mButtonSubmit.setEnabled(isComplete());
            }
        });

        mPhoneView.addTextChangedListener(new ErrorAwareTextWatcher(mPhoneView)
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                mData.putString("phone", editable != null ? editable.toString() : null);
                mButtonSubmit.setEnabled(isComplete());
            }
        });

        mCountryView.setOnItemSelectedListener(new SimpleOnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                String country = parent.getItemAtPosition(position).toString();

                // A US country records the picker's current state; any other country stores
                // "NON-US" and locks the picker.
                if (country.startsWith("US"))
                {
                    mStateView.setEnabled(true);
                    mData.putString("state", (String) mStateView.getSelectedItem());
                }
                else
                {
                    mStateView.setEnabled(false);
                    mData.putString("state", "NON-US");
                }

                mData.putString("country", country);
            }
        });

        mStateView.setOnItemSelectedListener(new SimpleOnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                String state = parent.getItemAtPosition(position).toString();
                // The isEnabled check means a state chosen while the picker is disabled is still
                // stored as "NON-US".
                mData.putString("state", mStateView.isEnabled() ? state : "NON-US");
            }
        });

        mCompanyView.addTextChangedListener(new ErrorAwareTextWatcher(mCompanyView)
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                String s = editable != null ? editable.toString() : null;
                mData.putString("company", s);

                // Example: the text "acme" gives "acme" followed by the suffix. Empty text sets
                // "server" to null, which makes isComplete false.
                String domain = TextUtils.isEmpty(s) ? null : s + CompilationConfiguration.getCloudServerDomain();
                mData.putString("server", domain);
                mButtonSubmit.setEnabled(isComplete());

                // Only non-empty text schedules a check; the delay inside checkDomainAvailability
                // debounces rapid typing.
                if (s != null && s.length() > 0)
                {
                    checkDomainAvailability(domain);
                }
            }
        });

        mUsernameView.addTextChangedListener(new ErrorAwareTextWatcher(mUsernameView)
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                mData.putString("username", editable != null ? editable.toString() : null);
                mButtonSubmit.setEnabled(isComplete());
            }
        });

        mPasswordView.addTextChangedListener(new ErrorAwareTextWatcher(mPasswordView)
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                mData.putString("password", editable != null ? editable.toString() : null);
                mButtonSubmit.setEnabled(isComplete());
            }
        });

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Done or Enter validates the password. Returning false leaves the event
                // unconsumed, so the default editor action still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
                {
                    validatePassword();
                }

                return false;
            }
        });

        // Field-level validation and error display happen when a field loses focus, not on every
        // keystroke.
        mFirstNameView.setOnFocusChangeListener(mOnFocusChangeListener);
        mLastNameView.setOnFocusChangeListener(mOnFocusChangeListener);
        mEmailView.setOnFocusChangeListener(mOnFocusChangeListener);
        mPhoneView.setOnFocusChangeListener(mOnFocusChangeListener);
        mCompanyView.setOnFocusChangeListener(mOnFocusChangeListener);
        mUsernameView.setOnFocusChangeListener(mOnFocusChangeListener);
        mPasswordView.setOnFocusChangeListener(mOnFocusChangeListener);

        mButtonSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                // The keyboard is hidden before validation so any error toast and field errors are
                // not covered.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if (isValid())
                {
                    // The host receives mData itself, with every value entered so far.
                    mOnAccountCreationClickListener.onCreateAccount(mData);
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.wizard_errors, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Reflects restored or argument data, since the watchers have not fired yet.
        mButtonSubmit.setEnabled(isComplete());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // All collected values go into the saved state, and onCreate merges them back into mData.
        outState.putAll(mData);
    }

    @Override
    public void onDestroyView()
    {
        // Drops delayed check starts and cancels a running check so no work continues for the
        // discarded views. A retained fragment reuses mData with the next view.
        mHandler.removeCallbacksAndMessages(null);

        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            mTask.cancel(true);
            mTask = null;
        }

        super.onDestroyView();
    }

    private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (!hasFocus)
            {
                int id = v.getId();

                if (id == R.id.input_first_name)
                {
                    validateFirstName();
                }
                else if (id == R.id.input_last_name)
                {
                    validateLastName();
                }
                else if (id == R.id.input_email)
                {
                    validateEmail();
                }
                else if (id == R.id.input_phone)
                {
                    validatePhone();
                }
                else if (id == R.id.input_company)
                {
                    // Besides validating the format, leaving the company field schedules a fresh
                    // availability check, which again waits the full delay.
                    validateDomain();
                    checkDomainAvailability();
                }
                else if (id == R.id.input_username)
                {
                    validateUsername();
                }
                else if (id == R.id.input_password)
                {
                    validatePassword();
                }
            }
        }
    };

    /**
     * Derives the domain from the field's current text. Empty text gives null, which only cancels
     * earlier checks.
     */
    void checkDomainAvailability()
    {
        String company = mCompanyView.getText().toString();
        String domain = company.length() > 0 ? company
                + CompilationConfiguration.getCloudServerDomain() : null;
        
        checkDomainAvailability(domain);
    }

    /**
     * Debounce: clear pending starts, cancel a running task, then post a new start. Example:
     * typing "a", "ac" and "acm" within 1.5 seconds checks only "acm" plus the suffix.
     */
    void checkDomainAvailability(final String domain)
    {
        mHandler.removeCallbacksAndMessages(null);

        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            mTask.cancel(true);
            mTask = null;
        }

        // A null domain leaves nothing scheduled.
        if (domain != null)
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mTask = new DomainAvailabilityCheckTask();
                    mTask.execute(domain);
                }
            }, DOMAIN_AVAILABILITY_CHECK_DELAY);
        }
    }

    public boolean isComplete()
    {
        // "server" stands in for the company field, since it is null exactly when the company text
        // is empty. Country and state are not required. The & operators give the same result as &&
        // here.
        boolean complete = (!TextUtils.isEmpty(mData.getString("first_name"))) &
                (!TextUtils.isEmpty(mData.getString("last_name"))) &
                (!TextUtils.isEmpty(mData.getString("email"))) &
                (!TextUtils.isEmpty(mData.getString("phone"))) &
                (!TextUtils.isEmpty(mData.getString("server"))) &
                (!TextUtils.isEmpty(mData.getString("username"))) &
                (!TextUtils.isEmpty(mData.getString("password")));

        return complete;
    }

    public boolean isValid()
    {
        // Non-short-circuit & makes every validator run, so each invalid field shows its error
        // rather than only the first one found.
        boolean complete = validateFirstName() &
                validateLastName() &
                validateEmail() &
                validatePhone() &
                validateDomain() &
                validateUsername() &
                validatePassword();

        return complete;
    }

    private boolean validateFirstName()
    {
        String firstName = mFirstNameView.getText().toString();
        boolean valid = Validator.isValidName(firstName);

        mFirstNameView.setError(valid ? null : getString(R.string.wizard_error_name));
        return valid;
    }

    private boolean validateLastName()
    {
        String lastName = mLastNameView.getText().toString();
        boolean valid = Validator.isValidName(lastName);

        mLastNameView.setError(valid ? null : getString(R.string.wizard_error_name));
        return valid;
    }

    private boolean validateEmail()
    {
        String email = mEmailView.getText().toString();
        boolean valid = Validator.isValidEmail(email);

        mEmailView.setError(valid ? null : getString(R.string.wizard_error_email));
        return valid;
    }

    private boolean validatePhone()
    {
        String phone = mPhoneView.getText().toString();
        boolean valid = Validator.isValidPhone(phone);

        mPhoneView.setError(valid ? null : getString(R.string.wizard_error_phone));
        return valid;
    }

    private boolean validateDomain()
    {
        // The company text is validated without the suffix, while availability is checked on the
        // full domain.
        String domain = mCompanyView.getText().toString();
        boolean valid = Validator.isValidDomain(domain);

        mCompanyView.setError(valid ? null : getString(R.string.wizard_error_domain));
        return valid;
    }

    private boolean validateUsername()
    {
        String username = mUsernameView.getText().toString();
        boolean valid = Validator.isValidUsername(username);

        mUsernameView.setError(valid ? null : getString(R.string.wizard_error_username));
        return valid;
    }

    private boolean validatePassword()
    {
        String password = mPasswordView.getText().toString();
        boolean valid = Validator.isValidPassword(password);

        mPasswordView.setError(valid ? null : getString(R.string.wizard_error_password));
        return valid;
    }

    class ErrorAwareTextWatcher extends SimpleTextChangedListener
    {
        private EditText text;

        public ErrorAwareTextWatcher(EditText text)
        {
            this.text = text;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            super.onTextChanged(s, start, before, count);

            // The stored data itself is updated separately in each anonymous subclass's
            // afterTextChanged.
            if (count > 0)
            {
                text.setError(null);
            }
        }
    }

    /**
     * The background call returns a Boolean. true clears the company error, false sets the
     * unavailable error, and null leaves the error as it was.
     */
    class DomainAvailabilityCheckTask extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(String... params)
        {
            // Only the first parameter is used; checkDomainAvailability always passes exactly one
            // domain.
            String domain = params[0];
            return CitronGoServicesProvider.getInstance().discoverDomainAndCheckAvailability(domain);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            // The error updates are posted to the company view's message queue.
            if (mCompanyView != null)
            {
                if (result == null)
                {
                    Timber.d("[DOMAIN] Domain availability indeterminable.");
                }
                else if (result)
                {
                    Timber.d("[DOMAIN] Domain is available.");
                    mCompanyView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mCompanyView.setError(null);
                        }
                    });
                }
                else
                {
                    Timber.d("[DOMAIN] Domain is not available.");
                    mCompanyView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mCompanyView.setError(getString(R.string.wizard_error_domain_unavailable));
                        }
                    });
                }
            }
        }
    }
}
