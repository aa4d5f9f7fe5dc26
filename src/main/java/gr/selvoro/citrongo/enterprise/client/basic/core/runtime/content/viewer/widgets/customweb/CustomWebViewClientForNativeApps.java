/*
 * Intercepts WebView navigations for the app's native screens, handling mailto links and other
 * URLs according to the policy read from EmailUrlPolicyHelper. It follows the same routing as the
 * VM-aware client, but opens mail through its own two private helpers instead of
 * EmailApplicationChooser. A device with a local email account gets the in-app compose screen,
 * started for a result. Without one, an unblocked address goes to ExternalEmailApplication and a
 * blocked one only produces a toast. A true return tells the WebView the link was handled and must
 * not be loaded.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.customweb;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ExternalEmailApplication;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EmailUrlPolicyHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

public class CustomWebViewClientForNativeApps extends WebViewClient {
	
	/**
	 * Request code for the compose screen, so its result comes back to the host activity's
	 * onActivityResult under 3.
	 */
	public static final int CONTACT_FOR_REQUIRED_USER_SELECTED = 3;
	private boolean _launchNativeEmailCompose = true;
	private Activity _context;
	private Boolean block_external_url = false;
	private Boolean block_external_email = false;

	public CustomWebViewClientForNativeApps(Activity context) {
		this._context = context;
	}

	/*
	 * When an url is loaded, we check if it is a mail address and if it is we
	 * open the email compose page. Other urls are opened either in the secure
	 * browser or in an external browser, depending on the policy.
	 * 
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView
	 * , java.lang.String)
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean preventOtherEmbeddedWebViewReactions = false;
		// Every mailto link returns true whatever the policy, so the WebView never tries to load a
		// mail URL itself.
		if (url != null && url.toLowerCase().startsWith("mailto:")) {

			this.block_external_email = EmailUrlPolicyHelper.get(_context)
					.getBlockExternalMail();

			String emailAddress = url.replace("%40", "@");
			emailAddress = emailAddress.substring("mailto:".length());

			// Unwraps the "[mailto:address]" form left after stripping the first prefix. The
			// delimiter is cut from the string itself, so a mixed-case prefix still matches.
			if (emailAddress.toLowerCase().startsWith("[mailto:"))
				emailAddress = StringUtils.substringBetween(emailAddress,
						emailAddress.substring(0, "[mailto:".length()), "]");

			if (block_external_email) {
				if (this._launchNativeEmailCompose) {
					openComposeEmailPageOrWarning(emailAddress);
				}
				preventOtherEmbeddedWebViewReactions = true;

			} else if (!block_external_email) {

				openComposeEmailPage(emailAddress);
				preventOtherEmbeddedWebViewReactions = true;
			}

		} else {
			this.block_external_url = EmailUrlPolicyHelper.get(_context)
					.getBlockExternalURLS();

			// Blocked URLs open inside the app's secure browsing activity, with the URL and the
			// browser options passed as extras; this path always returns true.
			if (block_external_url) {
				Intent intent = new Intent();
				intent.putExtra("BlockUrl", url);
				intent.putExtra("openAddressBar", true);
				intent.putExtra("openSecureBrowserWithSigPolicy", true);
				intent.setClassName(
						_context,
						"gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing.SecureBrowsingActivity");
				_context.startActivity(intent);
				preventOtherEmbeddedWebViewReactions = true;
			} else if (!block_external_url) {
				/* Standard ops here */
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.putExtra(Browser.EXTRA_APPLICATION_ID,
						_context.getPackageName());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

				// If no app can view the URL, the exception is dropped and false is returned, so
				// the WebView loads it in place.
				try {
					_context.startActivity(intent);

					preventOtherEmbeddedWebViewReactions = true;
				} catch (ActivityNotFoundException exception) {

				}

			}
		}

		return preventOtherEmbeddedWebViewReactions;
	}
	
	/**
	 * Used when external mail is allowed: it prefers the in-app compose screen and falls back to
	 * ExternalEmailApplication, passing the address under "to". Any exception from launching is
	 * caught, so a failed launch never reaches the WebView.
	 */
	private void openComposeEmailPage(String emailAddress) {
		try {
			if (GlobalApplicationContext.hasLocalEmail()) {
				Intent intent = new Intent();
				intent.setClassName(
						_context,
						"gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.email.EmailComposeWrapActivity");
				// With SINGLE_TOP, a compose screen already at the top of the stack is reused
				// rather than opened a second time.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("emailTo", emailAddress);
				_context.startActivityForResult(intent, CONTACT_FOR_REQUIRED_USER_SELECTED);

			} else {
				Intent externalEmailIntent = new Intent(_context,ExternalEmailApplication.class);
				externalEmailIntent.putExtra("to", emailAddress);
				_context.startActivity(externalEmailIntent);
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}	
	
	/**
	 * Used when external mail is blocked: it opens only the in-app compose screen. Without a local
	 * account it shows the NO_EMAIL_PERMISSION toast instead of falling back to an external app.
	 */
	private void openComposeEmailPageOrWarning(String emailAddress) {

		try {
			if (GlobalApplicationContext.hasLocalEmail()) {
				Intent intent = new Intent();
				intent.setClassName(
						_context,
						"gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.email.EmailComposeWrapActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("emailTo", emailAddress);
				_context.startActivityForResult(intent, CONTACT_FOR_REQUIRED_USER_SELECTED);

			} else
				Toast.makeText(
						_context,
						_context.getString(R.string.NO_EMAIL_PERMISSION),
						Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.getStackTrace();
		}
	}
	
	
}
