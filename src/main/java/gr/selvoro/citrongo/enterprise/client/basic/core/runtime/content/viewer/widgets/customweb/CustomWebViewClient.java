/*
 * Decides, for each navigation inside a WebView, whether the app handles the URL itself instead of
 * letting the WebView load it. A mailto link is turned into a plain address and sent to
 * EmailApplicationChooser, and the path depends on the external-mail policy. Any other URL opens
 * either in the app's secure browsing activity, when external URLs are blocked, or in whatever app
 * can view it. The method returns true whenever it started something, so the WebView does not also
 * load the page.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.customweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EmailApplicationChooser;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EmailUrlPolicyHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

@SuppressLint("DefaultLocale")
public class CustomWebViewClient extends WebViewClient
{
	private boolean _launchNativeEmailCompose = true;
	private Activity _context;
	/**
	 * Both policy flags are read again from EmailUrlPolicyHelper on every navigation, so a policy
	 * change applies to the next link without recreating the client.
	 */
	private Boolean block_external_url = false;
	private Boolean block_external_email = false;
	/**
	 * Passed on to EmailApplicationChooser and stays null when the one-argument constructor is
	 * used.
	 */
	protected VirtualMachineExecutionContext _vm = null;


	public CustomWebViewClient(Activity context)
	{
		this._context = context;
		this._vm = null;
	}

	public CustomWebViewClient(Activity context, VirtualMachineExecutionContext vm)
	{
		this._context = context;
		this._vm = vm;
	}
	/*
	 * When an url is loaded, we check if it is a mail address and if it is
	 * we open the email compose page. Other urls are opened either in the
	 * secure browser or in an external browser, depending on the policy.
	 * 
	 * (non-Javadoc)
	 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
	 * java.lang.String)
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		boolean preventOtherEmbeddedWebViewReactions = false;
		if (url != null && url.toLowerCase().startsWith("mailto:"))
		{
			this.block_external_email = EmailUrlPolicyHelper.get(_context).getBlockExternalMail();

			String emailAddress = url.replace("%40", "@");
			emailAddress = emailAddress.substring("mailto:".length());

			if(emailAddress.toLowerCase().startsWith("[mailto:"))
				emailAddress = StringUtils.substringBetween(emailAddress, emailAddress.substring(0, "[mailto:".length()), "]");

			if (block_external_email) {
				// When this flag is false, a blocked mailto link is still consumed and nothing
				// opens.
				if (this._launchNativeEmailCompose)
					EmailApplicationChooser.openComposeEmailPageOrWarning(emailAddress,_context,_vm);
				preventOtherEmbeddedWebViewReactions = true;

			} else if (!block_external_email) {

				EmailApplicationChooser.openComposeEmailPage(emailAddress, _context,
						this._vm);
				preventOtherEmbeddedWebViewReactions = true;
			}

		}
		else
		{
			this.block_external_url = EmailUrlPolicyHelper.get(_context).getBlockExternalURLS();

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

				// If no app can handle the intent, the exception is dropped and false is returned,
				// so the WebView then loads the URL itself.
				try {
					_context.startActivity(intent);

					preventOtherEmbeddedWebViewReactions = true;
				} catch (ActivityNotFoundException exception) {

				}

			}
		}

		return preventOtherEmbeddedWebViewReactions;
	}
}
