/*
 * Maps event type names to JavaScript callback statements and registers those events with the
 * runtime on request. registerEvent picks a per-type method by exact name. Each such method builds
 * a parameters set holding the type and a JSON "params" string, which carries the callback from
 * getEvent plus any type-specific options. It adds extras that mark the call as an application
 * event and invokes the "go.registerEvent" action for the caller id generated from contextID. The
 * single shared instance comes from getInstance, the constructor fills the map once, and
 * registration failures are logged and swallowed, so callers learn nothing of them.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.Invoker;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ActionManager;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Only getInstance can create an instance, so every method reads the same map.
 */
public class ApplicationEvents {
    /**
     * Stays null until the first getInstance call builds the instance.
     */
    private static ApplicationEvents sInstance = null;

    /**
     * Each key is a type name that registerEvent accepts, and each value is a statement template.
     * Entries containing #result# take a result argument, while the application lifecycle entries
     * take none.
     */
    private HashMap<String, String> mEvents;

    private ApplicationEvents() {
        mEvents = new HashMap<>();
        mEvents.put("LocationUpdate", "onLocationUpdate(#result#);");
        mEvents.put("AccelerationUpdate", "onAccelerationUpdate(#result#);");
        mEvents.put("HeadingUpdate", "onHeadingUpdate(#result#);");
        mEvents.put("NetworkStatusChanged", "onNetworkStatusChanged(#result#);");
        mEvents.put("BatteryLow", "onBatteryLow(#result#);");
        mEvents.put("BatteryLevelUpdate", "onBatteryLevelChanged(#result#);");
        mEvents.put("BatteryCritical", "onBatteryCritical(#result#);");
        // The lifecycle entries carry no #result# marker, so their callbacks are called with no
        // arguments.
        mEvents.put("ApplicationResumed", "onApplicationResumed();");
        mEvents.put("ApplicationPaused", "onApplicationPaused();");
        mEvents.put("ApplicationStart", "onApplicationStart();");
        mEvents.put("ApplicationExit", "onApplicationExit();");
        mEvents.put("OrientationChanged", "onOrientationChanged(#result#);");
        mEvents.put("GeolocationUpdate", "onGeolocationUpdate(#result#);");
    }

    /**
     * An unknown or null type gives "" instead of null, so a lookup of "Foo" puts an empty
     * callback into the params.
     */
    public String getEvent(String type) {
        String event = mEvents.get(type);
        if (event == null)
            event = "";
        return event;
    }

    /**
     * Builds the instance lazily on the first call and returns that same one on every later call.
     */
    public static ApplicationEvents getInstance() {
        if (sInstance == null)
            sInstance = new ApplicationEvents();
        return sInstance;
    }

    /**
     * A new Properties is made for each registration, so one call's extras cannot leak into
     * another; the flag is stored as the string "true".
     */
    private static Properties initExtras() {
        Properties extras = new Properties();
        extras.put("ExtrasIsApplicationEvent", String.valueOf(true));
        return extras;
    }

    /**
     * Asks for acceleration updates with an "interval" of "0.5", passed as a string in the params
     * JSON.
     */
    private void registerAcclerationUpdateEvent(String contextID) {
        try {
            Properties parameters = new Properties();
            Properties extras = initExtras();
            // The params are serialised to JSON text because Properties carries them as a string
            // under "params".
            JSONObject params = new JSONObject();
            parameters.put("type", "AccelerationUpdate");
            // getInstance() returns this same object, since the private constructor is reached
            // only through getInstance.
            params.put("callback", getInstance().getEvent("AccelerationUpdate"));
            params.put("interval", "0.5");
            parameters.put("params", params.toString());
            // ActionManager derives the caller id from contextID. Any exception thrown while
            // building or invoking the request is caught below and only logged.
            Invoker.forAction("go.registerEvent").invoke(parameters, ActionManager.generateCallerApplicationId(contextID), extras);
            Timber.d("JSEngine: Registered event AccelerationUpdate");
        }
        catch (Exception ex) {
            Timber.d(ex, "JSEngine: An error occured while registering event AccelerationUpdate");
        }
    }

    /**
     * This method is static, unlike most of its siblings, so it reads the map through getInstance.
     * For heading updates "repeated" is set to "true".
     */
    private static void registerHeadingUpdateEvent(String contextID) {
        try {
            Properties parameters = new Properties();
            Properties extras = initExtras();
            JSONObject params = new JSONObject();
            parameters.put("type", "HeadingUpdate");
            params.put("callback", getInstance().getEvent("HeadingUpdate"));
            params.put("repeated", "true");
            parameters.put("params", params.toString());
            Invoker.forAction("go.registerEvent").invoke(parameters, ActionManager.generateCallerApplicationId(contextID), extras);
            Timber.d("JSEngine: Registered event HeadingUpdate");

        }
        catch (Exception ex) {
            Timber.d(ex, "JSEngine: An error occured while registering event HeadingUpdate");
        }
    }

