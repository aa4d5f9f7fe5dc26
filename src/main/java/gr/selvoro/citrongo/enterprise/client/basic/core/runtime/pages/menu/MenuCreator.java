/*
 * Turns a JSON menu description into the ordered list of MenuItem objects a menu page shows. The
 * description must hold a "menu" object whose "menuitem" is either an array or a single object;
 * anything else yields an empty list. In the array case, known ids get forced drawable images and
 * fixed slots at the front of the list, some ids are dropped or added only when the setting page
 * is visible, and whether the mail slot was filled is reported to NativeApplicationHelper. In
 * AppZone builds, array entries add no items and instead hand a default application to
 * MainDesktop.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.model.AppZoneApplication;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.NativeApplicationHelper;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * Convenience class to initialize the menu items to be displayed.
 * Parses all the menu items from a description.
 */
@SuppressWarnings("ConstantConditions")
public class MenuCreator
{
    /**
     * Filled once by the constructor; getMenuItems hands back this same list object rather than a
     * copy.
     */
    private ArrayList<MenuItem> mMenuItems;
    
    /**
     * Parsing runs eagerly here, so a malformed description makes create throw instead of
     * returning a half-built creator.
     */
    private MenuCreator(Context context, String aMenuDescription) throws Exception {
        mMenuItems  = parseMenuFromDescription(context, aMenuDescription);
    }
    
    public ArrayList<MenuItem> getMenuItems() {
        return mMenuItems;
    }
    
    public static MenuCreator create(Context context, String aMenuDescription) throws Exception {
        return new MenuCreator(context, aMenuDescription);
    }
    
