/*
 * Opens the contacts page as a picker and returns the chosen contact to the activity that started
 * it. The page is given _contactSelectionHandler. When the page posts a
 * SELECT_CONTACT_FOR_RECIPIENT_LIST message, the handler packs the name and address into a result
 * Intent, sets RESULT_OK and finishes. The activity adds itself to GlobalApplicationContext's
 * stack in onCreate and removes itself in onDestroy.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts.ContactsMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.NativePageWrapperActivity;

import timber.log.Timber;

public class ContactMainPageWrapActivity extends NativePageWrapperActivity {

    public static final String OPEN_FOR_SELECTION = "openforselection";

    /**
     * Built at field initialisation with no explicit Looper, so it binds to the thread that
     * constructs the activity, the main thread.
     */
    private Handler _contactSelectionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // a contact was selected in the contacts page
                case ContactsMainPage.SELECT_CONTACT_FOR_RECIPIENT_LIST:
                    String displayName = msg.getData().getString("DisplayName");
                    String emailAddress = msg.getData().getString("EmailAddress");
                    Intent data = new Intent();
                    // The combined extra has the form "displayName <emailAddress>", so name Ann
                    // and address x give "Ann <x>". The two parts are also sent separately.
                    data.putExtra("contact", String.format("%s <%s>", displayName, emailAddress));
                    data.putExtra("contactDisplayName", displayName);
                    data.putExtra("contactEmailAddress", emailAddress);
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalApplicationContext.addCurrentActivityToStack(this);

        _nativePage = new ContactsMainPage("recipientselect", ContactsMainPage.ContactsGroup.All, true, false, _contactSelectionHandler);

        _nativePage.setIsUsedInActivityWrapper(true);

        try {
            _nativePage.createView(this, null, VirtualMachine.getVMExecutionContext());
        } catch (Exception e) {
            // Returning here skips setContentView, so the activity stays open with no content
            // view.
            Timber.w("cannot create the view for the activity");
            return;
        }

        setContentView(_nativePage.getView());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _contactSelectionHandler = null;
        GlobalApplicationContext.removeCurrentActivityFromStack(this);
    }
}