    /**
     * Also static; only the callback is sent, with no further options.
     */
    private static void registerApplicationPausedEvent(String contextID) {
        try {
            Properties parameters = new Properties();
            Properties extras = initExtras();
            JSONObject params = new JSONObject();
            parameters.put("type", "ApplicationPaused");
            params.put("callback", getInstance().getEvent("ApplicationPaused"));
            parameters.put("params", params.toString());
            Invoker.forAction("go.registerEvent").invoke(parameters, ActionManager.generateCallerApplicationId(contextID), extras);
            Timber.d("JSEngine: Registered event ApplicationPaused");

        }
        catch (Exception ex) {
            Timber.d(ex, "JSEngine: An error occured while registering event ApplicationPaused");
        }
    }

    /**
     * Sends just the callback, as do the start, exit, battery, network and orientation
     * registrations below.
     */
    private void registerApplicationResumedEvent(String contextID) {
        try {
            Properties parameters = new Properties();
            Properties extras = initExtras();
            JSONObject params = new JSONObject();
            parameters.put("type", "ApplicationResumed");
            params.put("callback", getInstance().getEvent("ApplicationResumed"));
            parameters.put("params", params.toString());
            Invoker.forAction("go.registerEvent").invoke(parameters, ActionManager.generateCallerApplicationId(contextID), extras);
            Timber.d("JSEngine: Registered event ApplicationResumed");

        }
        catch (Exception ex) {
            Timber.d(ex, "JSEngine: An error occured while registering event ApplicationResumed");
        }

    }

    /**
     * Registers the onApplicationStart(); callback under the caller id built from contextID.
     */
    private void registerApplicationStartEvent(String contextID) {
        try {
            Properties parameters = new Properties();
            Properties extras = initExtras();
            JSONObject params = new JSONObject();
            parameters.put("type", "ApplicationStart");
            params.put("callback", getInstance().getEvent("ApplicationStart"));
            parameters.put("params", params.toString());
            Invoker.forAction("go.registerEvent").invoke(parameters, ActionManager.generateCallerApplicationId(contextID), extras);
            Timber.d("JSEngine: Registered event ApplicationStart");

        }
        catch (Exception ex) {
            Timber.d(ex, "JSEngine: An error occured while registering event ApplicationStart");
        }

    }

    private void registerApplicationExitEvent(String contextID) {
        try {
            Properties parameters = new Properties();
            Properties extras = initExtras();
            JSONObject params = new JSONObject();
            parameters.put("type", "ApplicationExit");
            params.put("callback", getInstance().getEvent("ApplicationExit"));
            parameters.put("params", params.toString());
            Invoker.forAction("go.registerEvent").invoke(parameters, ActionManager.generateCallerApplicationId(contextID), extras);
            Timber.d("JSEngine: Registered event ApplicationExit");

        }
        catch (Exception ex) {
            Timber.d(ex, "JSEngine: An error occured while registering event ApplicationExit");
        }

    }

    /**
     * Each battery event registers its own type, with no threshold or interval in its params.
     */
    private void registerBatteryCriticalEvent(String contextID) {
        try {
            Properties parameters = new Properties();
            Properties extras = initExtras();
            JSONObject params = new JSONObject();
            parameters.put("type", "BatteryCritical");
            params.put("callback", getInstance().getEvent("BatteryCritical"));
            parameters.put("params", params.toString());
            Invoker.forAction("go.registerEvent").invoke(parameters, ActionManager.generateCallerApplicationId(contextID), extras);
            Timber.d("JSEngine: Registered event BatteryCritical");

        }
        catch (Exception ex) {
            Timber.d(ex, "JSEngine: An error occured while registering event BatteryCritical");
        }

    }

    /**
     * The type sent is BatteryLevelUpdate, while the callback held in the map is
     * onBatteryLevelChanged.
     */
    private void registerBatteryLevelUpdateEvent(String contextID) {
        try {
            Properties parameters = new Properties();
            Properties extras = initExtras();
            JSONObject params = new JSONObject();
            parameters.put("type", "BatteryLevelUpdate");
            params.put("callback", getInstance().getEvent("BatteryLevelUpdate"));
            parameters.put("params", params.toString());
            Invoker.forAction("go.registerEvent").invoke(parameters, ActionManager.generateCallerApplicationId(contextID), extras);
            Timber.d("JSEngine: Registered event BatteryLevelUpdate");

        }
        catch (Exception ex) {
            Timber.d(ex, "JSEngine: An error occured while registering event BatteryLevelUpdate");
        }

    }

    private void registerBatteryLowEvent(String contextID) {
        try {
            Properties parameters = new Properties();
            Properties extras = initExtras();
            JSONObject params = new JSONObject();
            parameters.put("type", "BatteryLow");
            params.put("callback", getInstance().getEvent("BatteryLow"));
            parameters.put("params", params.toString());
            Invoker.forAction("go.registerEvent").invoke(parameters, ActionManager.generateCallerApplicationId(contextID), extras);
            Timber.d("JSEngine: Registered event BatteryLow");

        }
        catch (Exception ex) {
            Timber.d(ex, "JSEngine: An error occured while registering event BatteryLow");
        }

    }

