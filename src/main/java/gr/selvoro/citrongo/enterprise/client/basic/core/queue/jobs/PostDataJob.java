package gr.selvoro.citrongo.enterprise.client.basic.core.queue.jobs;

import android.content.Context;
import android.text.TextUtils;

import com.selvoro.jobqueue.Job;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;

import java.util.HashMap;

import timber.log.Timber;

public class PostDataJob extends Job {

  private String mMethod;
  private HashMap<String, String> mData;

  public PostDataJob(String method, HashMap<String, String> data) {
    this.mMethod = method;
    this.mData = data;
  }

  @Override
  public Object onExecute(Context pContext) throws Exception {
    return execute();
  }
  
  private Boolean execute() {
    
    Boolean response;
    
    // TextUtils.isEmpty treats both null and "" as missing, so nothing is posted and FALSE is
    // returned.
    if (TextUtils.isEmpty(mMethod)) {
      Timber.d("You must specify a cgo method to call.");
      response = Boolean.FALSE;
    }
    else {
      SessionData sessionData = SessionData.getInstance();
      String wsURL = sessionData.getURLScheme() + "://" + sessionData.getUserNodeServerURL() + "/ws/";
      HashMap<String, String> data = new HashMap<String, String>();
      data.put("cgo.m", this.mMethod);
      
      if (mData != null) {
        // Caller entries are added after cgo.m, so a caller key named cgo.m replaces the method; a
        // null map sends only the method.
        data.putAll(mData);
      }
      
      CitronGoServicesProvider.getInstance().postDataToService(wsURL, data);
      Timber.d("Update for %s was triggered.", this.mMethod);
      response = Boolean.TRUE;
    }
    
    return response;
  }
}
