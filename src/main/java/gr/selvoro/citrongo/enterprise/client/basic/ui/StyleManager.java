/*
 * Turns build-time configuration attributes and the user's session font preference into font
 * sizes, colors, view backgrounds and activity themes. Font sizes are a fixed base size per
 * descriptor plus an offset that is read again from SessionData on every call, so a changed
 * preference takes effect on the next lookup. Colors come from getColor: for each selector it
 * parses the configured option string when that attribute is present and otherwise falls back to a
 * hard-coded color. The apply methods combine getColor with the background-image checks to paint
 * views. setTheme picks a style resource from the same font preference plus dark and transparency
 * flags.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;

import timber.log.Timber;

/**
 * Holds only static members and keeps no per-instance state, so callers use it without creating an
 * instance.
 */
public class StyleManager {
	
	/**
	 * Each constant maps to one case in getColor, which decides whether a configuration attribute
	 * can override a built-in default for that role.
	 */
	public enum ColorSelector {
		PageBackColor, TextForeColor, MenuBackColor, MenuItemTextColor, EditTextBackColor, EditTextForeColor, LinkTextColor, ButtonBackColor, ButtonTextColor, PageHeaderBackColor, PageHeaderForeColor, OptionsMenuBackColor, PrimitiveControlForeColor, PrimitiveControlBackColor, BadgeBackgroundColor, BadgeTextColor, BadgeBorderColor 
	}
	
	/**
	 * Base point sizes before the user offset is applied; each step is 3 larger than the one
	 * before.
	 */
	private final static float TEXT_FONT_SIZE_XTRA_SMALL = 12.0F;
	private final static float TEXT_FONT_SIZE_SMALL = 15.0F;
	private final static float TEXT_FONT_SIZE_NORMAL = 18.0F;
	private final static float TEXT_FONT_SIZE_BIG = 21.0F;
	private final static float TEXT_FONT_SIZE_XTRA_BIG = 24.0F;
	/**
	 * Descriptor codes accepted by resolveFontsize and resolveFontSizeIgnoringUserPreference, one
	 * per base size above.
	 */
	public static final int DESCR_TEXT_FONT_SIZE_XTRA_SMALL = 0;
	public static final int DESCR_TEXT_FONT_SIZE_SMALL = 1;
	public static final int DESCR_TEXT_FONT_SIZE_NORMAL = 2;
	public static final int DESCR_TEXT_FONT_SIZE_BIG = 3;
	public static final int DESCR_TEXT_FONT_SIZE_XTRA_BIG = 4;

	/**
	 * Preference codes stored in SessionData; getUserSizeSelectedFontAdjustment and setTheme
	 * switch on these exact values.
	 */
	public static final int USER_PREF_TEXT_FONT_SIZE_XTRA_SMALLER = 0;
	public static final int USER_PREF_TEXT_FONT_SIZE_SMALLER = 1;
	public static final int USER_PREF_TEXT_FONT_SIZE_NORMAL = 2;
	/**
	 * NORMAL is the default preference, and it gives a zero offset.
	 */
	public static final int USER_PREF_TEXT_FONT_SIZE_DEFAULT = USER_PREF_TEXT_FONT_SIZE_NORMAL;
	public static final int USER_PREF_TEXT_FONT_SIZE_BIGGER = 3;
	public static final int USER_PREF_TEXT_FONT_SIZE_XTRA_BIGGER = 4;
	/**
	 * Last preference read by getUserSizeSelectedFontAdjustment; it is overwritten on each call
	 * and is only a record of the most recent read.
	 */
	private static int _userFontPreference = -1;
	
