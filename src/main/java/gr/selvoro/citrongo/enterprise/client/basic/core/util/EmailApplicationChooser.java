/*
 * Starts email composition, either through a system chooser or an in-app page. The two
 * getEmailChooser variants build a send intent (one with an attachment, one addressed to a
 * recipient) and query matching activities. They add Gmail-like packages as labeled initial
 * intents and launch the chooser only if at least one such package was found. openComposeEmailPage
 * and openComposeEmailPageOrWarning show the local compose page when
 * GlobalApplicationContext.hasLocalEmail() is true. Otherwise one starts an external activity and
 * the other shows a toast.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ExternalEmailApplication;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailComposePage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.util.ArrayList;
import java.util.List;

public class EmailApplicationChooser {

    String TAG = "EmailApplicationChooser";

    /**
     * Launches the chooser for result with request code 24313. If no Gmail-like package matched,
     * it shows a toast and finishes the calling activity.
     */
    public static void getEmailChooser(Activity context, Uri attachment) {

        final PackageManager pm = context.getPackageManager();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        final Intent openInChooser = Intent.createChooser(emailIntent, context.getString(R.string.chooser_title));
        List<ResolveInfo> resInfo = pm.queryIntentActivities(emailIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Repackage Gmail activities as LabeledIntents carrying the attachment
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // Packages containing "android.email" only update the base intent and aren't added to
            // intentList, so on their own they still lead to the no-mail toast.
            if(packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
                emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
            } else if(packageName.contains("gmail") || packageName.endsWith("android.gm")) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_STREAM, attachment);
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }
        // The chooser offers only the repackaged Gmail intents as its initial targets.
        if(!intentList.isEmpty()) {
            LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);
            openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            context.startActivityForResult(openInChooser, 24313);
        } else {
            Toast.makeText(context, R.string.mail_unavailable, Toast.LENGTH_LONG).show();
            context.finish();
        }
    }

    /**
     * The recipient variant uses request code 25313. Unlike the attachment variant, it doesn't
     * finish the activity when no match is found.
     */
    public static void getEmailChooser(Activity context, String to) {

        final PackageManager pm = context.getPackageManager();
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        final Intent openInChooser = Intent.createChooser(emailIntent, context.getString(R.string.chooser_title));
        List<ResolveInfo> resInfo = pm.queryIntentActivities(emailIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        // EXTRA_EMAIL takes a String array, so the single address is wrapped in one.
        String[] toArray = {to};
        for (int i = 0; i < resInfo.size(); i++) {
            // Repackage Gmail activities as LabeledIntents carrying the recipient
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if(packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, toArray);
            } else if(packageName.contains("gmail") || packageName.endsWith("android.gm")) {
                Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, toArray);
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }
        if(!intentList.isEmpty()) {
            LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);
            openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            context.startActivityForResult(openInChooser, 25313);
        } else {
            Toast.makeText(context, R.string.mail_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The compose page needs createView before displayPage. Exceptions from either branch are
     * caught and not rethrown.
     */
    public static void openComposeEmailPage (String emailAddress ,  Activity _hostActivity , VirtualMachineExecutionContext _vm){
        try {

            if( GlobalApplicationContext.hasLocalEmail()){

                EmailComposePage localPage = new EmailComposePage("emailcompose", true, EmailComposePage.ComposeMode.New);
                localPage.setRecipientList(emailAddress, null, null);
                localPage.createView(_hostActivity, null,_vm);
                _vm.displayPage(localPage);
            }
            else{

                Intent intent = new Intent(_hostActivity, ExternalEmailApplication.class);
                // The external activity receives the address under the "to" extra.
                intent.putExtra("to",emailAddress);
                _hostActivity.startActivity(intent);
            }
        } catch (Exception ex) {
            ex.getStackTrace();
        }
    }

    /**
     * Same local-email path as openComposeEmailPage, but with no local email it only shows a toast
     * and opens nothing.
     */
    public static void openComposeEmailPageOrWarning (String emailAddress ,  Activity _hostActivity , VirtualMachineExecutionContext _vm){
        try {

            if( GlobalApplicationContext.hasLocalEmail()){

                EmailComposePage localPage = new EmailComposePage("emailcompose", true, EmailComposePage.ComposeMode.New);
                localPage.setRecipientList(emailAddress, null, null);
                localPage.createView(_hostActivity, null,_vm);
                _vm.displayPage(localPage);
            }
            else{

                Toast.makeText(_hostActivity, _hostActivity.getString(R.string.NO_EMAIL_PERMISSION), Toast.LENGTH_LONG).show();

            }
        } catch (Exception ex) {
            ex.getStackTrace();
        }
    }

}
