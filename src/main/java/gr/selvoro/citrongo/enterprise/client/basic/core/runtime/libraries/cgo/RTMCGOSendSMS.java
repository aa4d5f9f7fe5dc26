package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;

/**
 * Opens an SMS composer addressed to the single phone-number argument, choosing the intent form by
 * platform version, and returns null. NewApi lint is suppressed because Telephony.Sms is reached
 * only behind the KitKat check.
 */
@SuppressLint("NewApi")
public class RTMCGOSendSMS implements RunTimeMethod {

	@Override
	public Object withParams(VirtualMachineExecutionContext vm,
			DynamicLibraryDispatcher dynamicLibraryDispatcher,
			ArrayList<RunTimeMethodParameter> params,
			ShadowParameters shadowParameters)
			throws RunTimeMethodExecutionException {
		
		// Exactly one argument is accepted; any other count, or a null list, raises
		// RunTimeMethodExecutionException.
		if (params != null && params.size() == 1)
		{
			String phoneNumber = (String)params.get(0).getValue(vm);
			Intent sendIntent = new Intent();
            
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// getDefaultSmsPackage returns null when no default SMS app is set, and the intent
				// is then left open to any app that handles smsto.
				String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(vm.getContext()); 

                sendIntent.setAction(Intent.ACTION_SENDTO);
                // The number is joined to the scheme as given, so an argument of 555 becomes the
                // URI smsto:555.
                sendIntent.setData(Uri.parse("smsto:" + phoneNumber));
                if (defaultSmsPackageName != null){
	                //Can set the default package name here
	                sendIntent.setPackage(defaultSmsPackageName);
                }
            }else{ //For early versions, do what worked for you before.
                // Before KitKat the number goes in the address extra of a VIEW intent carrying the
                // SMS MIME type.
                sendIntent.setAction(Intent.ACTION_VIEW);
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("address", phoneNumber);
            }
			
            // Started on the VM's context; an exception from startActivity, such as
            // ActivityNotFoundException when no app matches, propagates to the caller.
            vm.getContext().startActivity(sendIntent);
			
			return null;
		}
		else
		{
			throw new RunTimeMethodExecutionException("Application page contains an error - RTM::cgo:sms() expects 1 parameter (a telephone number)");
		}
	}
}