	 /**
	  * Converts the stored preference into a point offset of -6, -3, 0, +3 or +6. Any other stored
	  * value leaves the offset at 0, so an unknown preference behaves like NORMAL.
	  */
	 public static float getUserSizeSelectedFontAdjustment()
	 {
		 float fontSizeAdjustment = 0.0F;
		 _userFontPreference = SessionData.getInstance().getUserFontPreference();
		 // The offsets match the 3-point step between base sizes, so BIGGER with normal text gives
		 // 18 + 3 = 21, the same as the unadjusted big size.
		 if (_userFontPreference == USER_PREF_TEXT_FONT_SIZE_XTRA_SMALLER)
			 fontSizeAdjustment = -6.0F;
		 else if (_userFontPreference == USER_PREF_TEXT_FONT_SIZE_SMALLER)
			 fontSizeAdjustment = -3.0F;
		 else if (_userFontPreference == USER_PREF_TEXT_FONT_SIZE_NORMAL)
			 fontSizeAdjustment = 0.0F;
		 else if (_userFontPreference == USER_PREF_TEXT_FONT_SIZE_BIGGER)
			 fontSizeAdjustment = 3.0F;
		 else if (_userFontPreference == USER_PREF_TEXT_FONT_SIZE_XTRA_BIGGER)
			 fontSizeAdjustment = 6.0F;
		 
		 return fontSizeAdjustment;
	 }
	 
	 /**
	  * Returns the same value as getNormalFontSize, so it also includes the user offset.
	  */
	 public static float getDefaultFontSize()
	 {
		 return getNormalFontSize();
	 }
	 
	 public static float getExtraSmallFontSize()
	 {
		 // Each size getter adds the current offset to its base size. For example, XTRA_SMALLER
		 // gives 12 - 6 = 6 for extra-small text and XTRA_BIGGER gives 24 + 6 = 30 for extra-big
		 // text.
		 return (TEXT_FONT_SIZE_XTRA_SMALL + getUserSizeSelectedFontAdjustment());
	 }
	 
	 public static float getSmallFontSize()
	 {
		 return TEXT_FONT_SIZE_SMALL + getUserSizeSelectedFontAdjustment();
	 }
	 
	 public static float getNormalFontSize()
	 {
		 return TEXT_FONT_SIZE_NORMAL + getUserSizeSelectedFontAdjustment();
	 }
	 
	 public static float getBigFontSize()
	 {
		 return TEXT_FONT_SIZE_BIG + getUserSizeSelectedFontAdjustment();
	 }
	 
	 public static float getExtraBigFontSize()
	 {
		 return TEXT_FONT_SIZE_XTRA_BIG + getUserSizeSelectedFontAdjustment();
	 }
	
	 /**
	  * Resolve a font size 
	  * @param fontSizeDescriptor
	  * @return
	  */
	 public static float resolveFontsize(int fontSizeDescriptor)
	 {
		 // Maps a descriptor to its adjusted size. An unrecognised descriptor, for example 7,
		 // falls through to getDefaultFontSize, which is 18 plus the user offset.
		 float retVal;
		 if (fontSizeDescriptor == DESCR_TEXT_FONT_SIZE_XTRA_SMALL)
			 retVal = getExtraSmallFontSize();
		 else if (fontSizeDescriptor == DESCR_TEXT_FONT_SIZE_SMALL)
			 retVal = getSmallFontSize();
		 else if (fontSizeDescriptor == DESCR_TEXT_FONT_SIZE_NORMAL)
			 retVal = getNormalFontSize();
		 else if (fontSizeDescriptor == DESCR_TEXT_FONT_SIZE_BIG)
			 retVal = getBigFontSize();
		 else if (fontSizeDescriptor == DESCR_TEXT_FONT_SIZE_XTRA_BIG)
			 retVal = getExtraBigFontSize();
		 else
			 retVal = getDefaultFontSize();
		 
		 return retVal;
	 }
	 
	 /**
	  * Ignore any user defined font preference
	  * @param fontSizeDescriptor
	  * @return
	  */
	 public static float resolveFontSizeIgnoringUserPreference(int fontSizeDescriptor)
	 {
		 // Starts at the normal base size, so an unrecognised descriptor returns 18 with no user
		 // offset applied.
		 float retVal = TEXT_FONT_SIZE_NORMAL;
		 if (fontSizeDescriptor == DESCR_TEXT_FONT_SIZE_XTRA_SMALL)
			 retVal = TEXT_FONT_SIZE_XTRA_SMALL;
		 else if (fontSizeDescriptor == DESCR_TEXT_FONT_SIZE_SMALL)
			 retVal = TEXT_FONT_SIZE_SMALL;
		 else if (fontSizeDescriptor == DESCR_TEXT_FONT_SIZE_NORMAL)
			 retVal = TEXT_FONT_SIZE_NORMAL;
		 else if (fontSizeDescriptor == DESCR_TEXT_FONT_SIZE_BIG)
			 retVal = TEXT_FONT_SIZE_BIG;
		 else if (fontSizeDescriptor == DESCR_TEXT_FONT_SIZE_XTRA_BIG)
			 retVal = TEXT_FONT_SIZE_XTRA_BIG;
		 
		 return retVal;
	 }

