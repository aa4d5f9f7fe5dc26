/*
 * Presents general settings stored in the "AppData" preferences file, looking up each preference
 * by its key as hashed by HashingUtilities. A change to the notification sound toggle is copied
 * into SessionData at once. Any other change sets needRestart, and onBackPressed then shows a
 * restart warning and leaves only after that dialog is dismissed or cancelled. The nested fragment
 * loads the same screen and tracks restarts the same way, but it does not touch SessionData; it
 * exposes needRestart to whatever hosts it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.MenuItem;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockPreferenceActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.preferences.CheckBoxPreference;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.HashingUtilities;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

public class SettingsGeneralActivity extends BaseSherlockPreferenceActivity implements Preference.OnPreferenceChangeListener {
  public static final String PREF_KEY_FONT_SIZE = "settings_pref_general_font_size";
  public static final String PREF_KEY_NOTIFICATION_SOUND = "settings_pref_general_notification_sound";

  public static final String TAG = "SettingsGeneralActivity";

  /**
   * Set to false in onCreate and unboxed in onBackPressed. Once set to true, it stays true for the
   * activity's lifetime.
   */
  private Boolean needRestart;

  public static class SettingsGeneralFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    private Boolean    needRestart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The file name must be set before addPreferencesFromResource, so that the inflated
      // preferences read and write "AppData".
      getPreferenceManager().setSharedPreferencesName("AppData");

      needRestart = false;
      addPreferencesFromResource(R.xml.settings_general);

      // The XML must declare these hashed keys; a missing key makes findPreference return null,
      // and this call then throws.
      findPreference(HashingUtilities.hashString(PREF_KEY_FONT_SIZE)).setOnPreferenceChangeListener(this);
      findPreference(HashingUtilities.hashString(PREF_KEY_NOTIFICATION_SOUND)).setOnPreferenceChangeListener(this);
    }

    // Overridden methods

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      String key = preference.getKey();
      // Every key except the sound toggle flags a restart. Returning true always lets the new
      // value be saved.
      if (!TextUtils.equals(key, HashingUtilities.hashString(PREF_KEY_NOTIFICATION_SOUND))) {
        needRestart = true;
      }

      return true;
    }

    /**
     * Call only after onCreate; before that the field is null and unboxing it throws.
     */
    public boolean needRestart() {
      return needRestart;
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getActionBar().setDisplayHomeAsUpEnabled(true);
    

    getPreferenceManager().setSharedPreferencesName("AppData");

    needRestart = false;
    addPreferencesFromResource(R.xml.settings_general);
    
    findPreference(HashingUtilities.hashString(PREF_KEY_FONT_SIZE)).setOnPreferenceChangeListener(this);
    // This CheckBoxPreference is the app's own widget class, and it starts from SessionData's
    // current badge sound setting.
    CheckBoxPreference sound = ((CheckBoxPreference) findPreference(HashingUtilities.hashString(PREF_KEY_NOTIFICATION_SOUND)));
    sound.setChecked(SessionData.getInstance().getBadgeSoundsEnabled());
    sound.setOnPreferenceChangeListener(this);
  }

  
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    // Respond to the action bar's Up/Home button
    int id = menuItem.getItemId();

    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }
    else {
      return super.onOptionsItemSelected(menuItem);
    }
  }

  // Overridden methods

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    String key = preference.getKey();
    //If its notification sound, we need to update the session manager
    if (TextUtils.equals(key, HashingUtilities.hashString(PREF_KEY_NOTIFICATION_SOUND))) {
      // The cast relies on the sound preference being a checkbox, whose value is a Boolean.
      boolean enabled = (Boolean) newValue;
      SessionData.getInstance().setBadgeSoundsEnabled(enabled);
    }
    else {
      // Font size, and any other preference wired to this listener, needs an app restart to take
      // effect.
      needRestart = true;
    }

    return true;
  }
  
  @Override
  public void onBackPressed() {
    if (needRestart) {
      // Show restart warning dialog

      RuntimeDialogs.OnDismissListener dismissListener = new RuntimeDialogs.OnDismissListener() {
        // Both the dismiss and cancel callbacks call the superclass's onBackPressed directly,
        // skipping this override so the warning is not shown again.
        @Override
        public void onAlertDialogDismiss(int alertButtonId, boolean isExit) {
          // We only handle one button, so just back out
          SettingsGeneralActivity.super.onBackPressed();
        }

        @Override
        public void onDialogCancelled() {
          SettingsGeneralActivity.super.onBackPressed();
        }

        // Only the alert and cancel callbacks matter for this warning; the rest do nothing.
        @Override
        public void onConfirmDialogDismiss(boolean yesClicked) {}
        @Override
        public void onVersionDialogDismiss(boolean goToStoreNow) {}
      };

      String messageBody = getString(R.string.SETTINGS_RESTART_REQUIRED_FOR_CHANGES_TO_TAKE_EFFECT);
      RuntimeDialogs.displayWarning(this, null, messageBody, false, 0, dismissListener);
    }
    // Else just back out
    else {
      super.onBackPressed();
    }
  }
}
