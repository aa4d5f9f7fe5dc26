/*
 * Receiver that starts ReferrerHandlerService when an install-referrer broadcast carries a
 * referrer.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.core.services.ReferrerHandlerService;

import timber.log.Timber;

public class ReferrerBroadcastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (TextUtils.equals(intent.getAction(), "com.android.vending.INSTALL_REFERRER")) {
      Timber.d("Received com.android.vending.INSTALL_REFERRER broadcast.");
      // Hand a non-empty referrer over to the handler service.
      String referrer = intent.getStringExtra("referrer");
      // isEmpty covers both a missing extra and "", so neither starts the service.
      if (!TextUtils.isEmpty(referrer)) {
        // putExtras copies every extra of the broadcast, not only referrer, into the service
        // intent.
        context.startService(new Intent(context, ReferrerHandlerService.class).putExtras(intent));
      }
    }
  }

}
