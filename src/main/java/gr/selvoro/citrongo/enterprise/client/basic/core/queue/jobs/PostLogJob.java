/*
 * Queue job that sends one client log entry to the node server's /ws/ endpoint under the fixed
 * method logWSTraffic. execute builds the request map from the log type and up to three entries
 * looked up by intent-extra names in the supplied map, then posts it through
 * CitronGoServicesProvider. It returns FALSE when no map was given and TRUE once the post call
 * returns.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.queue.jobs;

import android.content.Context;

import com.selvoro.jobqueue.Job;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;

import java.util.HashMap;

/**
 * Job for posting a client log entry to the web service.
 */
public class PostLogJob extends Job {
  /**
   * Sent under cgo.m, so every log entry goes to this one service method.
   */
  private static final String METHOD = "logWSTraffic";
  private static final String METHOD_KEY = "cgo.m";
  private static final String LOGTYPE_KEY = "cgo.logtype";
  private static final String LOG_KEY = "cgo.log";
  private static final String CMD_KEY = "cgo.cmd";
  private static final String EXCEPTION_KEY = "cgo.exception";

  private int logType;
  private HashMap<String,String> mData;

  public PostLogJob(int logType, HashMap<String, String> data) {
    this.logType = logType;
    this.mData = data;
  }

  @Override
  public Object onExecute(Context pContext) throws Exception {
    return execute();
  }
  
  private Boolean execute() {
    
    SessionData sessionData = SessionData.getInstance();
    String wsURL = sessionData.getURLScheme() + "://" + sessionData.getUserNodeServerURL() + "/ws/";
    HashMap<String, String> data = new HashMap<String, String>();
    
    data.put(METHOD_KEY, METHOD);
    data.put(LOGTYPE_KEY, String.valueOf(logType));
    
    // Bail if no data is supplied.
    if (this.mData == null) {
      // The URL and base map are built first but discarded here, so a null map means no request is
      // sent at all.
      return Boolean.FALSE;
    }
    
    // Include exceptions if they were logged.
    if (this.mData.containsKey("com.selvoro.intent.EXTRA_logException")) {
      // containsKey is true even for a key mapped to null, so a null value can be forwarded as the
      // exception.
      data.put(EXCEPTION_KEY, this.mData.get("com.selvoro.intent.EXTRA_logException"));
    }
    else {
      // The exception field is always sent, as "" when absent, while command and extra info are
      // sent only when their keys exist.
      data.put(EXCEPTION_KEY, "");
    }
    
    // Include command if it exists.
    if (this.mData.containsKey("com.selvoro.intent.EXTRA_logCommand")) {
      data.put(CMD_KEY, this.mData.get("com.selvoro.intent.EXTRA_logCommand"));
    }
    
    // Include log info if it exists.
    if (this.mData.containsKey("com.selvoro.intent.EXTRA_logExtraInfo")) {
      data.put(LOG_KEY, this.mData.get("com.selvoro.intent.EXTRA_logExtraInfo"));
    }
    
    CitronGoServicesProvider.getInstance().postDataToService(wsURL, data);
    
    return Boolean.TRUE;
  }
}
