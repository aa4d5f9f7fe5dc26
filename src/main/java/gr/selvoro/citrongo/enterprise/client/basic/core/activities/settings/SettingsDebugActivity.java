/*
 * Shows the debug preference screen. Two checkboxes switch debug settings and runtime logging
 * through DebugUtils, and two entries act on the rating dialog counter held by RatingHelper.
 * onCreate loads the XML, fills in the rating summaries, registers this activity for
 * shared-preference changes (unregistered again in onDestroy), and seeds each checkbox from
 * DebugUtils. Clicks arrive in onPreferenceTreeClick, checkbox toggles in onPreferenceChange, and
 * edits to the rating delay in onSharedPreferenceChanged. The reset and delay paths end in
 * refreshRatingSettings so the summaries stay current.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.MenuItem;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockPreferenceActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.HashingUtilities;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DebugUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.RatingHelper;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

import timber.log.Timber;

/**
 * An activity that is used to debug Settings. That is, it contains some
 * advanced options that the user can select for debugging purposes.
 */
public class SettingsDebugActivity extends BaseSherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
  public static final String TAG = "SettingsAboutActivity";

  /**
   * These keys must match the XML; onPreferenceChange also accepts their hashed form.
   */
  private static final String PREF_DEBUG_SETTINGS_ENABLE = "settings_pref_debug_general_enable";
  private static final String PREF_DEBUG_LOGGING_ENABLE = "settings_pref_debug_logging_enable";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final ActionBar ab = getActionBar();
    if (ab != null) {
      ab.setDisplayHomeAsUpEnabled(true);
    }

    addPreferencesFromResource(R.xml.settings_debug);
    refreshRatingSettings();
    // Registered after the first summary refresh and unregistered in onDestroy, so the two calls
    // stay paired over the activity's lifetime.
    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    StyleManager.updateActionBarColors(getActionBar(), getTitle().toString());

    // The cast expects the XML to declare this key as a CheckBoxPreference; if the key is absent,
    // findPreference returns null and the next line throws.
    final CheckBoxPreference debugSettingsEnable = (CheckBoxPreference) findPreference(PREF_DEBUG_SETTINGS_ENABLE);
    // The checked state comes from DebugUtils rather than the stored value, so the box shows the
    // state actually in effect.
    debugSettingsEnable.setChecked(DebugUtils.getInstance(this).areDebugSettingsEnabled());
    debugSettingsEnable.setOnPreferenceChangeListener(this);

    final CheckBoxPreference loggingEnable = (CheckBoxPreference) findPreference(PREF_DEBUG_LOGGING_ENABLE);
    loggingEnable.setChecked(DebugUtils.getInstance(this).isLoggingEnabled());
    loggingEnable.setOnPreferenceChangeListener(this);
  }

  @Override
  protected void onDestroy() {
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  @Override
  public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
    // Reset the rating system, such that the dialog will show during the next launch
    final String key = preference.getKey();
    boolean hasHandled = false;

    // Re-enables the rating system and resets its count. The click is marked handled, so the
    // superclass never sees it.
    if (TextUtils.equals("settings_pref_debug_rating_reset_count", key)) {
      RatingHelper.get(this).enable();
      RatingHelper.get(this).reset();
      refreshRatingSettings();
      hasHandled = true;
    }

    if (TextUtils.equals("settings_pref_debug_rating_show", key)) {
      // Force the rating dialog to show during the next startup
      RatingHelper.get(this).enable();
      // Setting the count equal to the delay leaves no actions remaining, e.g. delay 10 gives
      // count 10. hasHandled stays false here, so this click is also passed to the superclass.
      RatingHelper.get(this).setCount(RatingHelper.get(this).getDelay());
      startActivity(new Intent(this, MainDesktop.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    if (!hasHandled) {
      hasHandled = super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    return hasHandled;
  }


  /**
   * Change the UI based on the state of the rating system
   */
  private void refreshRatingSettings() {
    final int ratingCount = RatingHelper.get(this).getCount();
    final int ratingDelay = RatingHelper.get(this).getDelay();
    // Goes negative once the count passes the delay; the summary clamps it to 0. For example,
    // count 12 and delay 10 give -2, shown as 0.
    int remainingActions = (ratingDelay - ratingCount);

    final Preference pref = findPreference("settings_pref_debug_rating_reset_count");
    // The enabled summary also shows the remaining actions, while the disabled one shows only the
    // count and the delay.
    if (RatingHelper.get(this).shouldShowRatingDialog()) {
      pref.setSummary(getString(R.string.settings_debug_rating_reset_summary_enabled, ratingCount, ratingDelay, (remainingActions >= 0 ? remainingActions : 0)));
    }
    else {
      pref.setSummary(getString(R.string.settings_debug_rating_reset_summary_disabled, ratingCount, ratingDelay));
    }

    final Preference changeRatingDelayPref = findPreference("settings_pref_debug_rating_change_delay");
    // Seeds the delay editor with the current delay as text, e.g. 10 becomes "10".
    changeRatingDelayPref.setDefaultValue(String.valueOf(ratingDelay));
    final String delayMessage = getString(R.string.settings_debug_rating_change_delay_summary, ratingDelay);
    changeRatingDelayPref.setSummary(delayMessage);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    // Respond to the action bar's Up/Home button
    int id = menuItem.getItemId();

    // The Up button behaves exactly like Back.
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }
    else {
      return super.onOptionsItemSelected(menuItem);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    if (TextUtils.equals("settings_pref_debug_rating_reset_count", key)) {
      // Just to refresh the state of the preference screen
      refreshRatingSettings();
    }
    else if (TextUtils.equals("settings_pref_debug_rating_change_delay", key)) {
      // Null when the key has no stored value; in that case nothing changes.
      String newDelay = sharedPreferences.getString(key, null);
      if (newDelay != null) {
        try {
          // Text that is not an integer, e.g. "abc", throws here. RatingHelper's delay and the
          // summaries then stay as they were.
          int delay = Integer.parseInt(newDelay);
          RatingHelper.get(this).setDelay(delay);
          refreshRatingSettings();
        }
        catch (Exception e) {
          // Ignore delay change
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    boolean hasConsumed = false;
    final String key = preference.getKey();

    // The key is matched in hashed or plain form. Only these two keys return true; for any other
    // key, false tells Android not to save the new value.
    if (TextUtils.equals(key, HashingUtilities.hashString(PREF_DEBUG_SETTINGS_ENABLE)) ||
        TextUtils.equals(key, PREF_DEBUG_SETTINGS_ENABLE)) {
      // Set whether debug settings are allowed
      DebugUtils.getInstance(this).setDebugSettingsEnabled((Boolean) newValue);
      // newValue is cast to Boolean, since both keys belong to checkbox preferences.
      Timber.d("Debug settings enabled: %s", DebugUtils.getInstance(this).areDebugSettingsEnabled());
      hasConsumed = true;
    }
    else if (TextUtils.equals(key, HashingUtilities.hashString(PREF_DEBUG_LOGGING_ENABLE)) ||
             TextUtils.equals(key, PREF_DEBUG_LOGGING_ENABLE)) {
      // Set whether logging is enabled at runtime for this particular app
      DebugUtils.getInstance(this).setLoggingEnabled((Boolean) newValue);
      Timber.d("Debug logging enabled: %s", DebugUtils.getInstance(this).isLoggingEnabled());
      hasConsumed = true;
    }

    return hasConsumed;
  }
}