    /**
     * Location updates, like heading and geolocation updates, ask for repeated delivery by setting
     * "repeated" to "true".
     */
    private void registerLocationUpdateEvent(String contextID) {
        try {
            Properties parameters = new Properties();
            Properties extras = initExtras();
            JSONObject params = new JSONObject();
            parameters.put("type", "LocationUpdate");
            params.put("callback", getInstance().getEvent("LocationUpdate"));
            params.put("repeated", "true");
            parameters.put("params", params.toString());
            Invoker.forAction("go.registerEvent").invoke(parameters, ActionManager.generateCallerApplicationId(contextID), extras);
            Timber.d("JSEngine: Registered event LocationUpdate");

        }
        catch (Exception ex) {
            Timber.d(ex, "JSEngine: An error occured while registering event LocationUpdate");
        }
    }

    private void registerNetworkStatusChangedEvent(String contextID) {
        try {
            Properties parameters = new Properties();
            Properties extras = initExtras();
            JSONObject params = new JSONObject();
            parameters.put("type", "NetworkStatusChanged");
            params.put("callback", getInstance().getEvent("NetworkStatusChanged"));
            parameters.put("params", params.toString());
            Invoker.forAction("go.registerEvent").invoke(parameters, ActionManager.generateCallerApplicationId(contextID), extras);
            Timber.d("JSEngine: Registered event NetworkStatusChanged");

        }
        catch (Exception ex) {
            Timber.d(ex, "JSEngine: An error occured while registering event NetworkStatusChanged");
        }
    }

    /**
     * Sends the onOrientationChanged(#result#); template, whose #result# marker the result fills.
     */
    private void registerOrientationChangedEvent(String contextID) {
        try {
            Properties parameters = new Properties();
            Properties extras = initExtras();
            JSONObject params = new JSONObject();
            parameters.put("type", "OrientationChanged");
            params.put("callback", getInstance().getEvent("OrientationChanged"));
            parameters.put("params", params.toString());
            Invoker.forAction("go.registerEvent").invoke(parameters, ActionManager.generateCallerApplicationId(contextID), extras);
            Timber.d("JSEngine: Registered event OrientationChanged");

        }
        catch (Exception ex) {
            Timber.d(ex, "JSEngine: An error occured while registering event OrientationChanged");
        }
    }

    /**
     * Carries the most options: "fine" accuracy and an "interval" filter with the value "2000",
     * all sent as strings in the params JSON.
     */
    private void registerGeolocationUpdateEvent(String contextID) {
        try {
            Properties parameters = new Properties();
            Properties extras = initExtras();
            JSONObject params = new JSONObject();
            parameters.put("type", "GeolocationUpdate");
            params.put("callback", getInstance().getEvent("GeolocationUpdate"));
            params.put("repeated", "true");
            params.put("desiredAccuracy", "fine");
            params.put("filterType", "interval");
            params.put("filterValue", "2000");
            parameters.put("params", params.toString());
            Invoker.forAction("go.registerEvent").invoke(parameters, ActionManager.generateCallerApplicationId(contextID), extras);
            Timber.d("JSEngine: Registered event GeolocationUpdate");

        }
        catch (Exception ex) {
            Timber.d(ex, "JSEngine: An error occured while registering event GeolocationUpdate");
        }

    }

    /**
     * Null is checked first because switching on a null String throws NullPointerException.
     * Matching is exact and case-sensitive, so "locationupdate" falls to default and is only
     * logged.
     */
    public void registerEvent(String type, String contextID) {
        if (type == null)
            Timber.d("JSEngine: registerEvent-> Null event name  ");
        else {
            switch (type) {
                case "LocationUpdate":
                    this.registerLocationUpdateEvent(contextID);
                    break;
                case "AccelerationUpdate":
                    this.registerAcclerationUpdateEvent(contextID);
                    break;
                case "HeadingUpdate":
                    // The static methods are called without this; the dispatch works the same way.
                    registerHeadingUpdateEvent(contextID);
                    break;
                case "NetworkStatusChanged":
                    this.registerNetworkStatusChangedEvent(contextID);
                    break;
                case "BatteryLow":
                    this.registerBatteryLowEvent(contextID);
                    break;
                case "BatteryLevelUpdate":
                    this.registerBatteryLevelUpdateEvent(contextID);
                    break;
                case "BatteryCritical":
                    this.registerBatteryCriticalEvent(contextID);
                    break;
                case "ApplicationResumed":
                    this.registerApplicationResumedEvent(contextID);
                    break;
                case "ApplicationPaused":
                    registerApplicationPausedEvent(contextID);
                    break;
                case "ApplicationStart":
                    this.registerApplicationStartEvent(contextID);
                    break;
                case "ApplicationExit":
                    this.registerApplicationExitEvent(contextID);
                    break;
                case "OrientationChanged":
                    this.registerOrientationChangedEvent(contextID);
                    break;
                case "GeolocationUpdate":
                    this.registerGeolocationUpdateEvent(contextID);
                    break;
                default:
                    // An unknown type is only logged; nothing is registered and no error reaches
                    // the caller.
                    Timber.d("JSEngine: registerEvent-> No event found with name: " + type);

                    break;
            }
        }
    }
}
