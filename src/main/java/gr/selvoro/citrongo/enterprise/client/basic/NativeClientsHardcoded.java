/*
 * Groups fixed string identifiers for buttons, menu items and pages into three nested classes of
 * constants, with no behaviour of their own. The same feature often appears in both MenuItemId and
 * PageName under different strings, so code that links a menu entry to its page must use the
 * matching pair. All fields are static final String literals, so Java inlines them into the
 * classes that use them, and any change needs those classes recompiled too.
 */
package gr.selvoro.citrongo.enterprise.client.basic;

public class NativeClientsHardcoded
{
	/**
	 * Both button ids are the Settings menu id CGO.Menu.7 followed by a dot and a suffix.
	 */
	public static class ButtonItemId

	{
		public static final String PendingItems = "CGO.Menu.7.PendingItems";	
		public static final String PendingUploads = "CGO.Menu.7.PendingUploads";
	}

	/**
	 * Ids of the menu entries; Settings and Camera use the CGO.Menu form while the others use the
	 * MenuItem form.
	 */
	public static class MenuItemId

	{
		public static final String Files = "MenuItem1_2547_";
		public static final String Email = "MenuItem1_11499_";
		public static final String Contacts = "MenuItem2_11499_";
		public static final String Calendar = "MenuItem4_11499_";
		public static final String Tasks = "MenuItem5_11499_";
		public static final String Notes = "MenuItem6_11499_";
		public static final String Settings = "CGO.Menu.7";
		public static final String Camera = "CGO.Menu.8";
		public static final String Messages = "MenuItem8_4545_";
		public static final String Groups = "MenuItem9_4545_";		
		public static final String AppZoneFiles = "CGO.Menu.CSharingFolders";
		public static final String ApplicationSettings = "CGO.Menu.AppUserSettings";
	}

	/**
	 * Ids of the pages behind those entries, plus settings, pending-action and menu pages that
	 * have no MenuItemId of their own.
	 */
	public static class PageName
	{
		public static final String Files = "Subscriptions_2547_";
		public static final String Email = "EmailFolders_11499_";
		public static final String Contacts = "ExchContacts_11499_";
		public static final String Calendar = "CalendarAllApp_11499_";
		public static final String Tasks = "TasksTreeFolder_11499_";
		public static final String Notes = "NotesFolders_11499_";
		public static final String SettingsMainPage = "CGO.Settings";
		public static final String SettingsSecurityPage = "CGO.Settings.Security.Page1";
		public static final String PendingItems = "CGO.PendingActions";
		public static final String PendingUploads = "CGO.PendingUploads";
		public static final String Camera = "CameraNativeApplication_Fb89";
		public static final String Messages = "pgThreadMessages_4545_";
		public static final String Groups = "pgShowGroups_4545_";	
		public static final String MenuPage = "CGO.Menupage";
	}
}
