/*
 * Lazy singleton that loads an optional notifications module by reflection and forwards init,
 * register, unRegister and getRegistrationId to it through NotificationsBridge. The bridge is
 * resolved once, in the constructor. When the module class cannot be loaded, each call does
 * nothing, or returns null for the registration id. The context given to the first getInstance
 * call is kept and used by init, register and unRegister.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications;

import android.content.Context;

import java.lang.reflect.Method;

import timber.log.Timber;

/**
 * Wrapper Class used by IRIS to check if notifications module is available. If so, connects with it.
 * 
 * 
 */
public class NotificationsConnector {
	
	private NotificationsBridge mBridge;
	private Context mContext;
	
	private static NotificationsConnector mInstance;

	private static final String NOTIFICATION_MANAGER_NAMESPACE = "com.selvoro.notifications.GONotification";
	
	
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_BLACKBERRY_REG_ID = "blackberry_registration_id";
	
	
	private NotificationsConnector(Context c) {
		mContext = c;
		mBridge = getBridgeConnector();
	}
	
	/**
	 * A context passed on later calls is ignored once the instance exists.
	 */
	public static NotificationsConnector getInstance(Context c) {
		if(mInstance==null) {
			mInstance = new NotificationsConnector(c);
		}
		return mInstance;
	}
	
	public String getRegistrationId(Context c) {
		
		return 
				
				isModuleAvailable()?
					mBridge.getRegistrationId(c)
				:
				null;
	}	
	
	public void init() {
		if(isModuleAvailable()) {
			mBridge.init(mContext);
		}
	}
	
	public void register() {
		if(isModuleAvailable()) {
			mBridge.register(mContext);
		}
	}
	
	public void unRegister() {
		if(isModuleAvailable()) {
			mBridge.unRegister(mContext);
		}
	}
	
	public boolean isModuleAvailable() {
		return mBridge!=null;
	}
	
	/**
	 * creates the bridge via reflection. as IRIS knows nothing about its implementation, 
	 * we cannot assume its on the classpath;
	 * @return the connector if success, null otherwise
	 */
	NotificationsBridge getBridgeConnector() {
		NotificationsBridge bridge	 = null;
		
		try {
			// If the class is not on the classpath, or any reflective step throws, the exception
			// is logged and the bridge stays null, which marks the module as unavailable.
			Class<?> bridgeClass = Class.forName(NOTIFICATION_MANAGER_NAMESPACE);
			bridgeClass.newInstance();
			Method getInstanceMethod = bridgeClass.getDeclaredMethod("getInstance");
			// The module's getInstance result must implement NotificationsBridge, or the cast
			// throws and the module counts as missing.
			bridge = (NotificationsBridge) getInstanceMethod.invoke(bridgeClass.newInstance());
		
		} catch( Exception e) {
			
			Timber.d(e.getMessage());
		}
		
		return bridge;
	}
	
	
/**
 * Contract that the reflectively loaded module has to implement.
 */
public interface NotificationsBridge {
	
	
	
	
	public String getRegistrationId(Context context);

	public void init(final Context context);
	
	public void register(final android.content.Context context);
	
	public void unRegister(final android.content.Context context);

	
	
}
	

}
