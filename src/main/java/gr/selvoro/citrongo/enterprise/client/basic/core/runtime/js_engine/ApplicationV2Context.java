/*
 * Process-wide holder of the JavaScript engine for one application at a time.
 * initApplicationJSContext loads the application's descriptor from the database, builds the engine
 * and runs the application's event script. Until that succeeds, most entry points only log and
 * return. Listeners live in three maps (unique, regular and app-level), beside a map from event
 * names to callback strings. Lifecycle hooks look up an ApplicationStateManager stored under the
 * event name and send its callback through triggerCallback, which only runs script for the current
 * application id. terminate unregisters everything and drops the engine.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.js_engine;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ActionManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.ApplicationEvents;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.ApplicationStateManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.GeoLocationUpdaterV2;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.LocationUpdaterV2;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceEventsManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;

public class ApplicationV2Context implements RegisterEventHolder
{
    /**
     * Null until initialization succeeds, and set back to null by terminate.
     */
    private JavascriptEngine mJavascriptEngine;

    private V2ApplcationInfo mV2ApplicationInfo;

    /**
     * Gate checked by most public methods. It becomes true only after the engine exists and the
     * event script has run.
     */
    private boolean mIsInitialized = false;

    /**
     * Holds at most one receiver per key. addRegisteredListenerUnique unregisters the old receiver
     * before storing the new one.
     */
    private HashMap<String, Object> mRegisteredEventsUnique = new HashMap<String, Object>();

    /**
     * Lifecycle receivers for the application itself. Their callbacks are run as stored, with no
     * "();" appended.
     */
    private HashMap<String, Object> mRegisteredAppEvents = new HashMap<String, Object>();

    private HashMap<String, Object> mRegisteredEvents = new HashMap<String, Object>();

    /**
     * Maps an event name to its JavaScript callback. These entries are not gated by
     * initialization.
     */
    private HashMap<String, String> mEventInfoWithCallbacks = new HashMap<String, String>();

    /**
     * Shared instance, created on the first getInstance call.
     */
    public static ApplicationV2Context sInstance;

    private ApplicationV2Context()
    {
        mIsInitialized = false;
    }

    /**
     * Later calls return the same instance. Loading an application is a separate step through
     * initApplicationJSContext.
     */
    public static ApplicationV2Context getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new ApplicationV2Context();
            Timber.d("JSEngine: New instance created");
        }

        return sInstance;
    }

    /**
     * On a failed load the flag turns false and the method returns without building an engine.
     */
    public void initApplicationJSContext(String applicationId)
    {
        mV2ApplicationInfo = loadApplicationInfo(applicationId);

        if (mV2ApplicationInfo == null)
        {
            Timber.d("JSEngine: Initializing new application context for application '"
                    + applicationId + "' failed. Do nothing");
            mIsInitialized = false;
        }
        else
        {
            // The engine receives the VM's Android Context and the application id. The event
            // script runs straight on the engine before the flag is set, so the gate in
            // triggerCallback never applies to it.
            mJavascriptEngine = new JavascriptEngine(VirtualMachine.getVMExecutionContext().getContext(),
                    mV2ApplicationInfo.getApplicationId());

            mJavascriptEngine.executeJavascipt(mV2ApplicationInfo.getApplcationEventsJS());
            mIsInitialized = true;
            Timber.d("JSEngine: Initializing new application context for application '"
                    + mV2ApplicationInfo.getApplicationName() + "' with id '" + applicationId + "'");
        }

    }

    /**
     * The callback runs only when appid is null, empty, or equal to the loaded application's id.
     * For example, appid "A" while "B" is loaded is logged and ignored.
     */
    public void triggerCallback(String appid, String callback)
    {
        if (!mIsInitialized)
        {
            Timber.d("JSEngine: Engine not initialized. Do nothing");
            return;
        }

        if (appid == null || StringUtils.isEmpty(appid)
                || StringUtils.equals(appid, mV2ApplicationInfo.getApplicationId()))
        {
            mJavascriptEngine.executeJavascipt(callback);
            Timber.d("JSEngine: Event triggered -> " + callback);
        }
        else
        {
            Timber.d("JSEngine: Application id for callback is different from current application id (Current: ["
                    + mV2ApplicationInfo.getApplicationId()
                    + "] input: [" + appid + "] ). Do nothing");
        }
    }

    /**
     * Passing null skips the id comparison, so the callback always targets the current
     * application.
     */
    public void triggerCallback(String callback)
    {
        triggerCallback(null, callback);
    }

    /**
     * Each map is unregistered, then cleared after its loop ends. Clearing inside the loop would
     * modify the map while its values are being iterated.
     */
    public void terminate()
    {
        if (!mIsInitialized)
        {
            Timber.d("JSEngine: Engine not initialized. Do nothing;");
            return;
        }

        if (mRegisteredEventsUnique != null)
        {
            for (Object event : mRegisteredEventsUnique.values())
            {
                unregisterListener(event);
            }

            mRegisteredEventsUnique.clear();
        }

        if (mRegisteredEvents != null)
        {
            for (Object event : mRegisteredEvents.values())
            {
                unregisterListener(event);
            }

            mRegisteredEvents.clear();
        }

        if (mRegisteredAppEvents != null)
        {
            for (Object event : mRegisteredAppEvents.values())
            {
                unregisterListener(event);
            }
            mRegisteredAppEvents.clear();
        }

        if (mEventInfoWithCallbacks != null)
        {
            mEventInfoWithCallbacks.clear();
        }

        // The engine is shut down only after every listener is detached, so no callback can reach
        // it halfway through teardown.
        mJavascriptEngine.terminate();
        mJavascriptEngine = null;

        mV2ApplicationInfo = null;

        // The flag is reset last. unregisterListener returns early when it is false, so resetting
        // it earlier would skip every unregister above.
        mIsInitialized = false;

        Timber.d("JSEngine: Terminated javascript engine context");

    }

    /**
     * When uninitialized this returns true and stores nothing. Otherwise it returns
     * unregisterListener's result for the receiver previously under the key: false when there was
     * none or its type is unhandled.
     */
    @Override
    public boolean addRegisteredListenerUnique(String key, Object receiver)
    {
        if (!mIsInitialized)
        {
            Timber.d("JSEngine: Engine not initialized. Do nothing;");
            return true;
        }

        if (mRegisteredEventsUnique == null)
        {
            mRegisteredEventsUnique = new HashMap<String, Object>();
        }

        // The old receiver is detached before the map entry is overwritten. Once replaced, nothing
        // else would still reference it.
        boolean retval = unregisterListener(mRegisteredEventsUnique.get(key));

        Timber.d("JSEngine: application id: '" + mV2ApplicationInfo.getApplicationId()
                + "' has now registered a listener...");

        mRegisteredEventsUnique.put(key, receiver);

        return retval;
    }

    /**
     * When uninitialized, the receiver is dropped without being stored.
     */
    @Override
    public void addRegisteredListener(String key, Object receiver)
    {
        if (!mIsInitialized)
        {
            Timber.d("JSEngine: Engine not initialized. Do nothing;");
            return;
        }

        if (mRegisteredEvents == null)
        {
            mRegisteredEvents = new HashMap<String, Object>();
        }

        // A different listener already stored under this key is unregistered before it is replaced.
        Object previous = mRegisteredEvents.get(key);
        // The identity check keeps a re-registration of the same object from unregistering the
        // listener that is being kept.
        if (previous != null && previous != receiver)
        {
            unregisterListener(previous);
        }

        Timber.d("JSEngine: application id: '" + mV2ApplicationInfo.getApplicationId()
                + " has now registered a listener...");

        mRegisteredEvents.put(key, receiver);
    }

    /**
     * Dispatches on the runtime type to the matching unregistration. It returns true for a handled
     * type and false for null, an unknown type, or the uninitialized case. It never removes map
     * entries; callers do that.
     */
    @Override
    public boolean unregisterListener(Object receiver)
    {
        if (!mIsInitialized)
        {
            Timber.d("JSEngine: Engine not initialized. Do nothing;");
            return false;
        }

        if (receiver == null)
        {
            return false;
        }

        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and this method does not catch it.
        if (receiver instanceof BroadcastReceiver)
        {
            VirtualMachine.getVMExecutionContext().getContext()
                    .unregisterReceiver((BroadcastReceiver)receiver);
            Timber.d("JSEngine: application id: '" + mV2ApplicationInfo.getApplicationId()
                    + "', removing registered BroadcastReceiver...");

            return true;
        }

        if (receiver instanceof LocationUpdaterV2)
        {
            ((LocationUpdaterV2)receiver).unregisterLocationUpdates();
            Timber.d("JSEngine: application id: '" + mV2ApplicationInfo.getApplicationId()
                    + "', removing registered LocationUpdaterV2...");
            return true;
        }

        if (receiver instanceof GeoLocationUpdaterV2)
        {
            ((GeoLocationUpdaterV2)receiver).unregisterGeoLocationUpdates();
            // Also detaches the unique listener stored under "GeolocationHeadingUpdate" through a
            // recursive call. That map entry itself stays in place.
            unregisterListener(getRegisteredEventUniqueByName("GeolocationHeadingUpdate"));

            Timber.d("JSEngine: application id: '" + mV2ApplicationInfo.getApplicationId()
                    + "', removing registered GeoLocationUpdaterV2...");
            return false;
        }

        if (receiver instanceof DeviceEventsManager)
        {
            ((DeviceEventsManager)receiver).unregister();
            Timber.d("JSEngine: application id: '" + mV2ApplicationInfo.getApplicationId()
                    + "', removing registered DeviceEventsManager...");
            return true;
        }

        if (receiver instanceof ApplicationStateManager)
        {
            ((ApplicationStateManager)receiver).unregister();
            Timber.d("JSEngine: application id: '" + mV2ApplicationInfo.getApplicationId()
                    + "', removing registered ApplicationPauseResumeManager...");
            return true;
        }

        return false;
    }

    /**
     * Returns null both when the map is empty and when the name is absent.
     */
    private Object getRegisteredEventUniqueByName(String eventName)
    {
        if (mRegisteredEventsUnique != null && !mRegisteredEventsUnique.isEmpty())
        {
            return mRegisteredEventsUnique.get(eventName);
        }
        return null;
    }

    /**
     * A later callback for the same event name replaces the earlier one.
     */
    @Override
    public void addEventInfoWithCallback(String eventName, String callback)
    {
        if (mEventInfoWithCallbacks == null)
        {
            mEventInfoWithCallbacks = new HashMap<String, String>();
        }

        mEventInfoWithCallbacks.put(eventName, callback);
    }

    /**
     * Returns null for an unknown name.
     */
    @Override
    public String getCallbackForEventInfo(String name)
    {
        if (mEventInfoWithCallbacks != null)
        {
            return mEventInfoWithCallbacks.get(name);
        }
        return null;
    }

    /**
     * Removes the callback and the listeners under the same name in the regular and unique maps.
     * The app-event map is left untouched.
     */
    @Override
    public void removeEventInfo(String eventName)
    {
        if (mEventInfoWithCallbacks != null)
        {
            mEventInfoWithCallbacks.remove(eventName);
        }

        if (mRegisteredEvents != null)
        {
            // Each listener is unregistered before its entry is removed. When uninitialized the
            // unregister is skipped, but the entries are still removed.
            unregisterListener(mRegisteredEvents.get(eventName));
            mRegisteredEvents.remove(eventName);
        }

        if (mRegisteredEventsUnique != null)
        {
            unregisterListener(mRegisteredEventsUnique.get(eventName));
            mRegisteredEventsUnique.remove(eventName);
        }
    }

    /**
     * Not gated by initialization. Overwriting a key does not unregister the receiver stored there
     * before.
     */
    @Override
    public void addRegisteredAppEvent(String key, Object receiver)
    {
        if (mRegisteredAppEvents == null)
        {
            mRegisteredAppEvents = new HashMap<String, Object>();
        }

        mRegisteredAppEvents.put(key, receiver);
    }

    /**
     * Returns null while uninitialized, even if info from an earlier load is still held.
     */
    public V2ApplcationInfo getV2ApplcationInfo()
    {
        if (!mIsInitialized)
        {
            Timber.d("JSEngine: Engine not initialized. Do nothing;");
            return null;
        }

        return mV2ApplicationInfo;
    }

    /**
     * Triggers the registered application pause events
     */
    public void onApplicationPause()
    {
        if (!mIsInitialized)
        {
            Timber.d("JSEngine: Engine not initialized. Do nothing;");
            return;
        }

        // The unique-map callback is a bare function name, so triggerEvent appends "();". The
        // app-event callback is passed with fromApp true and runs as stored.
        triggerEvent("ApplicationPaused", mRegisteredEventsUnique, false);
        triggerEvent("ApplicationPaused", mRegisteredAppEvents, true);
    }

    public void onApplicationResume()
    {
        if (!mIsInitialized)
        {
            Timber.d("JSEngine: Engine not initialized. Do nothing;");
            return;
        }

        triggerEvent("ApplicationResumed", mRegisteredEventsUnique, false);
        triggerEvent("ApplicationResumed", mRegisteredAppEvents, true);
    }

    /**
     * Same two-map pattern as pause and resume, each keyed by its own event name.
     */
    public void onApplicationStart()
    {
        if (!mIsInitialized)
        {
            Timber.d("JSEngine: Engine not initialized. Do nothing;");
            return;
        }

        triggerEvent("ApplicationStart", mRegisteredEventsUnique, false);
        triggerEvent("ApplicationStart", mRegisteredAppEvents, true);
    }

    public void onApplicationExit()
    {
        if (!mIsInitialized)
        {
            Timber.d("JSEngine: Engine not initialized. Do nothing;");
            return;
        }

        triggerEvent("ApplicationExit", mRegisteredEventsUnique, false);
        triggerEvent("ApplicationExit", mRegisteredAppEvents, true);
    }

    public void onOrientationChanged()
    {
        if (!mIsInitialized)
        {
            Timber.d("JSEngine: Engine not initialized. Do nothing;");
            return;
        }

        // The app-event listener fires first and returns the orientation JSON it built. The unique
        // listener then reuses that JSON. If no app callback fired, json is null and the second
        // call builds it itself.
        String json = triggerOrientationEvent("OrientationChanged",
                mRegisteredAppEvents, true, null);
        triggerOrientationEvent("OrientationChanged",
                mRegisteredEventsUnique, false, json);
    }

    /**
     * Handles only an ApplicationStateManager stored under the event name itself, and a null
     * callback is skipped. Any exception is logged and swallowed, so one failing event never
     * blocks the next.
     */
    private void triggerEvent(String eventName, HashMap<String, Object> events, boolean fromApp)
    {
        try
        {
            Object watchReceiver = events.get(eventName);
            if (watchReceiver != null && watchReceiver instanceof ApplicationStateManager)
            {
                String callbackURL = ((ApplicationStateManager)watchReceiver)
                        .getApplicationStateCallback(eventName);

                if (callbackURL != null)
                {
                    if (!fromApp)
                    {
                        // For example, a callback "onPause" becomes the script "onPause();".
                        callbackURL += "();";
                    }
                    // Passing the loaded application's own id means the id check in
                    // triggerCallback always passes here.
                    triggerCallback(mV2ApplicationInfo.getApplicationId(), callbackURL);
                }
            }
        }
        catch (Exception e)
        {
            Timber.d(e, "JSEngine: Exception occurred in " + eventName);
        }
    }

    /**
     * Returns JSON of the form {results:{orientationdata:...}, status:{complete:"success"}}. A
     * failure while reading the display returns {status:{complete:"error", error:message}}. It
     * returns null only if building that error object also fails.
     */
    private String getOrientationData()
    {
        try
        {
            JSONObject response = null;
            JSONObject status = new JSONObject();

            try
            {
                Display display = ((WindowManager)VirtualMachine.getVMExecutionContext().getContext()
                        .getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
                int screen_orientation = display.getRotation();
                JSONObject orientation_json = new JSONObject();

                JSONObject results = new JSONObject();

                // Display.getRotation yields Surface.ROTATION_0 to ROTATION_270 as 0 to 3.
                // Rotation 1 maps to "landscapeleft", and any other value falls back to
                // "portraitup".
                switch (screen_orientation)
                {
                    case 0:
                        orientation_json.put("orientationdata", "portraitup");
                        break;

                    case 1:
                        orientation_json.put("orientationdata", "landscapeleft");
                        break;

                    case 2:
                        orientation_json.put("orientationdata", "portraitdown");
                        break;

                    case 3:
                        orientation_json.put("orientationdata",
                                "landscaperight");
                        break;

                    default:
                        orientation_json.put("orientationdata", "portraitup");
                }

                status.put("complete", "success");
                // With org.json, putting a null value removes the key, so a success status carries
                // no "error" entry.
                status.put("error", null);

                results.put("results", orientation_json);

                results.put("status", status);

                response = results;

                return response.toString();

            }
            catch (Exception jsonException)
            {
                // The same status object is reused here. If the failure came after "success" was
                // written, that value is overwritten with "error".
                JSONObject errorResponse = new JSONObject();
                status.put("complete", "error");
                status.put("error", jsonException.getLocalizedMessage());
                errorResponse.put("status", status);
                return errorResponse.toString();
            }
        }
        catch (Exception e)
        {
            Timber.d(e, e.getMessage());
            return null;
        }
    }

    /**
     * Returns the JSON used when a callback fired, and null otherwise. A non-null json argument is
     * reused instead of reading the display again.
     */
    private String triggerOrientationEvent(String eventName, HashMap<String, Object> events,
            boolean fromAppEvents, String json)
    {
        try
        {
            Object watchReceiver = events.get(eventName);

            if (watchReceiver != null && watchReceiver instanceof ApplicationStateManager)
            {
                ApplicationStateManager applicationStateManager = (ApplicationStateManager)watchReceiver;

                if (applicationStateManager != null
                        && applicationStateManager.getApplicationOrientationChangeCallback() != null)
                {
                    if (json == null)
                    {
                        json = getOrientationData();
                    }

                    // ActionManager combines the stored orientation callback with the JSON into
                    // the script that runs.
                    String callbackURL = ActionManager
                            .createCallback(
                                    applicationStateManager
                                            .getApplicationOrientationChangeCallback(),
                                    json);

                    // Uses the single-argument overload, so the script runs in the current
                    // application without an id comparison.
                    triggerCallback(callbackURL);
                    return json;
                }
            }
        }
        catch (Exception e)
        {
            Timber.d(e, "JSEngine: onOrientationChanged error occurred");
        }
        return null;
    }

    /**
     * Returns null when no row matches or on any exception. JSONObject.getString throws if any of
     * the eight descriptor keys is missing, and that also ends in null.
     */
    private V2ApplcationInfo loadApplicationInfo(String appid)
    {
        V2ApplcationInfo retval = null;
        try
        {
            DBStorage db = DBStorage.getInstance();

            String statement = db.ApplicationDefinitionTable.getSelectAppByIdStatement(appid);

            List<ContentValues> appDescriptor = db.select(db.ApplicationDefinitionTable, statement,
                    null);

            if (appDescriptor != null && !appDescriptor.isEmpty())
            {

                // Only the first matching row is used if the query returns several.
                ContentValues appDefinitionValues = appDescriptor.get(0);

                JSONObject goAppDescriptorJObj = new JSONObject(appDefinitionValues.getAsString(
                        "_goappdescriptor"));

                retval = new V2ApplcationInfo(
                        goAppDescriptorJObj.getString("id"),
                        goAppDescriptorJObj.getString("name"),
                        goAppDescriptorJObj.getString("uid"),
                        goAppDescriptorJObj.getString("vuid"),
                        goAppDescriptorJObj.getString("defpage"),
                        goAppDescriptorJObj.getString("issb"),
                        goAppDescriptorJObj.getString("isdbg"),
                        goAppDescriptorJObj.getString("v"),
                        appDefinitionValues
                                .getAsString("_eventdata"));

                String appEvents = appDefinitionValues
                        .getAsString("_eventdefinitions");

                if (appEvents != null)
                {
                    // "_eventdefinitions" is comma-separated without trimming. For example, "a,b"
                    // adds "a" and "b", while "a, b" adds "a" and " b".
                    String[] events = appEvents.split(",");
                    for (String event : events)
                    {
                        retval.addEvent(event);
                    }
                }

                Timber.d("JSEngine: loadApplicationInfo-> Application info for appid: "
                        + appid
                        + " loaded.");

            }
            else
            {
                Timber.d("JSEngine: loadApplicationInfo-> No application info found for appid: "
                        + appid);
                retval = null;
            }
        }
        catch (Exception e)
        {
            Timber.d(e,
                    "JSEngine: loadApplicationInfo-> Exception while reading application info for appid: "
                            + appid);
            retval = null;
        }

        return retval;
    }

    /**
     * Registers each event name loaded from "_eventdefinitions" with ApplicationEvents under the
     * current application id. It needs a successful initialization first.
     */
    public void registerAppEvents()
    {
        if (!mIsInitialized)
        {
            Timber.d("JSEngine: Engine not initialized. Do nothing;");
            return;
        }

        if (mV2ApplicationInfo == null || mV2ApplicationInfo.getEvents() == null)
        {
            Timber.d("JSEngine: No events to register");
            return;
        }

        for (String eventName : mV2ApplicationInfo.getEvents())
        {
            ApplicationEvents.getInstance().registerEvent(eventName,
                    mV2ApplicationInfo.getApplicationId());
        }

    }

}
