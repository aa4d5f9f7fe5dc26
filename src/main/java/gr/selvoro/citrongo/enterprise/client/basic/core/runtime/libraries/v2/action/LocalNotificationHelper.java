/*
 * Tracks the ids of active local notifications as a JSON integer array under the key
 * notificationIds in the private notificationPrefs shared preferences. Every mutator reads the
 * current list through getAllActiveNotifications, changes it in memory and writes the whole array
 * back with a synchronous commit. Each call is therefore a full read-modify-write, with no locking
 * between calls.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LocalNotificationHelper {

    /**
     * Execution context taken once when the helper is built; each method gets its Android Context
     * from it to open the preferences file.
     */
    final VirtualMachineExecutionContext vm = VirtualMachine.getVMExecutionContext();


    /**
     * Returns null rather than an empty list when nothing has ever been stored, so callers must
     * check for null.
     */
    public ArrayList<Integer> getAllActiveNotifications() {
        final SharedPreferences prefs = vm.getContext().getSharedPreferences("notificationPrefs", Context.MODE_PRIVATE);
        ArrayList<Integer> notificationIds = null;

        if (prefs.contains("notificationIds")) {
            String jsonFavorites = prefs.getString("notificationIds", null);
            Gson gson = new Gson();
            Type listType = new TypeToken<List<Integer>>() {
            }.getType();

            ArrayList<Integer> asList = gson.fromJson(jsonFavorites, listType);

            notificationIds = new ArrayList<>(asList);
        }
        return notificationIds;
    }

    public void addActiveNotification(final int id) {
        final SharedPreferences prefs = vm.getContext().getSharedPreferences("notificationPrefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        ArrayList<Integer> notificationsList = getAllActiveNotifications();
        if(notificationsList == null)
            notificationsList = new ArrayList<>();
        // Appends without checking for duplicates, so adding id 5 twice stores [5,5].
        notificationsList.add(id);

        Gson gson = new Gson();
        String notificationId = gson.toJson(notificationsList);
        editor.putString("notificationIds", notificationId);
        editor.commit();
    }

    public void deleteActiveNotification(final int id) {
        final SharedPreferences prefs = vm.getContext().getSharedPreferences("notificationPrefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        ArrayList<Integer> notificationsList = getAllActiveNotifications();
        if(notificationsList == null)
            notificationsList = new ArrayList<>();
        // Boxing the id makes this call remove(Object) instead of remove(int index); only the
        // first matching entry goes, so [5,5] becomes [5].
        if(notificationsList.contains(new Integer(id)))
            notificationsList.remove(new Integer(id));

        Gson gson = new Gson();
        String notificationId = gson.toJson(notificationsList);
        editor.putString("notificationIds", notificationId);
        editor.commit();
    }

    public void deleteAllActiveNotifications() {
        final SharedPreferences prefs = vm.getContext().getSharedPreferences("notificationPrefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        ArrayList<Integer> notificationsList = getAllActiveNotifications();
        if(notificationsList == null)
            notificationsList = new ArrayList<>();
        notificationsList.clear();

        Gson gson = new Gson();
        String notificationId = gson.toJson(notificationsList);
        editor.putString("notificationIds", notificationId);
        // SharedPreferences applies clear before any puts at commit time, so the file ends up
        // holding only notificationIds as an empty array, with any other keys in notificationPrefs
        // removed.
        editor.clear();
        editor.commit();
    }
}
