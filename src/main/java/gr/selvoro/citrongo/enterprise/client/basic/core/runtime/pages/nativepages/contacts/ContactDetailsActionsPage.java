/*
 * Shows a contact's e-mail addresses or phone numbers as tappable rows, depending on the
 * ContactDetailsAction given at construction. setContactDetails must run before createView, which
 * inflates the layout, builds a menu with a single Home item and fills the rows once. Each row
 * that is shown carries its address or number as its view tag. Shared click listeners read that
 * tag and either open a new EmailComposePage addressed to it or run a cgo:call or cgo:sms
 * expression on the VM, with the number bound to ${PHONENUMBER}. cleanUpIfPossible marks the page
 * dying and drops its activity, VM, view and details, after which clicks and actions are ignored.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.ImageView;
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
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailComposePage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import org.json.JSONException;

import timber.log.Timber;

public class ContactDetailsActionsPage extends NativeApplicationPage {
    /**
     * Decides which rows refreshView fills, the wording of the title, and what a click on a phone
     * row runs.
     */
    private ContactDetailsAction _action;
    /**
     * Contact record read by key. It is null until setContactDetails and again after
     * cleanUpIfPossible, and while it is null refreshView leaves the layout untouched.
     */
    private ContentValues _contactDetails;
    /**
     * Passed at construction; refreshView checks it before looking at the record's GAL value.
     */
    private boolean _isGal;
    private PageOptionsMenu _optionsMenu;
    private boolean _pageIsDying;
    /**
     * Shared by the business and mobile rows. The number comes from the tapped row's tag, so one
     * listener serves both rows. It runs call or SMS according to _action, and rows are wired to
     * it only in the CALL and SMS cases.
     */
    private View.OnClickListener _phoneGroupClickListener = new View.OnClickListener() {
        public void onClick(View listItemView) {
            if (!ContactDetailsActionsPage.this._pageIsDying) {
                LinearLayout groupView = (LinearLayout) listItemView;
                if (groupView != null) {
                    // The tag was set in refreshView from the same field as the visible text, so
                    // the number used is the one displayed.
                    String number = (String) groupView.getTag();
                    ReplaceableItemsCollection items = new ReplaceableItemsCollection();
                    items.getStorageForOthers().put("${PHONENUMBER}", number);
                    if (ContactDetailsActionsPage.this._action == ContactDetailsAction.CALL) {
                        ContactDetailsActionsPage.this._vm.executeAction("", "cgo:call(${PHONENUMBER})", items);
                    }
                    if (ContactDetailsActionsPage.this._action == ContactDetailsAction.SMS) {
                        ContactDetailsActionsPage.this._vm.executeAction("", "cgo:sms(${PHONENUMBER})", items);
                    }
                }
            }
        }
    };
    /**
     * Opens a compose page for the address held in the tapped row's tag, unless the page is dying.
     */
    private View.OnClickListener _emailGroupClickListener = new View.OnClickListener() {
        public void onClick(View listItemView) {
            if (!ContactDetailsActionsPage.this._pageIsDying) {
                LinearLayout groupView = (LinearLayout) listItemView;
                if (groupView != null) {
                    String recipientEmailAddress = (String) groupView.getTag();
                    ContactDetailsActionsPage.this.openComposeEmailPage(recipientEmailAddress);
                }
            }
        }
    };

    public enum ContactDetailsAction {
        SMS, EMAIL, CALL
    }

    /**
     * Takes the page id for the base class, whether the record comes from the GAL source, and the
     * action the rows will perform.
     */
    public ContactDetailsActionsPage(String id, boolean isGal, ContactDetailsAction action) {
        super(id);
        this._isGal = isGal;
        this._action = action;
    }

    /**
     * Builds the compose page in New mode, creates its view on this page's activity and VM, and
     * asks the VM to show it. Any exception, including one from createView, is logged as a warning
     * and is not rethrown.
     */
    private void openComposeEmailPage(String recipientEmailAddress) {
        try {
            EmailComposePage composeEmailPage = new EmailComposePage("emailcompose", true, EmailComposePage.ComposeMode.New);
            // Only the first recipient list gets the address; the other two are passed null.
            composeEmailPage.setRecipientList(recipientEmailAddress, null, null);
            composeEmailPage.createView(this._hostActivity, null, this._vm);
            this._vm.displayPage(composeEmailPage);
        } catch (Exception exc) {
            Timber.w(exc, "openComposeEmailPage");
        }
    }

    /**
     * Must come before createView, because the values are read only in refreshView; refresh is
     * empty, so a later call does not redraw.
     */
    public void setContactDetails(ContentValues contactDetails) {
        this._contactDetails = contactDetails;
    }

    public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
    }

    /**
     * Stores the activity and VM even on a dying page, but inflates and fills the view only while
     * the page is alive. Color 0 makes the background transparent.
     */
    public void createView(Activity hostActivity, String pageDescription, VirtualMachineExecutionContext vmDataInstance) throws JSONException, Exception {
        this._hostActivity = hostActivity;
        this._vm = vmDataInstance;
        if (!this._pageIsDying) {
            this._pageView = hostActivity.getLayoutInflater().inflate(R.layout.native_page_contact_details_actions, null);
            this._pageView.setBackgroundColor(0);
            createPageMenus();
            refreshView();
        }
    }

    /**
     * Runs once, from createView. With no details it changes nothing, not even the title.
     */
    private void refreshView() {
        if (this._contactDetails != null) {
            setPageTitle();
            TextView contactDetailsProfileImageLabel;
            LinearLayout contactDetailsProfileImageGroup = (LinearLayout) this._pageView.findViewById(R.id.contactDetailsProfileImageGroup);
            ImageView contactDetailsProfileImage = (ImageView) this._pageView.findViewById(R.id.contactDetailsProfileImage);
            // Only for a device contact (GAL 2) is the image replaced; otherwise the layout's own
            // image stays.
            if (!this._isGal && Integer.valueOf(2).equals(this._contactDetails.getAsInteger("GAL"))) {
                contactDetailsProfileImage.setImageResource(R.drawable.ic_contact_type_device);
            }
            // The label is looked up inside the image group rather than the whole page.
            contactDetailsProfileImageLabel = (TextView) contactDetailsProfileImageGroup.findViewById(R.id.contactDetailsProfileImageLabel);
            contactDetailsProfileImageLabel.setTextSize(StyleManager.resolveFontsize(3));
            // A row is shown only when itemHasValidContentOnField accepts its field. Otherwise it
            // is set to View.GONE and takes no space. Rows for the other action type are not
            // touched and keep their layout visibility.
            if (this._action == ContactDetailsAction.EMAIL) {
                LinearLayout emailGroup;
                TextView emailLabel;
                TextView emailValue;
                // A shown row is fully set up here. It is made visible, clickable and styled as a
                // list item, and tagged with the address the listener will use. Its value is shown
                // in dark blue at font step 2, under a label at step 3.
                if (detailsHaveValidContentOnField("EmailAddress1")) {
                    emailGroup = (LinearLayout) this._pageView.findViewById(R.id.contactDetailsFirstEmailGroup);
                    emailGroup.setVisibility(View.VISIBLE);
                    emailGroup.setOnClickListener(this._emailGroupClickListener);
                    emailGroup.setClickable(true);
                    emailGroup.setBackgroundResource(R.drawable.nativelist_item_style);
                    emailGroup.setTag(this._contactDetails.getAsString("EmailAddress1"));
                    emailLabel = (TextView) this._pageView.findViewById(R.id.contactDetailsFirstEmailLabel);
                    emailLabel.setTextSize(StyleManager.resolveFontsize(3));
                    emailValue = (TextView) this._pageView.findViewById(R.id.contactDetailsFirstEmail);
                    emailValue.setText(this._contactDetails.getAsString("EmailAddress1"));
                    emailValue.setTextColor(this._vm.getContext().getResources().getColor(R.color.dark_blue));
                    emailValue.setTextSize(StyleManager.resolveFontsize(2));
                } else {
                    emailGroup = (LinearLayout) this._pageView.findViewById(R.id.contactDetailsFirstEmailGroup);
                    emailGroup.setVisibility(View.GONE);
                }
                // Handled like the first address but independently, so the second row can show
                // while the first is gone.
                if (detailsHaveValidContentOnField("EmailAddress2")) {
                    emailGroup = (LinearLayout) this._pageView.findViewById(R.id.contactDetailsSecondEmailGroup);
                    emailGroup.setVisibility(View.VISIBLE);
                    emailGroup.setOnClickListener(this._emailGroupClickListener);
                    emailGroup.setClickable(true);
                    emailGroup.setBackgroundResource(R.drawable.nativelist_item_style);
                    emailGroup.setTag(this._contactDetails.getAsString("EmailAddress2"));
                    emailLabel = (TextView) this._pageView.findViewById(R.id.contactDetailsSecondEmailLabel);
                    emailLabel.setTextSize(StyleManager.resolveFontsize(3));
                    emailValue = (TextView) this._pageView.findViewById(R.id.contactDetailsSecondEmail);
                    emailValue.setText(this._contactDetails.getAsString("EmailAddress2"));
                    emailValue.setTextColor(this._vm.getContext().getResources().getColor(R.color.dark_blue));
                    emailValue.setTextSize(StyleManager.resolveFontsize(2));
                } else {
                    emailGroup = (LinearLayout) this._pageView.findViewById(R.id.contactDetailsSecondEmailGroup);
                    emailGroup.setVisibility(View.GONE);
                }
            }
            // SMS and CALL fill the same two phone rows; only the click listener's branch on
            // _action differs.
            if (this._action == ContactDetailsAction.SMS || this._action == ContactDetailsAction.CALL) {
                LinearLayout phoneGroup;
                TextView phoneLabel;
                TextView phoneValue;
                // Same setup as the e-mail rows, with the phone listener and the business number
                // as the tag.
                if (detailsHaveValidContentOnField("BusinessPhone")) {
                    phoneGroup = (LinearLayout) this._pageView.findViewById(R.id.contactDetailsBusinessPhoneGroup);
                    phoneGroup.setVisibility(View.VISIBLE);
                    phoneGroup.setOnClickListener(this._phoneGroupClickListener);
                    phoneGroup.setClickable(true);
                    phoneGroup.setBackgroundResource(R.drawable.nativelist_item_style);
                    phoneGroup.setTag(this._contactDetails.getAsString("BusinessPhone"));
                    phoneLabel = (TextView) this._pageView.findViewById(R.id.contactDetailsBusinessPhoneLabel);
                    phoneLabel.setTextSize(StyleManager.resolveFontsize(3));
                    phoneValue = (TextView) this._pageView.findViewById(R.id.contactDetailsBusinessPhone);
                    phoneValue.setText(this._contactDetails.getAsString("BusinessPhone"));
                    phoneValue.setTextColor(this._vm.getContext().getResources().getColor(R.color.dark_blue));
                    phoneValue.setTextSize(StyleManager.resolveFontsize(2));
                } else {
                    phoneGroup = (LinearLayout) this._pageView.findViewById(R.id.contactDetailsBusinessPhoneGroup);
                    phoneGroup.setVisibility(View.GONE);
                }
                // Independent of the business row. For example, a contact with only MobilePhone
                // shows one row, and the business row is gone.
                if (detailsHaveValidContentOnField("MobilePhone")) {
                    phoneGroup = (LinearLayout) this._pageView.findViewById(R.id.contactDetailsMobilePhoneGroup);
                    phoneGroup.setVisibility(View.VISIBLE);
                    phoneGroup.setOnClickListener(this._phoneGroupClickListener);
                    phoneGroup.setClickable(true);
                    phoneGroup.setBackgroundResource(R.drawable.nativelist_item_style);
                    phoneGroup.setTag(this._contactDetails.getAsString("MobilePhone"));
                    phoneLabel = (TextView) this._pageView.findViewById(R.id.contactDetailsMobilePhoneLabel);
                    phoneLabel.setTextSize(StyleManager.resolveFontsize(3));
                    phoneValue = (TextView) this._pageView.findViewById(R.id.contactDetailsMobilePhoneNumber);
                    phoneValue.setText(this._contactDetails.getAsString("MobilePhone"));
                    phoneValue.setTextColor(this._vm.getContext().getResources().getColor(R.color.dark_blue));
                    phoneValue.setTextSize(StyleManager.resolveFontsize(2));
                } else {
                    phoneGroup = (LinearLayout) this._pageView.findViewById(R.id.contactDetailsMobilePhoneGroup);
                    phoneGroup.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds the title from the action and ListLabel. Without a valid ListLabel the name part is
     * empty, so a CALL page reads "Call " with a trailing space.
     */
    private void setPageTitle() {
        String recipient = "";
        if (detailsHaveValidContentOnField("ListLabel")) {
            recipient = this._contactDetails.getAsString("ListLabel");
        }
        if (this._action == ContactDetailsAction.CALL) {
            setTitle(String.format("Call %s", new Object[]{recipient}));
        } else if (this._action == ContactDetailsAction.EMAIL) {
            setTitle(String.format("Send Email to %s", new Object[]{recipient}));
        } else if (this._action == ContactDetailsAction.SMS) {
            setTitle(String.format("Send SMS to %s", new Object[]{recipient}));
        }
    }

    private boolean detailsHaveValidContentOnField(String fieldname) {
        return itemHasValidContentOnField(this._contactDetails, fieldname);
    }

    /**
     * The menu holds only the Home item, at position 100; its action name returntohome is the one
     * resolveAction handles.
     */
    private void createPageMenus() {
        this._optionsMenu = new PageOptionsMenu();
        int positionCountRunner = 100 + 1;
        OptionsMenuItem returnToHomeMenuitem = new OptionsMenuItem(100, 0, this._hostActivity.getString(R.string.HOME_PAGE_MENU_CAPTION), "returntohome");
        returnToHomeMenuitem.setImageSource(NativePagesResourceProvider.getResizedResourceImagePath(this._hostActivity, R.drawable.ic_action_apps, getRequiredWidthForCurrentDensity()));
        this._optionsMenu.add(returnToHomeMenuitem);
    }

    public CompiledAction resolveAction(String actionExpression) {
        // Goes home only when the page is alive and the expression equals returntohome, ignoring
        // case. Every other expression is ignored, and the result is always null.
        if (!(this._pageIsDying || !StringUtils.equalsIgnoreCase(actionExpression, "returntohome"))) {
            this._vm.returnToHomeScreen();
        }
        return null;
    }

    public void refresh() {
    }

    public PageOptionsMenu getOptionsMenu() {
        return this._optionsMenu;
    }

    /**
     * Sets the dying flag before nulling, so the click listeners and resolveAction stop using the
     * VM. The options menu is kept, so getOptionsMenu still returns it.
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
