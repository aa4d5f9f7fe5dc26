/*
 * Reacts to the provider's settings-changed broadcast by reading the stored settings rows back and
 * queueing them for upload to the server. Only broadcasts flagged as changed by the user trigger
 * work. The broadcast SettingsUtils.parseSettings sends after storing server data has no such
 * extra, so the flag defaults to false and that data is not echoed back. The cursor read and JSON
 * building run in an AsyncTask's doInBackground. The result leaves as a PostDataJob posted on the
 * default EventBus.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util.go_provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.selvoro.contracts.Settings;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.core.queue.QueueEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.queue.jobs.PostDataJob;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        boolean userChangedPrefs = intent.getBooleanExtra("com.selvoro.intent.EXTRA_CHANGED_BY_USER", false);
        if (userChangedPrefs) {
            // Execute all blocking tasks in background thread
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    //Recopile modified data
                    JSONObject settingsJson = new JSONObject();
                    JSONArray settingsArray = new JSONArray();
                    try {
                        // The array is attached before it is filled. JSONObject keeps the
                        // reference, so entries added in the loop below still appear in
                        // settingsJson.toString().
                        settingsJson.put("MailParameters", settingsArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Cursor c = context.getContentResolver().query(Settings.CONTENT_URI, null, null, null, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            do {
                                boolean permission =
                                        (c.getInt(c.getColumnIndex("setting_permission")) == 1);
                                int category =
                                        c.getInt(c.getColumnIndex("setting_category"));

                                // Keeps rows whose permission flag is 1 and whose category is not
                                // 1. SettingsUtils writes server rows as category 2 and its
                                // locally built rows as category 0.
                                if (permission && category != 1) {
                                    String key =
                                            c.getString(c.getColumnIndex("setting_key"));
                                    String value =
                                            c.getString(c.getColumnIndex("setting_value"));

                                    try {
                                        JSONObject setting = new JSONObject();
                                        setting.put("key", key);
                                        setting.put("value", value);
                                        settingsArray.put(setting);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } while (c.moveToNext());
                        }
                        c.close();
                    }

                    // The job is posted even when the cursor is null or empty; it then carries
                    // {"MailParameters":[]}, the same wrapper key that parseSettings reads.
                    HashMap<String, String> data = new HashMap<>();
                    data.put("cgo.mailparams", settingsJson.toString());
                    // The post happens on the AsyncTask worker thread, and the job is tagged for
                    // the "as_job_queue" queue.
                    EventBus.getDefault().post(new QueueEvent(new PostDataJob("updateMailParams", data),
                            "as_job_queue"));
                    return null;
                }
            }.execute();
        }
    }
}
