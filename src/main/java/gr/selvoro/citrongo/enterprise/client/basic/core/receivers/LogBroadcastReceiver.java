package gr.selvoro.citrongo.enterprise.client.basic.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.core.queue.QueueEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.queue.jobs.PostLogJob;

import java.util.HashMap;

import timber.log.Timber;

/**
 * Receives intents to log a client action and queues a {@link PostLogJob} for them.
 * 
 * The intent should have an int extra <b>com.selvoro.intent.EXTRA_logType</b>; the command,
 * exception and extra info string extras are passed along.
 */
public class LogBroadcastReceiver extends BroadcastReceiver {

  /**
   * Turns a log intent into a PostLogJob, and ignores intents with any other action.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    if (TextUtils.equals(intent.getAction(), "com.selvoro.intent.ACTION_LOG")) {
      Timber.d("Received data for logging");

      // Bail if the logType is not specified
      int logType = intent.getIntExtra("com.selvoro.intent.EXTRA_logType", -1);
      if (logType == -1) {
        return;
      }
      
      // All three keys are always put, with a null value when the extra is missing.
      HashMap<String, String> data = new HashMap<String, String>();
      data.put("com.selvoro.intent.EXTRA_logCommand", intent.getStringExtra("com.selvoro.intent.EXTRA_logCommand"));
      data.put("com.selvoro.intent.EXTRA_logException", intent.getStringExtra("com.selvoro.intent.EXTRA_logException"));
      data.put("com.selvoro.intent.EXTRA_logExtraInfo", intent.getStringExtra("com.selvoro.intent.EXTRA_logExtraInfo"));
      
      // The job runs later, off the receiver, on the queue named "as_job_queue".
      EventBus.getDefault().post(new QueueEvent(new PostLogJob(logType, data), "as_job_queue"));
    }    
  }
}
