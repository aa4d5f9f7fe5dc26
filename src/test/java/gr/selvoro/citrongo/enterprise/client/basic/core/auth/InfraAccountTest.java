/*
 * Logs in as demo through a StandInServer and checks that the desktop created exactly one account
 * for that user, named user@address, whose type matches the accountType in the authenticator XML
 * resource. It also binds AuthenticatorService with the authenticator action. It then changes the
 * session user and calls AccountHelper again to show that the account is replaced rather than
 * added to.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.XmlResourceParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/** The contacts account: the desktop creates it for the user who logged in, of the type the authenticator declares. */
@RunWith(standin.server.StandInTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InfraAccountTest {

    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theDesktopCreatesTheAccountOfTheUserLoggedIn() throws Exception {
        server = StartHandlers.startStandIn();
        Activity shown = StartProgram.run(new StartScreens(null, false), server.address(), "demo", "demo123");
        assertTrue(String.valueOf(shown), shown instanceof MainDesktop);
        // The application context used for the resources, the AccountManager and the AccountHelper
        // below.
        Application app = RuntimeEnvironment.getApplication();

        // the type the authenticator service declares in its XML
        XmlResourceParser xml = app.getResources().getXml(R.xml.authenticator);
        while (xml.getEventType() != XmlResourceParser.START_TAG) xml.next();
        // The loop before this line skips events up to the first start tag, so the attribute is
        // read from the root element in the android namespace.
        String type = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
        // Authenticator.getAccountType must return the same type the XML declares, or the lookups
        // below would search the wrong type.
        assertEquals(type, Authenticator.getAccountType(app));
        Account[] accounts = AccountManager.get(app).getAccountsByType(type);
        // Exactly one account of that type exists after a single login.
        assertEquals(1, accounts.length);
        // The account name joins the user name and the server address with "@", e.g. "demo@"
        // followed by the address.
        assertEquals("demo@" + server.address(), accounts[0].name);
        // onBind must return a non-null binder for the account authenticator action.
        assertNotNull(Robolectric.buildService(AuthenticatorService.class).create().get()
                .onBind(new Intent("android.accounts.AccountAuthenticator")));

        // another user on this device: the old account goes, the new one is made
        SessionData.getInstance().setUserName("alice");
        // With the session user changed, getOrCreateAccount must leave one account, now named for
        // alice instead of demo.
        AccountHelper.getInstance(app).getOrCreateAccount();
        accounts = AccountManager.get(app).getAccountsByType(type);
        assertEquals(1, accounts.length);
        assertEquals("alice@" + server.address(), accounts[0].name);
    }
}