    /**
     * getJSONObject("menu") throws when the key is missing or not an object, so the caller must
     * handle the Exception.
     */
    private static ArrayList<MenuItem> parseMenuFromDescription(Context context, String aMenuDescription) throws Exception
    {
        ArrayList<MenuItem> menuItems    = new ArrayList<MenuItem>();
        JSONObject menuData              = new JSONObject(aMenuDescription).getJSONObject("menu");
       
        // optJSONArray returns null when "menuitem" is a single object, which sends that shape to
        // the else-if branch below.
        if (menuData.optJSONArray("menuitem") != null)
        {
            JSONArray menuItemsJSON      = menuData.getJSONArray("menuitem");
        
            // One slot per known id, so slot order, not JSON order, decides how these items lead
            // the final list.
            MenuItem[] hardPlacedItems = new MenuItem[8];
            for (int i = 0; i < menuItemsJSON.length(); i++)
            {
                JSONObject menuItemJSON  = menuItemsJSON.getJSONObject(i);
                
                // The id is required and getString throws without it; the other fields fall back
                // to an empty string through optString.
                String id                = menuItemJSON.getString(MenuItem.ID);
                String action            = menuItemJSON.optString(MenuItem.ACTION);
                String image             = menuItemJSON.optString(MenuItem.IMG);
                String text              = menuItemJSON.optString(MenuItem.TEXT);
                String isdef             = menuItemJSON.optString(MenuItem.IS_DEFAULT_ICON);
                // The comparison is case-sensitive, so only the exact value "True" marks a default
                // icon.
                boolean isDefaultIcon    = TextUtils.equals(isdef, "True");
                
                if (CompilationConfiguration.isLoggingEnabled()) {
                    Log.d("MENU", String.format("[MENU_ITEM][%s][%s][%s][%s]", id, text, image, isDefaultIcon));
                }

                // AppZone builds add nothing from the array. An id such as "ApplicationMenu_42"
                // yields the application id "42", passed to MainDesktop only when the context is
                // one.
                if (CompilationConfiguration.isAppZone()) {
                    if (id.contains("ApplicationMenu_")) {
                       AppZoneApplication defaultApplication = new AppZoneApplication(id.split("ApplicationMenu_")[1], menuItemJSON.optString(MenuItem.TEXT), menuItemJSON.optString(MenuItem.IMG), true);
                       if (context instanceof MainDesktop) {
                           ((MainDesktop) context).setAction(action);
                           ((MainDesktop) context).setDefaultApp(defaultApplication);
                       }
                    }
                } else {
                    // The action is replaced before the item is built, so the camera entry carries
                    // this action instead of the one in the JSON.
                    if (TextUtils.equals(id, "CGO.Menu.8"))
                    {
                    	action = "cgo:openPage(CameraNativeApplication_Fb89)";
                    }

                    // This item is adjusted below: known ids get a forced image and either a fixed
                    // slot or a conditional add.
                    MenuItem menuItem = new MenuItem(id, action, image, text, isDefaultIcon);

                    // Hard-placed items
                    if (TextUtils.equals(id, "MenuItem1_11499_")) {
                        menuItem.image = "drawable:/ic_app_mail";
                        // A repeated id overwrites its slot, so only the last occurrence of each
                        // hard-placed id survives.
                        hardPlacedItems[0] = menuItem;
                    } else if (TextUtils.equals(id, "MenuItem2_11499_")) {
                        menuItem.image = "drawable:/ic_app_contacts";
                        hardPlacedItems[1] = menuItem;
                    } else if (TextUtils.equals(id, "MenuItem4_11499_")) {
                        menuItem.image = "drawable:/ic_app_calendar";
                        hardPlacedItems[2] = menuItem;
                    } else if (TextUtils.equals(id, "MenuItem5_11499_")) {
                        menuItem.image = "drawable:/ic_app_tasks";
                        hardPlacedItems[3] = menuItem;
                    } else if (TextUtils.equals(id, "MenuItem1_2547_")) {
                        menuItem.image = "drawable:/ic_app_folders";
                        hardPlacedItems[4] = menuItem;
                    } else if (TextUtils.equals(id, "MenuItem6_11499_")) {
                        menuItem.image = "drawable:/ic_app_notes";
                        hardPlacedItems[5] = menuItem;
                    } else if (TextUtils.equals(id, "MenuItem8_4545_")) {
                        menuItem.image = "drawable:/ic_app_messages";
                        hardPlacedItems[6] = menuItem;
                    } else if (TextUtils.equals(id, "MenuItem9_4545_")) {
                        menuItem.image = "drawable:/ic_app_groups";
                        hardPlacedItems[7] = menuItem;
                    } else if (TextUtils.equals(id, "CGO.Menu.8")) {
                        // force icon
                        menuItem.image = "drawable:/ic_app_camera";
                        // Unlike the slotted ids, the camera item keeps its place among the
                        // ordinary items in JSON order.
                        menuItems.add(menuItem);
                    } else if (TextUtils.equals(id, "CGO.Menu.AppUserSettings")) {
                        // skipped
                    } else if (TextUtils.equals(id, "CGO.Menu.7")) {
                        // When the setting page is hidden the settings entry is dropped entirely,
                        // and the debug-only extra entry with it.
                        if (CompilationConfiguration.getInstance().isSettingPageVisible()) {
                            // force icon
                            menuItem.image = "drawable:/ic_app_settings";
                            menuItems.add(menuItem);
                            if (CompilationConfiguration.isDebugBuild() && CompilationConfiguration.getInstance().useActiveSync()) {
                                // The extra entry reuses the same id and action. It is built with
                                // the four-argument constructor, so isDefaultIcon is false.
                                MenuItem menuItemAS = new MenuItem(id, action, image, text);
                                menuItemAS.text = "ActiveSync Settings";
                                menuItemAS.image = "drawable:/ic_app_settings";
                                menuItems.add(menuItemAS);
                            }
                        }
                    } else {
                        menuItems.add(menuItem);
                    }
                }
            }
            // Add the hard-placed items at the beginning of the menu
            boolean hasNativeEmail = (hardPlacedItems[0] != null);
            // Mail counts as present only when its slot was filled; AppZone builds fill no slot,
            // so they always report false.
            NativeApplicationHelper.get(context).setHasNativeEmail(hasNativeEmail);
            // Slots are inserted in index order at a rising position, so their relative order
            // holds. Example: mail in slot 0, calendar in slot 2, list [X] gives [mail, calendar,
            // X].
            int hardPlacedInsertionIndex = 0;
            for (int i = 0; i < 8; i++) {
                if (hardPlacedItems[i] != null) {
                    menuItems.add(hardPlacedInsertionIndex, hardPlacedItems[i]);
                    hardPlacedInsertionIndex++;
                }
            }
        }
        else if (menuData.optJSONObject("menuitem") != null)
        {
            // A lone item gets no fixed slot, no forced image and no camera action rewrite; only
            // the settings filter applies.
            JSONObject menuItemJSON  = menuData.getJSONObject("menuitem");

            String id                = menuItemJSON.getString(MenuItem.ID);
            String action            = menuItemJSON.optString(MenuItem.ACTION);
            String image             = menuItemJSON.optString(MenuItem.IMG);
            String text              = menuItemJSON.optString(MenuItem.TEXT);
            String isdef             = menuItemJSON.optString(MenuItem.IS_DEFAULT_ICON);
            boolean isDefaultIcon    = TextUtils.equals(isdef, "True");
            // Here both "CGO.Menu.AppUserSettings" and "CGO.Menu.7" are kept when the setting page
            // is visible and dropped otherwise, while the array branch always skips
            // AppUserSettings.
            if (!TextUtils.equals(id, "CGO.Menu.AppUserSettings") && !TextUtils.equals(id, "CGO.Menu.7")) {
                menuItems.add(new MenuItem(id, action, image, text, isDefaultIcon));
            } else if (CompilationConfiguration.getInstance().isSettingPageVisible()) {
                menuItems.add(new MenuItem(id, action, image, text, isDefaultIcon));
            }
        }
        return menuItems;
    }
}
