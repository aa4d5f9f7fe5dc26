package gr.selvoro.citrongo.enterprise.client.basic.core.util.badges;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Badge counts of the menu items and of the pending/upload lists, kept in the "badges"
 * preferences (the screens listen to that file). The server's "bdgs" header turns badges on or
 * off, or hands their counts.
 */
public class BadgeManager {

    public static final String PREFERENCES_NAME = "badges";
    private static final String KEY_ENABLED = "enableBagdes";
    private static final String HEADER_BADGES = "bdgs";

    private static BadgeManager sInstance;

    private final SharedPreferences mPreferences;

    private BadgeManager(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized BadgeManager get(Context context) {
        if (sInstance == null) {
            sInstance = new BadgeManager(context);
        }
        return sInstance;
    }

    public boolean areBadgesEnabled() {
        return mPreferences.getBoolean(KEY_ENABLED, true);
    }

    /** Applies the "bdgs" header: a flag, or an object of badge id to count. */
    public void enableBagdes(JSONObject wsHeaders) {
        Object value = wsHeaders.opt(HEADER_BADGES);
        if (value instanceof JSONObject) {
            JSONObject counts = (JSONObject) value;
            Iterator<String> keys = counts.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                saveBadge(id, counts.optInt(id, 0));
            }
        } else {
            boolean enabled = wsHeaders.optBoolean(HEADER_BADGES, true);
            mPreferences.edit().putBoolean(KEY_ENABLED, enabled).commit();
        }
    }

    public synchronized int getBadge(String id) {
        return mPreferences.getInt(id, 0);
    }

    public synchronized void saveBadge(String id, int count) {
        mPreferences.edit().putInt(id, Math.max(0, count)).commit();
    }

    public synchronized void increaseBadge(String id) {
        saveBadge(id, getBadge(id) + 1);
    }

    public synchronized void decreaseBadge(String id) {
        saveBadge(id, getBadge(id) - 1);
    }

    /** The user opened the item: its count is cleared. */
    public synchronized void resetBadge(String id) {
        if (getBadge(id) != 0) {
            saveBadge(id, 0);
        }
    }

    /** Clears the count and tells every listener, even when it was already zero. */
    public synchronized void forceResetBadge(String id) {
        mPreferences.edit().remove(id).commit();
        mPreferences.edit().putInt(id, 0).commit();
    }

    public void updateBadgeView(String id, TextView badge) {
        if (badge == null) {
            return;
        }
        int count = getBadge(id);
        if (areBadgesEnabled() && count > 0) {
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }
}
