/*
 * Holds process-wide state for the notification handler: a per-page counter of received items and,
 * per notification group id, the sorted list of payloads shown in that group. The handler adds a
 * payload and increments the page counter for each message, then reads counts and lists back to
 * build the notification. clear drops a page's counter and its groups, and clearData drops a
 * single group.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications;

import android.annotation.SuppressLint;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.gcm.Payload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

@SuppressLint("UseSparseArrays")
public class NotificationHelper {

	public static final String KEY_PAGE = "targetpage";
	public static final String KEY_GROUP_ID = "extra_group_id";

	/**
	 * Created on the first get call and shared afterwards.
	 */
	private static NotificationHelper sInstance;

	private SimpleArrayMap<String, Integer> counter = new SimpleArrayMap<>();
	private HashMap<Integer, List<Payload>> data = new HashMap<>();

	public static NotificationHelper get() {
		if (sInstance == null) {
			sInstance = new NotificationHelper();
		}
		return sInstance;
	}

	private NotificationHelper() {

	}

	public int getCount(String key) {
		Timber.d("Retrieving key " + key);
		return counter.containsKey(key) ? counter.get(key) : 0;
	}

	public int increment(String key) {
		return increment(key, 1);
	}

	/**
	 * addOn values below 1 become 1, so each message counts at least once: a count of 3 with badge
	 * 0 gives 4, and with badge 2 gives 5.
	 */
	public int increment(String key, int addOn) {
		Timber.d("Incrementing key " + key + " by " + addOn);
		if (addOn < 1) {
			addOn = 1;
		}
		int count = getCount(key);
		counter.put(key, count + addOn);
		return getCount(key);
	}

	public void clear(String page) {
		if (page == null) {
			Timber.d("Page is null. Won't clear page counter.");
			return;
		}
		Timber.d("Clearing key " + page);
		counter.remove(page);

		// Also remove unused or spoiled notifications
		Set<Map.Entry<Integer, List<Payload>>> set = data.entrySet();
		if (set != null && set.size() > 0) {
			Iterator<Map.Entry<Integer, List<Payload>>> it = set.iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, List<Payload>> entry = it.next();
				List<Payload> entries = entry.getValue();
				if (entries != null && entries.size() > 0) {
					Payload first = entries.get(0);
					// Only the first payload's page is compared; the group's whole list is removed
					// when it matches.
					if (TextUtils.equals(page, first.page)) {
						Timber.d("Removing payloads for notification " + entry.getKey());
						it.remove();
					}
				}
			}
		}
	}

	public List<Payload> getData(int groupId) {
		return data.get(groupId);
	}

	public void addPayload(int groupId, Payload payload) {
		List<Payload> list = getData(groupId);
		if (list == null) {
			list = new ArrayList<>();
		}
		list.add(payload);
		// The list is re-sorted by Payload's natural ordering after each add, so getData and the
		// limit in countData see that order.
		Collections.sort(list);
		data.put(groupId, list);
	}

	public void clearData(int groupId) {
		// Group id 0 is ignored and its data left in place.
		if (groupId == 0) {
			Timber.d("Group id is 0. Won't clear data.");
			return;
		}
		Timber.d("Clearing payload data for groupId " + groupId);
		data.remove(groupId);
	}

	public int countData(int groupId) {
		return countData(groupId, -1);
	}

	/**
	 * @param limit
	 * 		maximum data to parse
	 */
	public int countData(int groupId, int limit) {
		// Sums badge values, not items. A limit of 0 gives 0, a negative limit covers all
		// payloads, and a positive one covers the first min(limit, size); badges [2,1,3] with
		// limit 2 give 3.
		if (limit == 0) {
			return 0;
		}
		List<Payload> allPayloads = getData(groupId);
		if (allPayloads == null) {
			return 0;
		}
		int count = 0;
		final int itemsCount;
		if (limit > 0) {
			itemsCount = Math.min(limit, allPayloads.size());
		} else {
			itemsCount = allPayloads.size();
		}
		for (int i = 0; i < itemsCount; i++) {
			Payload payload = allPayloads.get(i);
			count += payload.badge;
		}
		return count;
	}
}
