/*
 * Keeps a single device account of this app's account type whose name matches the user and node
 * server held in SessionData. getOrCreateAccount reads the first existing account of that type and
 * compares its name with the one built from the session; when it is missing or different, the old
 * account is removed, its exported contact data deleted, and a new account added. One shared
 * instance holds the AccountManager and the Context from the first getInstance call.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings.SyncExportContactsService;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;

import timber.log.Timber;

/**
 * This class maintains the device account of the current user.
 */
public class AccountHelper
{
    private static AccountHelper sInstance;
    private AccountManager mAccountManager;
    private Context mContext;

    /**
     * Lazily creates the shared instance; the context passed on any later call is ignored, so the
     * first caller's context is the one kept.
     */
    public static AccountHelper getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new AccountHelper(context);
        }
        return sInstance;
    }

    private AccountHelper(Context context)
    {
        mContext        = context;
        mAccountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    }

    private Account createNewAccount()
    {
        String usernameWithNodeDomain = SessionData.getInstance().getUserName();
        String nodeDomain = SessionData.getInstance().getUserNodeServerURL();

        String accountName = getAccountName(usernameWithNodeDomain, nodeDomain );

        // The type comes from Authenticator, the same source getCurrentAccount filters by, so an
        // account added here is the one found on the next lookup.
        Account account = new Account(accountName, Authenticator.getAccountType(mContext));

        // No password or extras are stored. If adding fails, for example because an account with
        // this name and type already exists, the Account object is still returned and only the log
        // message differs.
        boolean accountCreated = mAccountManager.addAccountExplicitly(account, null, null);

        if (accountCreated)
            Timber.d("Created new account:" + accountName);
        else
            Timber.d("Could not create account:" + accountName);

        return account;
    }

    private Account getCurrentAccount()
    {
        Account[] accounts = mAccountManager.getAccountsByType(Authenticator.getAccountType(mContext));

        if (accounts != null && accounts.length > 0)
        {
            Timber.d("Returning existing account");
            // Only the first account of the type is used; any others are left as they are.
            return accounts[0];
        }

        Timber.d("Could not find existing account");
        return null;
    }

    /**
     * Gets the current account or creates a new one with the specific
     * username and domain.
     *
     * @return the account, or null on failure
     */
    public Account getOrCreateAccount()
    {
        Account account = null;

        try
        {
            account = getCurrentAccount();

            // Covers both no account at all (null) and an account left from a different user or
            // server.
            if (!isAccountValid(account))
            {
                clearCurrentAccount();
                account = createNewAccount();
            }
        }
        catch (Exception e)
        {
            if (CompilationConfiguration.isLoggingEnabled())
            {
                e.printStackTrace();
            }
            // Any exception during lookup, removal or creation makes the caller get null.
            account = null;
        }

        return account;
    }

    /**
     * Clear the current account that exists on the Account Manager
     * Also clear all data associated with the account.
     *
     * @return true if account has been removed, false otherwise.
     */
    public boolean clearCurrentAccount()
    {
        boolean success = false;
        try
        {
            Account account = getCurrentAccount();

            if (account != null)
            {
                // The returned future is not read, so the removal may still be in progress when
                // the data cleanup below runs.
                mAccountManager.removeAccount(account, null, null);
                clearAccountData(account);
                Timber.d("Removed current account.");
            } else
            {
                // Contact data cleanup still runs when no account exists, with a null account.
                clearAccountData(null);
            }
            // true only means no exception was thrown; it does not confirm that an account was
            // actually removed.
            success = true;
        }
        catch (Exception e)
        {
            if (CompilationConfiguration.isLoggingEnabled())
            {
                e.printStackTrace();
            }
        }
        return success;
    }

    private void clearAccountData(Account account)
    {
        try
        {
            SyncExportContactsService.deleteAll(mContext, account);
        }
        catch (Exception e)
        {
            if (CompilationConfiguration.isLoggingEnabled())
            {
                Timber.w(e, "Could not delete account data.");
            }
        }
    }

    /**
     * Checks if the given account's existing name matches
     * the name expected for the current session.
     *
     * @param currentAccount the account to be checked
     * @return true if the name is a match and false otherwise.
     */
    private boolean isAccountValid(Account currentAccount)
    {
        boolean valid = false;
        if (currentAccount != null)
        {
            String usernameWithNodeDomain = SessionData.getInstance().getUserName();
            String nodeDomain = SessionData.getInstance().getUserNodeServerURL();

            String expectedAccountName = getAccountName(usernameWithNodeDomain, nodeDomain);
            String currentAccountName = currentAccount.name;

            // TextUtils.equals does not throw on null and treats two nulls as equal.
            return TextUtils.equals(currentAccountName, expectedAccountName);
        }
        return valid;
    }

    private String getAccountName(String usernameWithNodeDomain, String nodeDomain)
    {
        return usernameWithNodeDomain + "@" + nodeDomain;
    }
}
