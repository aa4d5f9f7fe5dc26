/*
 * Shows the live-status settings, with one entry for pending items and one for pending uploads.
 * Each entry opens its own activity when clicked and shows a badge while its counter in the
 * private "badges" preferences file is above zero. onCreate loads the XML into the "AppData"
 * store, finds both entries and registers a listener on "badges". onPostCreate sets the badges for
 * the first time, and onDestroy removes the listener.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockPreferenceActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.PendingItemsActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.PendingUploadsActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.preferences.IconPreference;

@SuppressWarnings("deprecation")
public class SettingsLiveActivity extends BaseSherlockPreferenceActivity {
  public static final String TAG = "SettingsLiveActivity";

  private IconPreference pendingActions;
  private IconPreference pendingUploads;
  /**
   * Keeping the listener in a field means the same instance is available for unregistering in
   * onDestroy.
   */
  SharedPreferences badges;
  SharedPreferences.OnSharedPreferenceChangeListener listener;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getActionBar().setDisplayHomeAsUpEnabled(true);
    
    getPreferenceManager().setSharedPreferencesName("AppData");
    addPreferencesFromResource(R.xml.settings_live);
    
    pendingActions = (IconPreference) findPreference("settings_pref_live_pending_items");
    pendingUploads = (IconPreference) findPreference("settings_pref_live_pending_uploads");
    badges = this.getSharedPreferences("badges", Context.MODE_PRIVATE);
    
    // Any key change in "badges" recomputes both badges, not only the one whose key changed.
    listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences shared, String key) {
        getBadges();
      }
    };
    
    badges.registerOnSharedPreferenceChangeListener(listener);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Runs after onCreate has assigned both entries and the badges file, which getBadges needs.
    getBadges();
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
  
  @Override
  protected void onDestroy() {
    badges.unregisterOnSharedPreferenceChangeListener(listener);
    super.onDestroy();
  }
  
  @Override
  public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
    // Compares by identity with the instances found in onCreate.
    if(preference == pendingActions) {
      Intent pending = new Intent(this, PendingItemsActivity.class);
      startActivity(pending);
    } else if(preference == pendingUploads) {
      Intent uploads = new Intent(this, PendingUploadsActivity.class);
      startActivity(uploads);
    }
    // Returns false even after starting an activity, so the click is always reported as not
    // handled.
    return false;
  }

  private void getBadges() {
    // A missing key counts as 0, so its badge stays hidden. A count of 3 shows the badge.
    if(badges.getInt("upload_items_badge", 0) > 0) {
      pendingUploads.setShowBadge(true);
    } else {
      pendingUploads.setShowBadge(false);
    }
    
    if(badges.getInt("pending_items_badge", 0) > 0) {
      pendingActions.setShowBadge(true);
    } else {
      pendingActions.setShowBadge(false);
    }
  }
}
