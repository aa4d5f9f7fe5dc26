/*
 * Shows one phone number of a contact, chosen by the ActionOnDetailField given at construction,
 * and lets the user call it or send an SMS to it. The caller sets the contact values with
 * setContactDetails before createView, which inflates the layout, builds the options menu and
 * fills the view from those values. The dial and SMS buttons both end in resolveAction, which
 * binds the number read during refreshView to ${PHONENUMBER} and hands a cgo:call or cgo:sms
 * expression to the VM. cleanUpIfPossible sets the dying flag and drops the activity, VM, view and
 * details, after which createView and resolveAction do nothing.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.PageOptionsMenu;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import org.json.JSONException;

public class ContactActionsFromDetails extends NativeApplicationPage {
    /**
     * Chooses which phone field refreshView reads from the details; fixed at construction.
     */
    private ActionOnDetailField _actionOnField;
    /**
     * Contact record read by key (ListLabel, BusinessPhone, MobilePhone). It is null until
     * setContactDetails and again after cleanUpIfPossible, and while it is null refreshView fills
     * nothing.
     */
    private ContentValues _contactDetails;
    private PageOptionsMenu _optionsMenu;
    /**
     * Set only by cleanUpIfPossible and never cleared. It guards createView and resolveAction so
     * they do not use the VM or view that cleanup has nulled.
     */
    private boolean _pageIsDying;
    /**
     * Number shown on the page and passed to the VM actions. It stays null until refreshView runs,
     * and ContentValues.getAsString also gives null when the chosen key is absent.
     */
    private String _telephoneNumber;
    /**
     * When true, refreshView shows and wires the on-page dial and SMS buttons. When false,
     * createPageMenus adds SMS and Call menu items instead. The constructor sets it to true.
     */
    private boolean _useTheButtons;

    /**
     * Routes through resolveAction, so the dying check and the number binding are the same for the
     * button and for any menu item with the same action name.
     */
    private View.OnClickListener _callButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContactActionsFromDetails.this.resolveAction("callcontact");
        }
    };

    private View.OnClickListener _smsButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContactActionsFromDetails.this.resolveAction("smstocontact");
        }
    };

    public enum ActionOnDetailField {
        MobilePhone, BusinessPhone
    }

    /**
     * Takes the page id for the base class and fixes which phone field the page acts on.
     */
    public ContactActionsFromDetails(String id, ActionOnDetailField actionOnField) {
        super(id);
        this._actionOnField = actionOnField;
        this._useTheButtons = true;
    }

    /**
     * Must come before createView, because the values are read only in refreshView, which runs
     * from there; refresh is empty, so a later call does not redraw.
     */
    public void setContactDetails(ContentValues contactDetails) {
        this._contactDetails = contactDetails;
    }

    public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
    }

    /**
     * Stores the activity and VM even on a dying page, but inflates and fills the view only while
     * the page is alive.
     */
    public void createView(Activity hostActivity, String pageDescription, VirtualMachineExecutionContext vmDataInstance) throws JSONException, Exception {
        this._hostActivity = hostActivity;
        this._vm = vmDataInstance;
        if (!this._pageIsDying) {
            this._pageView = hostActivity.getLayoutInflater().inflate(R.layout.native_page_contact_actions_from_details, null);
            // Color 0 is fully transparent, so whatever is behind the page shows through.
            this._pageView.setBackgroundColor(0);
            createPageMenus();
            refreshView();
        }
    }

    private void refreshView() {
        if (this._contactDetails != null) {
            if (detailsHaveValidContentOnField("ListLabel")) {
                setTitle(this._contactDetails.getAsString("ListLabel"));
            }
            String label = "";
            if (this._actionOnField == ActionOnDetailField.BusinessPhone) {
                this._telephoneNumber = this._contactDetails.getAsString("BusinessPhone");
                label = "Business Phone";
            } else if (this._actionOnField == ActionOnDetailField.MobilePhone) {
                this._telephoneNumber = this._contactDetails.getAsString("MobilePhone");
                label = "Mobile Phone";
            }
            LinearLayout phoneGroup = (LinearLayout) this._pageView.findViewById(R.id.contactDetailsPhoneGroup);
            // The group is shown even when the number is missing.
            phoneGroup.setVisibility(View.VISIBLE);
            phoneGroup.setBackgroundResource(R.drawable.nativelist_item_style);
            TextView labelTextView = (TextView) this._pageView.findViewById(R.id.contactDetailsPhoneLabel);
            labelTextView.setText(label);
            labelTextView.setTextSize(StyleManager.resolveFontsize(3));
            TextView valuetextView = (TextView) this._pageView.findViewById(R.id.contactDetailsPhoneNumber);
            valuetextView.setTextSize(StyleManager.resolveFontsize(3));
            valuetextView.setText(this._telephoneNumber);
            // setOnClickListener replaces any earlier listener, so wiring again on another refresh
            // does not stack handlers.
            if (this._useTheButtons) {
                this._pageView.findViewById(R.id.contactDetailsActionsGroup).setVisibility(View.VISIBLE);
                this._pageView.findViewById(R.id.contactDetailsActionsButtonDial).setOnClickListener(this._callButtonClickListener);
                this._pageView.findViewById(R.id.contactDetailsActionsButtonSms).setOnClickListener(this._smsButtonClickListener);
            }
        }
    }

    private boolean detailsHaveValidContentOnField(String fieldname) {
        return itemHasValidContentOnField(this._contactDetails, fieldname);
    }

    /**
     * Menu positions start at 100. With the buttons off, SMS takes 100, Call 101 and Home 102;
     * with the buttons on, Home alone takes 100.
     */
    private void createPageMenus() {
        this._optionsMenu = new PageOptionsMenu();
        int positionCountRunner = 100;
        if (!this._useTheButtons) {
            OptionsMenuItem sendSMSMenuitem = new OptionsMenuItem(100, 0, "SMS", "smstocontact");
            sendSMSMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(this._hostActivity, R.drawable.ic_action_contacts_sms, getRequiredWidthForCurrentDensity()));
            this._optionsMenu.add(sendSMSMenuitem);
            positionCountRunner = 100 + 1;
            OptionsMenuItem callMenuitem = new OptionsMenuItem(positionCountRunner, 0, "Call", "callcontact");
            callMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(this._hostActivity, R.drawable.ic_action_contacts_dialer, getRequiredWidthForCurrentDensity()));
            this._optionsMenu.add(callMenuitem);
            positionCountRunner = positionCountRunner + 1;
        }
        OptionsMenuItem returnToHomeMenuitem = new OptionsMenuItem(positionCountRunner, 0, this._hostActivity.getString(R.string.HOME_PAGE_MENU_CAPTION), "returntohome");
        returnToHomeMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(this._hostActivity, R.drawable.ic_action_apps, getRequiredWidthForCurrentDensity()));
        this._optionsMenu.add(returnToHomeMenuitem);
        positionCountRunner++;
    }

    /**
     * Matches case-insensitively against the three action names this page issues. Unknown names,
     * and any call on a dying page, do nothing. The work is done here through the VM, and the
     * return value is always null.
     */
    public CompiledAction resolveAction(String actionExpression) {
        if (!this._pageIsDying) {
            if (StringUtils.equalsIgnoreCase(actionExpression, "smstocontact")) {
                ReplaceableItemsCollection items = new ReplaceableItemsCollection();
                // The expression holds only the ${PHONENUMBER} placeholder; the number itself is
                // supplied separately, in the collection under that key.
                items.getStorageForOthers().put("${PHONENUMBER}", this._telephoneNumber);
                this._vm.executeAction("", "cgo:sms(${PHONENUMBER})", items);
            } else if (StringUtils.equalsIgnoreCase(actionExpression, "callcontact")) {
                ReplaceableItemsCollection items = new ReplaceableItemsCollection();
                items.getStorageForOthers().put("${PHONENUMBER}", this._telephoneNumber);
                this._vm.executeAction("", "cgo:call(${PHONENUMBER})", items);
            } else if (StringUtils.equalsIgnoreCase(actionExpression, "returntohome")) {
                this._vm.returnToHomeScreen();
            }
        }
        return null;
    }

    public void refresh() {
    }

    public PageOptionsMenu getOptionsMenu() {
        return this._optionsMenu;
    }

    /**
     * Marks the page dying first, then drops the activity, VM, view and details. The options menu
     * is kept, so getOptionsMenu still returns it.
     */
    public void cleanUpIfPossible() {
        this._pageIsDying = true;
        this._hostActivity = null;
        this._vm = null;
        this._pageView = null;
        this._contactDetails = null;
    }

    public void onLoadFinished() {
    }

    public void onReturnToPage() {
    }
}
