package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.security.Security;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisParser;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

/** What the activities tests share: a device as a device has it, and the desktop the app opens. */
public final class ActivitiesTestSupport {

    /** A small IRIS: one menu page with one entry. */
    public static final String IRIS = "{\"iris\":{\"version\":\"1\",\"defaultpage\":\"Menu_1_\",\"app\":{\"page\":["
            + "{\"id\":\"Menu_1_\",\"title\":\"Apps\",\"menu\":{\"menuitem\":["
            + "{\"id\":\"m1\",\"#text\":\"Orders\",\"action\":\"cgo:openPage(Orders_1_)\"}]}},"
            + "{\"id\":\"Orders_1_\",\"title\":\"Orders\"}]}}}";

    /** The same IRIS with a run-once section, which sets up the client's own databases (bookmarks, history...). */
    public static final String IRIS_WITH_DATABASES = IRIS.replaceFirst("\"app\":", "\"runonce\":{},\"app\":");

    private ActivitiesTestSupport() {
    }

    /** A device id (Robolectric's is empty; the string encryption of the settings uses it) and the BC provider. */
    public static void setUpDevice() throws Exception {
        Shadows.shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
        Field androidId = DeviceProperties.class.getDeclaredField("DEVICE_ANDROID_ID");
        androidId.setAccessible(true);
        androidId.set(null, "356938035643809");
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /** Parses the IRIS as login does, then starts MainDesktop, which attaches and runs the VM. */
    public static ActivityController<MainDesktop> startDesktop() throws Exception {
        return startDesktop(IRIS);
    }

    public static ActivityController<MainDesktop> startDesktop(String iris) throws Exception {
        setUpDevice();
        new IrisParser(GlobalApplicationContext.getGlobalApplicationContext()).parse(iris);
        ActivityController<MainDesktop> desktop = Robolectric.buildActivity(MainDesktop.class).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        while (Shadows.shadowOf(desktop.get()).getNextStartedActivity() != null) { }
        return desktop;
    }
}