	/**
	 * Like the private helpers below, this only asks CompilationConfiguration whether an attribute
	 * is specified. It does not read the attribute's value.
	 */
	public static boolean defaultMenuStyleSpecified() {
			return CompilationConfiguration.getInstance().isAttributeSpecified(CompilationConfiguration.ATTR_DEFAULT_MENU_TYPE);
	}
	
	private static boolean menuForeColorSpecified() {
			return CompilationConfiguration.getInstance().isAttributeSpecified(CompilationConfiguration.ATTR_MENU_FORE_COLOR);
	}

	public static boolean menuBackColorSpecified() {
			return CompilationConfiguration.getInstance().isAttributeSpecified(CompilationConfiguration.ATTR_MENU_BACK_COLOR);
	}

	private static boolean pageBackgroundColorSpecified() {
			return CompilationConfiguration.getInstance().isAttributeSpecified(CompilationConfiguration.ATTR_PAGE_BACK_COLOR);
	}
	
	private static boolean pageForeColorSpecified() {
		return CompilationConfiguration.getInstance().isAttributeSpecified(CompilationConfiguration.ATTR_PAGE_FORE_COLOR);
	}
	
	private static boolean controlsBackgroundColorSpecified() {
		return CompilationConfiguration.getInstance().isAttributeSpecified(CompilationConfiguration.ATTR_CONTROL_BACK_COLOR);
	}
	
	private static boolean controlsForeColorSpecified() {
		return CompilationConfiguration.getInstance().isAttributeSpecified(CompilationConfiguration.ATTR_CONTROL_FORE_COLOR);
	}
	
	private static boolean buttonControlBackgroundColorSpecified() {
		return CompilationConfiguration.getInstance().isAttributeSpecified(CompilationConfiguration.ATTR_BUTTON_CONTROL_BACK_COLOR);
	}

	private static boolean buttonControlForeColorSpecified() {
		return CompilationConfiguration.getInstance().isAttributeSpecified(CompilationConfiguration.ATTR_BUTTON_CONTROL_FORE_COLOR);
	}

	public static boolean pageHeaderBackgroundColorSpecified() {
		return CompilationConfiguration.getInstance().isAttributeSpecified(CompilationConfiguration.ATTR_PAGEHEADER_BACK_COLOR);
	}
	
	public static boolean pageHeaderForeColorSpecified() {
		return CompilationConfiguration.getInstance().isAttributeSpecified(CompilationConfiguration.ATTR_PAGEHEADER_FORE_COLOR);
	}
	
