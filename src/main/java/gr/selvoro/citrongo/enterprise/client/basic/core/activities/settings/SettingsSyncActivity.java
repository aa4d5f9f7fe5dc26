/*
 * Shows the contact sync settings, either as a whole activity or as the nested
 * SettingsSyncFragment, both built from the settings_sync layout stored in "AppData" and using the
 * same logic. On create, each enables the import and export rows from ContactsHelper's current
 * modes and starts listening to the contact preferences. Later changes to "allow_contact_import"
 * or "allow_contact_export" update the matching row. Tapping the delete row opens the
 * erase-contacts warning in AlertDialogActivity. The listener added in onCreate is removed in
 * onDestroy.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MenuItem;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.AlertDialogActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockPreferenceActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.ContactsHelper;

public class SettingsSyncActivity extends BaseSherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = "SettingsSyncActivity";

    private Preference importSyncContacts;
    private Preference exportSyncContacts;
    private Preference deleteContacts;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The preferences file name must be set before the layout is loaded, so the rows bind to
        // "AppData".
        getPreferenceManager().setSharedPreferencesName("AppData");

        addPreferencesFromResource(R.xml.settings_sync);

        // setup listener so we can update when the setting values change

        ContactsHelper.getContactPreferences(this).registerOnSharedPreferenceChangeListener(this);

        importSyncContacts = findPreference("settings_pref_sync_import");
        // Import is enabled when getImportMode returns true; export is enabled for any mode other
        // than EXPORT_MODE_NONE.
        importSyncContacts.setEnabled(ContactsHelper.getImportMode(this));
        exportSyncContacts = findPreference("settings_pref_sync_export");
        exportSyncContacts.setEnabled(ContactsHelper.getExportMode(this) != ContactsHelper.EXPORT_MODE_NONE);
        deleteContacts = findPreference("settings_pref_delete_contacts");
    }
    @Override
    protected void onDestroy()
    {
        // Removed in onDestroy to match the registration in onCreate.
        ContactsHelper.getContactPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    } 

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
       boolean retValue = false;

       if (item.getItemId() == android.R.id.home)
       {
          onBackPressed();            
          retValue = true;
       }      
       else
          retValue =  super.onOptionsItemSelected(item);

       return retValue;
    }
    
    /**
     * TextUtils.equals tolerates a null key. Rows are refreshed only when
     * GlobalApplicationContext.hasContacts() is true; otherwise they keep their current state.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if (TextUtils.equals(key, "allow_contact_import"))
        {
            if (GlobalApplicationContext.hasContacts())
                importSyncContacts.setEnabled(ContactsHelper.getImportMode(this));
        }
        else if (TextUtils.equals(key, "allow_contact_export"))
        {
            if (GlobalApplicationContext.hasContacts())
                exportSyncContacts.setEnabled(ContactsHelper.getExportMode(this) != ContactsHelper.EXPORT_MODE_NONE);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
       // Identity comparison with the row found in onCreate; the warning dialog decides whether
       // contacts are deleted.
       if (preference == deleteContacts)
       {
          Intent intent = new Intent(this, AlertDialogActivity.class);
          intent.putExtra("dialog_type", AlertDialogActivity.DIALOG_ERASE_CONTACTS_WARNING);
          startActivity(intent);
       }

       // Returning false leaves the click to the default handling as well.
       return false;
    }

    @SuppressLint("ValidFragment")
    public static class SettingsSyncFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener 
    {

        private Preference importSyncContacts;
        private Preference exportSyncContacts;
        private Preference deleteContacts;

        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            getPreferenceManager().setSharedPreferencesName("AppData");

            addPreferencesFromResource(R.xml.settings_sync);

            // setup listener so we can update when the setting values change

            ContactsHelper.getContactPreferences(this.getActivity()).registerOnSharedPreferenceChangeListener(this);

            importSyncContacts = findPreference("settings_pref_sync_import");
            importSyncContacts.setEnabled(ContactsHelper.getImportMode(this.getActivity()));
            exportSyncContacts = findPreference("settings_pref_sync_export");
            exportSyncContacts.setEnabled(ContactsHelper.getExportMode(this.getActivity()) != ContactsHelper.EXPORT_MODE_NONE);
            deleteContacts = findPreference("settings_pref_delete_contacts");
        }
        @Override
        public void onDestroy()
        {
            // Runs before super.onDestroy, while the fragment is still attached, so getActivity()
            // still returns the host.
            ContactsHelper.getContactPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);

            super.onDestroy();
        }
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            if (TextUtils.equals(key, "allow_contact_import"))
            {
                if (GlobalApplicationContext.hasContacts())
                    importSyncContacts.setEnabled(ContactsHelper.getImportMode(getActivity()));
            }
            else if (TextUtils.equals(key, "allow_contact_export"))
            {
                if (GlobalApplicationContext.hasContacts())
                    exportSyncContacts.setEnabled(ContactsHelper.getExportMode(getActivity()) != ContactsHelper.EXPORT_MODE_NONE);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, @NonNull Preference preference)
        {
           if (preference == deleteContacts)
           {
              Intent intent = new Intent(this.getActivity(), AlertDialogActivity.class);
              intent.putExtra("dialog_type", AlertDialogActivity.DIALOG_ERASE_CONTACTS_WARNING);
              startActivity(intent);
           }

           return false;
        }
    }
}
