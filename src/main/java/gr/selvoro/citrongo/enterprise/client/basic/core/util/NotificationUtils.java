/*
 * Resolves the accent color for notifications once and caches it in a static field. White-label
 * builds take the page header background color from StyleManager, and other builds take the app
 * theme color resource.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.content.Context;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

public class NotificationUtils {

    private static int NOTIFICATION_COLOR = -1;

    public static int getNotificationColor(Context context) {
        // -1 means "not yet resolved", so a color that equals -1 (opaque white) is looked up again
        // on every call.
        if (NOTIFICATION_COLOR == -1) {
            if (CompilationConfiguration.isSomeWhiteLabelApplication()) {
                NOTIFICATION_COLOR = StyleManager.getColor(StyleManager.ColorSelector.PageHeaderBackColor);
            } else {
                NOTIFICATION_COLOR = context.getResources().getColor(R.color.myholoapptheme_color);
            }
        }
        return NOTIFICATION_COLOR;
    }
}