	/**
	 * Update the action bar component so that its colors are as specified in the Configuration, or only set its title otherwise
	 * @param theActionBar
	 * @param theTitle
	 */
	public static void updateActionBarColors(Object theActionBar, String theTitle) {
		// A null bar or a null title leaves the bar untouched, so no title is set in that case.
		if (theActionBar == null || theTitle == null) {
			return;
		}
		try {
			// White-label builds get configured colors; any other build only sets the plain title
			// in the else branch.
			if (CompilationConfiguration.isSomeWhiteLabelApplication()) { // Apply configured colors only to the white-label apps.
				// Only android.app.ActionBar instances are styled; any other object passed as
				// theActionBar is silently ignored.
				if (theActionBar instanceof ActionBar) {
					// The background is set only when the header back color is configured, so
					// otherwise the theme's own action bar background stays.
					if (StyleManager.pageHeaderBackgroundColorSpecified()) {
						((ActionBar)theActionBar).setBackgroundDrawable(new ColorDrawable(StyleManager.getColor(StyleManager.ColorSelector.PageHeaderBackColor)));
					}
					// The title color is the raw configured string placed in an HTML font tag, not
					// the parsed int, and theTitle is inserted into that markup as it is.
					if (StyleManager.pageHeaderForeColorSpecified()) {
						((ActionBar)theActionBar).setTitle(Html.fromHtml("<font color=\"" + CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_PAGEHEADER_FORE_COLOR) + "\">" + theTitle + "</font>"));
					}
				} else if (theActionBar instanceof ActionBar) {
					if (StyleManager.pageHeaderBackgroundColorSpecified()) {
						((ActionBar)theActionBar).setBackgroundDrawable(new ColorDrawable(StyleManager.getColor(StyleManager.ColorSelector.PageHeaderBackColor)));
					}
					if (StyleManager.pageHeaderForeColorSpecified()) {
						((ActionBar)theActionBar).setTitle(Html.fromHtml("<font color=\"" + CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_PAGEHEADER_FORE_COLOR) + "\">" + theTitle + "</font>"));
					}
				}
			} else {
				// Without white-labelling no colors are applied, so the title keeps the theme's
				// text color.
				if (theActionBar instanceof ActionBar) {
					((ActionBar)theActionBar).setTitle(theTitle);
				} else if (theActionBar instanceof ActionBar) {
					((ActionBar)theActionBar).setTitle(theTitle);
				}
			}
		} catch (Exception ex) {
			// Any exception, such as Color.parseColor rejecting a configured value, is logged and
			// swallowed. A background set before the failure is not undone.
			Timber.e(ex, "An error occured while trying to change the ActionBar UI.");
		}
	}

	private static boolean pageBackgroundImageSpecified() {
		return CompilationConfiguration.getInstance().isAttributeSpecified(CompilationConfiguration.ATTR_USE_PAGE_BACK_IMAGE);
	}

	private static boolean menuBackgroundImageSpecified() {
		return CompilationConfiguration.getInstance().isAttributeSpecified(CompilationConfiguration.ATTR_USE_MENU_BACK_IMAGE);
	}
	
	private static boolean badgeBackColorSpecified(){
		return CompilationConfiguration.getInstance().isAttributeSpecified(CompilationConfiguration.ATTR_BADGE_BACK_COLOR);
	}
	
	private static boolean badgeForeColorSpecified(){
		return CompilationConfiguration.getInstance().isAttributeSpecified(CompilationConfiguration.ATTR_BADGE_TEXT_COLOR);
	}
	
	private static boolean badgeBorderColorSpecified(){
		return CompilationConfiguration.getInstance().isAttributeSpecified(CompilationConfiguration.ATTR_BADGE_BORDER_COLOR);
	}
	
	public static boolean shouldUsePageBackgroundImage() {
		// Both image checks require the attribute to be specified and to equal "1", ignoring case.
		// Specified alone is not enough.
		boolean result = false;
		// True only when the attribute is present and equals "1". The options map holds Strings,
		// so it must be stored as one. Any other value, such as "0" or "true", means no image.
		result = (pageBackgroundImageSpecified())
				&& (CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_USE_PAGE_BACK_IMAGE).equalsIgnoreCase("1"));
		return result;
	}
	
	/**
	 * Unlike the image check, any specified page back color counts, whatever its value.
	 */
	public static boolean shouldUsePageBackgroundColor() {
		boolean result = false;
		result = pageBackgroundColorSpecified();
		return result;
	}	
	
	public static boolean shouldUseMenuBackgroundImage() {
		boolean result = false;
		result = menuBackgroundImageSpecified()
				&& (CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_USE_MENU_BACK_IMAGE).equalsIgnoreCase("1"));
		return result;
	}

	/**
	 * Each selector has a default color. When its attribute is specified, the value is passed to
	 * Color.parseColor, which throws IllegalArgumentException for strings it cannot parse. That
	 * exception is not caught here, so it reaches the caller.
	 */
	public static int getColor(ColorSelector colorSelector) {
		// Selectors that set no default of their own keep WHITE when unconfigured:
		// MenuItemTextColor, EditTextBackColor, ButtonTextColor on newer devices, and
		// BadgeBorderColor.
		int resultingColor = Color.WHITE;
		switch (colorSelector) {
		case PageBackColor:{
			resultingColor = Color.BLACK;
			if (pageBackgroundColorSpecified()) {
				String backColor = CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_PAGE_BACK_COLOR);
				resultingColor = Color.parseColor(backColor);
			}		
			break;
		}
		// These selectors are fixed and cannot be overridden by configuration.
		case OptionsMenuBackColor:{
			resultingColor = Color.BLACK;
			break;
		}
		case TextForeColor:{
			resultingColor = Color.WHITE;
			if (pageForeColorSpecified()) {
				String foreColor = CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_PAGE_FORE_COLOR);
				resultingColor = Color.parseColor(foreColor);
			} 
			break;
		}
		case PrimitiveControlBackColor:{
			resultingColor = Color.TRANSPARENT;
			break;
		}
		case PrimitiveControlForeColor:{
			resultingColor = Color.WHITE;
			break;
		}
		case MenuBackColor:{
			resultingColor = Color.BLACK;
			if (menuBackColorSpecified()) {
				String menubackColor = CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_MENU_BACK_COLOR);
				resultingColor = Color.parseColor(menubackColor);
			}
			break;
		}
		// No default is set here, so an unconfigured menu item text color is WHITE, matching
		// applyMenuForeground.
		case MenuItemTextColor:{
			if (menuForeColorSpecified()) {
				String menuForeColor = CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_MENU_FORE_COLOR);
				resultingColor = Color.parseColor(menuForeColor);
			}
			break;
		}
		case EditTextBackColor:{
			if (controlsBackgroundColorSpecified()) { 
				String backColor = CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_CONTROL_BACK_COLOR);
				resultingColor = Color.parseColor(backColor);
			}
			break;
		}
		case EditTextForeColor:{
			resultingColor = Color.BLACK;
			if (controlsForeColorSpecified()) {
				String foreColor = CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_CONTROL_FORE_COLOR);
				resultingColor = Color.parseColor(foreColor);
			}
			break;
		}
		case LinkTextColor:{
			resultingColor = Color.BLUE;
			break;
		}
		// An unconfigured button text color is BLACK only below HONEYCOMB and WHITE otherwise.
		case ButtonTextColor:{
			if (buttonControlForeColorSpecified()) {
				String foreColor = CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_BUTTON_CONTROL_FORE_COLOR);
				resultingColor = Color.parseColor(foreColor);
			} else {
				// Android's default
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					resultingColor = Color.BLACK;
				}
			}
			break;
		}
		// The TRANSPARENT assignment is always replaced by one of the two branches below.
		case ButtonBackColor:{
			resultingColor = Color.TRANSPARENT;
			if (buttonControlBackgroundColorSpecified()) { 
				String backColor = CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_BUTTON_CONTROL_BACK_COLOR);
				resultingColor = Color.parseColor(backColor);
			} else {
				// Recurses into the PrimitiveControlBackColor case, so an unconfigured button
				// background is TRANSPARENT.
				resultingColor = getColor(ColorSelector.PrimitiveControlBackColor);
			}
			break;
		}
		case PageHeaderBackColor:{
			resultingColor = Color.BLUE;
			if (pageHeaderBackgroundColorSpecified()) {
				String backColor = CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_PAGEHEADER_BACK_COLOR);
				resultingColor = Color.parseColor(backColor);
			}
			break;
		}
		case PageHeaderForeColor:{
			resultingColor = Color.WHITE;
			if (pageHeaderForeColorSpecified()) {
				String foreColor = CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_PAGEHEADER_FORE_COLOR);
				resultingColor = Color.parseColor(foreColor);
			}
			break;
		}
		case BadgeBackgroundColor:{
			resultingColor = Color.RED;
			if (badgeBackColorSpecified()) {
				String foreColor = CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_BADGE_BACK_COLOR);
				resultingColor = Color.parseColor(foreColor);
			}
			break;
		}
		case BadgeTextColor:{
			resultingColor = Color.WHITE;
			if (badgeForeColorSpecified()) {
				String foreColor = CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_BADGE_TEXT_COLOR);
				resultingColor = Color.parseColor(foreColor);
			}
			break;
		}
		// An unconfigured badge border keeps the initial WHITE.
		case BadgeBorderColor:{
			if (badgeBorderColorSpecified()) {
				String foreColor = CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_BADGE_BORDER_COLOR);
				resultingColor = Color.parseColor(foreColor);
			}
			break;
		}
		}
		return resultingColor;
	}

	/**
	 * Despite the parameter name, the pressed, selected and normal state drawable is applied only
	 * to views that are not Buttons; a Button is left unchanged.
	 */
	@SuppressWarnings("deprecation")
	public static void applyLayoutContainerBackground(View theButton) {
        if (!(theButton instanceof Button)) {
        	StateListDrawable states = new StateListDrawable();
        	states.addState(new int[] {android.R.attr.state_pressed}, theButton.getContext().getResources().getDrawable(R.drawable.grid_menu_item_pressed));
        	states.addState(new int[] {android.R.attr.state_selected}, theButton.getContext().getResources().getDrawable(R.drawable.grid_menu_item_focused));
        	// The empty state array matches any state. StateListDrawable uses the first matching
        	// entry, so this catch-all entry must be added after the pressed and selected entries.
        	states.addState(new int[] {             }, theButton.getContext().getResources().getDrawable(R.drawable.grid_menu_item_normal));
        	theButton.setBackgroundDrawable(states); // deprecated (api level 16)
        }
	}
	

	/**
	 * A background image takes priority over a color. With neither image nor color configured, the
	 * view gets BLACK, the same default getColor gives for PageBackColor.
	 */
	public static void applyVMPageBackground(View theBackground) {
		if (StyleManager.shouldUsePageBackgroundImage()) {
			theBackground.setBackgroundResource(R.drawable.background_image);
		} else {
			if (pageBackgroundColorSpecified()) {
				theBackground.setBackgroundColor(StyleManager.getColor(ColorSelector.PageBackColor));
			} else {
				theBackground.setBackgroundColor(Color.BLACK);
			}
		}
	}
	
	/**
	 * Always transparent, whatever is configured, so whatever lies behind this view shows through.
	 */
	public static void applyPageBackground(View theBackground) {
		theBackground.setBackgroundColor(Color.TRANSPARENT);
	}
	
	/**
	 * Applies the same image-then-color-then-BLACK order as applyVMPageBackground, using the menu
	 * attributes and the menu_background drawable.
	 */
	public static void applyMenuBackground(View theBackground) {
		if (StyleManager.shouldUseMenuBackgroundImage()) {
			// Uses the application context's resources rather than the view's own context to load
			// the drawable.
			theBackground.setBackgroundDrawable(GlobalApplicationContext.getGlobalApplicationContext().getResources().getDrawable(R.drawable.menu_background));
		} else {
			if (menuBackColorSpecified()) {
				theBackground.setBackgroundColor(StyleManager.getColor(ColorSelector.MenuBackColor));
			} else {
				theBackground.setBackgroundColor(Color.BLACK);
			}
		}
	}

	/**
	 * Falls back to WHITE when no menu fore color is configured, the same value getColor would
	 * return for MenuItemTextColor.
	 */
	public static void applyMenuForeground(TextView theForeground) {
		if (StyleManager.menuForeColorSpecified()) {
			theForeground.setTextColor(StyleManager.getColor(ColorSelector.MenuItemTextColor));
		} else {
			theForeground.setTextColor(Color.WHITE);
		}
	}

	@SuppressWarnings("deprecation")
	public static void applyListMenuBackground(ListView theListView) { 
		// When a menu image is in use, the list is made transparent instead of drawing the image
		// itself, so a background on a containing view, such as one set by applyMenuBackground,
		// can show through.
		if (StyleManager.shouldUseMenuBackgroundImage()) {
    		theListView.setBackgroundColor(Color.TRANSPARENT);
    	} else {
    	    if (StyleManager.menuBackColorSpecified()) {
    	    	theListView.setBackgroundColor(StyleManager.getColor(ColorSelector.MenuBackColor));
    	    } else {
    	    	theListView.setBackgroundColor(Color.BLACK);
    	    }
    	}
	}
	
	/**
	 * Gives all three views the same menu background, using the same image, color and BLACK order
	 * as applyListMenuBackground.
	 */
	public static void applyRowMenuBackground(View theBackground0, View theBackground1, View theBackground2) {
		if (StyleManager.shouldUseMenuBackgroundImage()) {
			theBackground0.setBackgroundColor(Color.TRANSPARENT);
			theBackground1.setBackgroundColor(Color.TRANSPARENT);
			theBackground2.setBackgroundColor(Color.TRANSPARENT);
		} else {
			if (StyleManager.menuBackColorSpecified()) {
				theBackground0.setBackgroundColor(StyleManager.getColor(ColorSelector.MenuBackColor));
				theBackground1.setBackgroundColor(StyleManager.getColor(ColorSelector.MenuBackColor));
				theBackground2.setBackgroundColor(StyleManager.getColor(ColorSelector.MenuBackColor));
			} else {
				theBackground0.setBackgroundColor(Color.BLACK);
				theBackground1.setBackgroundColor(Color.BLACK);
				theBackground2.setBackgroundColor(Color.BLACK);
			}
		}
	}

	/**
	 * Single-view form of applyRowMenuBackground with the same rules.
	 */
	public static void applyRowMenuItemBackground(View theBackGround) {
		if (StyleManager.shouldUseMenuBackgroundImage()) {
			theBackGround.setBackgroundColor(Color.TRANSPARENT);
		} else {
			if (StyleManager.menuBackColorSpecified()) {
				theBackGround.setBackgroundColor(StyleManager.getColor(ColorSelector.MenuBackColor));
			} else {
				theBackGround.setBackgroundColor(Color.BLACK);
			}
		}
	}

	/**
	 * Uses the non-transparent variant; it only differs from the three-argument form when
	 * theDarkMode is false.
	 */
	public static void setTheme(Activity theActivity, boolean theDarkMode) {
		setTheme(theActivity, theDarkMode, false);
	}
	
	/**
	 * Must run before the activity inflates its views for the chosen style to take effect.
	 */
	public static void setTheme(Activity theActivity, boolean theDarkMode, boolean theTransparencyMode) {
		int userFontPrefs = SessionData.getInstance().getUserFontPreference();
		// Reads the preference from SessionData directly instead of using the cached
		// _userFontPreference field.
		switch (userFontPrefs) {
		case USER_PREF_TEXT_FONT_SIZE_XTRA_SMALLER: {
			// In every size case dark mode takes precedence, so passing true for both flags gives
			// the dark style, and the transparent style is used only when dark mode is off.
			if (theDarkMode) {
				theActivity.setTheme(R.style.FONT_SIZE_XTRA_SMALLER_DARK);
			} else if (theTransparencyMode) {
				theActivity.setTheme(R.style.FONT_SIZE_XTRA_SMALLER_TRANSPARENT);
			} else {
				theActivity.setTheme(R.style.FONT_SIZE_XTRA_SMALLER);
			}
			break;
		}
		case USER_PREF_TEXT_FONT_SIZE_SMALLER: {
			if (theDarkMode) {
				theActivity.setTheme(R.style.FONT_SIZE_SMALLER_DARK);
			} else if (theTransparencyMode) {
				theActivity.setTheme(R.style.FONT_SIZE_SMALLER_TRANSPARENT);
			} else {
				theActivity.setTheme(R.style.FONT_SIZE_SMALLER);
			}
			break;
		}
		case USER_PREF_TEXT_FONT_SIZE_BIGGER: {
			if (theDarkMode) {
				theActivity.setTheme(R.style.FONT_SIZE_BIGGER_DARK);
			} else if (theTransparencyMode) {
				theActivity.setTheme(R.style.FONT_SIZE_BIGGER_TRANSPARENT);
			} else {
				theActivity.setTheme(R.style.FONT_SIZE_BIGGER);
			}
			break;
		}
		case USER_PREF_TEXT_FONT_SIZE_XTRA_BIGGER: {
			if (theDarkMode) {
				theActivity.setTheme(R.style.FONT_SIZE_XTRA_BIGGER_DARK);
			} else if (theTransparencyMode) {
				theActivity.setTheme(R.style.FONT_SIZE_XTRA_BIGGER_TRANSPARENT);
			} else {
				theActivity.setTheme(R.style.FONT_SIZE_XTRA_BIGGER);
			}
			break;
		}
		// Catches USER_PREF_TEXT_FONT_SIZE_NORMAL and any unrecognised preference value, so both
		// get the normal-size styles.
		default: {
			if (theDarkMode) {
				theActivity.setTheme(R.style.FONT_SIZE_NORMAL_DARK);
			} else if (theTransparencyMode) {
				theActivity.setTheme(R.style.FONT_SIZE_NORMAL_TRANSPARENT);
			} else {
				theActivity.setTheme(R.style.FONT_SIZE_NORMAL);
			}
			break;
		}
		}
	}

}
