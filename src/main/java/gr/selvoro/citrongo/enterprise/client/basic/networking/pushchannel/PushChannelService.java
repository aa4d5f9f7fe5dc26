/*
 * An Android service that keeps a long-running HTTP POST open to the user's node server on one
 * background thread, and passes each pushed payload line to a second thread, which parses it and
 * delivers it to storage consumers and mappers. The static startService, stopService and
 * restartService methods coordinate through the static mInstance, mShouldTerminate and
 * mRestartRequested fields. onCreate builds both HandlerThreads, and each onStartCommand queues
 * one request on the push thread. That thread's reader loop posts content lines to the storage
 * handler. STATUS tracks the channel state for indicator receivers, which are told of changes by
 * broadcasts. onDestroy quits both loopers and starts the service again if a restart was
 * requested.
 */
package gr.selvoro.citrongo.enterprise.client.basic.networking.pushchannel;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.account.configuration.ServerCapabilitiesDiscoveryWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.model.UserInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.PushDataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.datafetchers.RemoteDataFetchStatus;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityPolicyManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.dataprocessors.GenericDataProcessor;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.CalendarRemindersManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.NotificationsConnector;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.SystemInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.WipeDataHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.go_provider.SettingsUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;
import gr.selvoro.citrongo.enterprise.client.basic.networking.HttpConnector;
import gr.selvoro.citrongo.enterprise.client.basic.ui.IndicatorController;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

public class PushChannelService extends Service {

	private static final String TAG = "PushChannelService";

	/**
	 * Read by the reader loop after each line, set by stopService and cleared by startService
	 * before a start. It is volatile because callers write it on their own threads and the push
	 * thread reads it.
	 */
	private static volatile boolean mShouldTerminate;

	/**
	 * Set by restartService only while an instance exists. onDestroy consumes it to start a new
	 * instance once the old one is gone.
	 */
	private static volatile boolean mRestartRequested;

	/**
	 * Bundle keys for messages sent to the storage handler; DATA_ARRIVED is the only type that
	 * handler processes.
	 */
	public static final String RESPONSE = "RESPONSE";
	public static final String TYPE = "type";
	public static final int DATA_ARRIVED = 0;

	/**
	 * Forced to false in standalone configurations by both onCreate and startService. While false,
	 * onCreate creates no handlers and PushServiceHandler skips the request.
	 */
	public static boolean ENABLE_PUSH_SERVICE = true;

	/**
	 * Holds the IndicatorController PUSH_ON, PUSH_STOPPING or PUSH_OFF value set by this class.
	 */
	protected static int STATUS;

	/**
	 * Non-null from an enabled onCreate until onDestroy. startService uses it to avoid a second
	 * start, and stopService and restartService use it to tell whether a channel is running.
	 */
	private static PushChannelService mInstance;
	private PushServiceHandler mPushServiceHandler;
	private BackgroundStorageQueueHandler mBackgroundStorageHandler;
	private Looper mPushChannelLooper;
	private Looper mBackgroundStorageLooper;

	private PushDataProvider mPushDataProvider = null;

	/**
	 * Connection of the current request, shared by executePostRequestAsync, the response readers
	 * and onDestroy, which disconnects it.
	 */
	private HttpURLConnection client;

	public static int getStatus() {
		return STATUS;
	}

	public static void setStatus(int status) {
		PushChannelService.STATUS = status;
	}

	/**
	 * Handles push data asynchronously.
	 */
	private final class BackgroundStorageQueueHandler extends Handler {
		public BackgroundStorageQueueHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Runs on the BackgroundStorage thread, so parsing and storage delivery never hold up the
		 * read of the next pushed line.
		 */
		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt(TYPE);
			String response = msg.getData().getString(RESPONSE, "");

			// A missing or empty RESPONSE falls back to "" and is only logged; stopSelf is not
			// called in that case.
			if (StringUtils.isEmpty(response)) {
				Timber.d("No  response assigned");
			} else {
				if (type == DATA_ARRIVED) {
					Timber.d("Data arrived!");
					handleResponse(response);
				} else {
					Timber.d("Unknown type");
				}
				stopSelf(msg.arg1);
			}
		}

	}

	/**
	 * Handles push request asynchronously.
	 */
	private final class PushServiceHandler extends Handler {
		public PushServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// The request blocks this thread until the server closes the stream, termination is
			// requested or an error occurs, so later start commands queue behind it.
			if (ENABLE_PUSH_SERVICE) {
				try {
					executePostRequestAsync();
				} catch (Exception e) {
					Timber.e(e, e.getMessage());
				}
			}

			// stopSelf(startId) stops the service only if no newer start command has arrived
			// since, so a later start keeps it alive.
			stopSelf(msg.arg1);
		}
	}

	@Override
	public void onCreate() {
		Timber.d("service onCreate()");

		if (CompilationConfiguration.getInstance().isStandalone()) {
			ENABLE_PUSH_SERVICE = false;
		}

		if (ENABLE_PUSH_SERVICE) {
			PushChannelService.mInstance = this;

			// When the policy disables the application, its data is wiped and no handlers are
			// created, so onStartCommand then queues nothing.
			if (SecurityPolicyManager.getInstace().getApplicationPolicy().shouldDisableApplication()) {
				// we need to erase app data
				Timber.d("Application policy says we need to erase app data due to inactivity");

				// inform user
				WipeDataHelper.wipeData(getString(R.string.ADMINISTRATOR_REMOTE_CMD_WIPEDATA_MSG));

			} else {
				// configure push request asynchronous task manager
				HandlerThread pushChannelThread = new HandlerThread("PushChannel", Process.THREAD_PRIORITY_BACKGROUND);
				// Two separate threads are used: PushChannel blocks on the open connection, and
				// BackgroundStorage processes the lines it reads.
				pushChannelThread.start();

				mPushChannelLooper = pushChannelThread.getLooper();
				mPushServiceHandler = new PushServiceHandler(mPushChannelLooper);

				// configure storage asynchronous task manager
				HandlerThread backgroundStorageThread = new HandlerThread(
						"BackgroundStorage", Process.THREAD_PRIORITY_BACKGROUND);
				backgroundStorageThread.start();
				mBackgroundStorageLooper = backgroundStorageThread.getLooper();
				mBackgroundStorageHandler = new BackgroundStorageQueueHandler(
						mBackgroundStorageLooper);

				// Broadcast push status for receivers to update.
				sendBroadcast(new Intent().setAction(getString(R.string.intent_indicator_controller_pushstatus_event)));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Timber.d("Push channel service starting");

		// The handler is null when push is disabled or the data was wiped; the command is then
		// ignored, though START_STICKY is still returned.
		if (mPushServiceHandler != null) {
			Message msg = mPushServiceHandler.obtainMessage();
			msg.arg1 = startId;
			mPushServiceHandler.sendMessage(msg);
		}

		// START_STICKY asks the system to recreate the service if its process is killed.
		return Service.START_STICKY;

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {

		Timber.d("Push channel OnDestroy");
		// Closes the current request's connection before the loopers are quit.
		if (client != null) {
			client.disconnect();
		}

		// quitSafely, which still handles the pushed lines already queued, came with API 18.
		if (mPushChannelLooper != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				mPushChannelLooper.quitSafely();
			} else {
				mPushChannelLooper.quit();
			}
		}
		if (mBackgroundStorageLooper != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				mBackgroundStorageLooper.quitSafely();
			} else {
				mBackgroundStorageLooper.quit();
			}
		}

		// Mark the push channel as off.
		STATUS = IndicatorController.PUSH_OFF;

		// Broadcast push status for receivers to update.
		sendBroadcast(new Intent()
				.setAction(getString(R.string.intent_indicator_controller_pushstatus_event)));

		Timber.d("Push Status = PUSH_OFF " + STATUS);
		// mInstance is cleared before the restart check so that the guard in startService lets the
		// new start through.
		PushChannelService.mInstance = null;

		// Example: restartService on a running channel sets this flag, and stopService sets
		// mShouldTerminate. The following startService returns at once because mInstance is still
		// set. Only when this instance is destroyed does the start below create a new one.
		if (mRestartRequested) {
			mRestartRequested = false;
			startService(getApplicationContext());
		}
	}

	/**
	 * This method is responsible for communication with the push server, so it
	 * should be initialized with user credentials
	 * 
	 * @throws Exception
	 */
	private void executePostRequestAsync() throws Exception {

		// The request is skipped only when connections are blocked and the password is not yet
		// confirmed.
		if (GlobalApplicationContext.isHTTPConnectionsBlocked()
				&& !GlobalApplicationContext.isPasswordOk()) {
			Timber.d("http connections are blocked at the time...");
			return;
		}

		String requestURL = getPushChannelUrl();
		Map<String, String> parameters = getPushChannelParameters();

		boolean useEncryption = SessionData.getInstance()
				.getUseOTAEncryption();

		// If HttpConnector yields no client, nothing is sent and the method returns quietly.
		HttpConnector sc = new HttpConnector(useEncryption, true);
		sc.init(requestURL, null, true, true);
		client = sc.getClient();

		if (client != null) {

			if (CompilationConfiguration.isLoggingOnPushDataEnabled()) {
				Timber.d("HttpDataChannel:starting push on url: %s", requestURL);
				Timber.d("HttpDataChannel:push parameters : %s", parameters.keySet());
			}

			// The body is the form-encoded parameter map in UTF-8. Closing the writer and stream
			// completes the request body before the response code is read.
			OutputStream os = client.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					os, "UTF-8"));

			writer.write(sc.createHttpPostMethodParameters(null, parameters));

			writer.flush();
			writer.close();
			os.close();
			handlePushChannelResponse();

		}
	}

	public void handlePushChannelResponse() {
		try {
			// getResponseCode blocks until the server sends its status line.
			final int statusCode = client.getResponseCode();
			// 200 marks the channel on and streams the pushed data, 600 starts server capability
			// discovery if it is not already running, and the PIN prompt code hands control to the
			// UI thread.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				// Mark the push channel as on.
				PushChannelService.STATUS = IndicatorController.PUSH_ON;

				// Broadcast push status for receivers to update.
				sendBroadcast(new Intent()
						.setAction(getString(R.string.intent_indicator_controller_pushstatus_event)));
				Timber.d("Push Status = PUSH_ON " + STATUS);

				// Data arrived from server to client..
				extractHttpResponse();

			} else if (statusCode == 600) {

				Timber.w("Server requests client rekey");
				if (!ServerCapabilitiesDiscoveryWorker.isRunning()) {
					new ServerCapabilitiesDiscoveryWorker().execute();
				}

				// The thrown exception is caught below, which logs it and disconnects, so the
				// request ends after the rekey is started.
				throw new Exception("Shutting down push channel for rekey.");
			} else if (statusCode == HttpConnector.PIN_PROMPT_HTTP_STATUS_CODE) {
				Timber.d("exeis mpei sto 665");
				// Blocking HTTP connections makes later push requests return early in
				// executePostRequestAsync until isPasswordOk holds.
				Handler uiHandler = VirtualMachine.getVMExecutionContext()
						.getHandlerForUiThreadEvents();

				// block NCC
				GlobalApplicationContext.blockHTTPConnections();

				// execute the default abort exit point of this (this is running
				// in a service and not the VM thread so it cannot properly
				// terminate the application); 18 is the UI thread event for it
				Message msg = Message.obtain(uiHandler, VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayCertificateDialog);
				Bundle data = new Bundle();

				// ETP named OnAbort has nameid=0
				data.putSerializable("abort", "0");

				// send message
				msg.setData(data);
				uiHandler.sendMessage(msg);

				client.disconnect();

			}

		} catch (Exception e) {
			// Every failure here, including read errors from extractHttpResponse, is logged and
			// the connection closed. Nothing is rethrown, so the caller's handler still goes on to
			// stopSelf.
			Timber.w(e, e.getMessage());
			if (client != null) {
				client.disconnect();
			}
		}
	}

	private void extractHttpResponse() throws IOException {

		InputStream is = client.getInputStream();
		if (is != null) {
			// read input stream line by line
			BufferedSource reader = Okio.buffer(Okio.source(is));

			boolean useEncryption = SessionData.getInstance()
					.getUseOTAEncryption();

			while (true) {
				// readUtf8Line blocks until a full line or the end of the stream, where it returns
				// null.
				String line = reader.readUtf8Line();
				// The server closed the channel: this request ends, so the channel can be opened again.
				if (line == null) {
					client.disconnect();
					return;
				}

				// Multipart framing is skipped: empty lines and lines starting with "--myboundary"
				// or "Content-", in any case, are not forwarded. Any other line is treated as a
				// payload.
				if (line.length() > 0) {
					if (!StringUtils.startsWithIgnoreCase(line, "--myboundary")
							&& !StringUtils.startsWithIgnoreCase(line,
									"Content-")) {

						/**
						 * decryption and decompression of raw data
						 */
						ByteArrayInputStream inputStream = new ByteArrayInputStream(
								line.getBytes());

						// The payload bytes pass through prepareInputStream with the session's OTA
						// encryption flag. The whole result is read and decoded as UTF-8 to
						// replace the line.
						BufferedSource dataReader = Okio
								.buffer(Okio.source(FileSystemOperations
										.prepareInputStream(inputStream, true,
												useEncryption, true)));
						line = dataReader.readByteString().utf8();
						dataReader.close();

						// new data is handled by the background storage thread

						Message msg = mBackgroundStorageHandler.obtainMessage();
						Bundle data = new Bundle();
						data.putInt(TYPE, DATA_ARRIVED);
						// The payload is trimmed, and one that trims to empty is dropped by the
						// storage handler.
						data.putString(RESPONSE, line.trim());
						msg.setData(data);
						mBackgroundStorageHandler.sendMessage(msg);
					}
				}
				// Termination is checked only after a line arrives, so stopService takes effect at
				// the next pushed line or at the end of the stream.
				if (mShouldTerminate) {
					client.disconnect();
					return;
				}
			}

		}
	}

	private static String getPushChannelUrl() {

		String httpPrefix = "http://";
		if (SessionData.getInstance().getUseHTTPSEncryption()) {
			httpPrefix = "https://";
		}
		return httpPrefix + SessionData.getInstance().getUserNodeServerURL() + "/ws/?";

	}

	/**
	 * Builds the form fields for the push request from session data, build configuration, device
	 * information and stored preferences.
	 */
	private Map<String, String> getPushChannelParameters() {

		Map<String,String> parameters = new HashMap<String, String>();
		parameters.put("cgo.pid", getPackageName());
		parameters.put("cgo.u", SessionData.getInstance().getUserName());
		parameters.put("cgo.p", SessionData.getInstance().getPassword());
		parameters.put("cgo.iv", SessionData.getInstance().getIrisVersion());
		parameters.put("cgo.v", SessionData.getInstance().getClientVersion());
		parameters.put("cgo.d", SessionData.getInstance().getDeviceType());
		parameters.put("cgo.width", SessionData.getInstance()
				.getDeviceScreenWidthForServer());
		parameters.put("cgo.token", SessionData.getInstance().getTokenPassword());
		parameters.put("cgo.height", SessionData.getInstance()
				.getDeviceScreenHeightForServer());
		parameters.put("cgo.imei", DeviceProperties.getDeviceIMEI());
		parameters.put("cgo.phv", SessionData.getInstance()
				.getSecurityPolicyHashValue());
		parameters.put("cgo.tp", "json");
		parameters.put("cgo.ct", ConnectivityInfo.getConnectionType());

		// Specify to server that going via push channel
		parameters.put("cgo.dc", "1");
		parameters.put("cgo.goes", SessionData.getInstance()
				.getUserNodeServerURL());
		parameters.put("cgo.ev", CompilationConfiguration.getInstance()
				.getEngineVersion());
		parameters.put("cgo.ag", CompilationConfiguration.getInstance()
				.getGOAppGUID());
		parameters.put("cgo.vg", CompilationConfiguration.getInstance()
				.getGOAppVersion());

		// cgo.di is sent only when system info is available.
		String sysInfo = SystemInfo.getSystemInfoJson(this);
		if (sysInfo != null) {
			parameters.put("cgo.di", sysInfo);
		}

		// check if gps location is supported
		if (CompilationConfiguration.isLocationTrackingSupported()) {
			parameters.put("cgo.lat", SessionData.getInstance()
					.getLatitude());
			parameters.put("cgo.long", SessionData.getInstance()
					.getLongitude());
		}

		if (CompilationConfiguration.isClientAuthenticationSupported()) {
			parameters.put("cgo.ccs", "1");
		}

		if (CompilationConfiguration.isSecurityPolicySupported()) {
			parameters.put("cgo.plcs", "1");
		}

		if (CompilationConfiguration.isV2FeaturesSupported()) {
			parameters.put("cgo.v2", "1");
		}

		// read the stored push registration id
		SharedPreferences prefs = DataToolProvider.getSharedPreferences(this,"AppData",Context.MODE_PRIVATE);
		// A missing stored id defaults to "", which takes the else branch. The server receives
		// exactly one of cgo.ri or cgo.parse.
		String registrationId = prefs.getString("registration_id", "");
		if (!registrationId.isEmpty()) {
			Timber.d("[GCM] Registration id for PUSH: " + registrationId);
			parameters.put("cgo.ri", registrationId);
		} else {
			registrationId = NotificationsConnector.getInstance(this).getRegistrationId(this);
			parameters.put("cgo.parse", registrationId);
			Timber.d("[GCM] Registration id for PUSH is empty.");
		}


		// settings are placed in the cgo.mailParamsHash parameter in order
		// to keep up-to-date with current mail settings
		final String mailSettingsHash = SettingsUtils.getMailSettingsHash(this);
		parameters.put("cgo.mailParamsHash", mailSettingsHash);

		// Session ids are copied last, so any session key equal to an earlier parameter name
		// overwrites that value in the map.
		HashMap<String, String> sessionIds = SessionData.getInstance()
				.getAllSessionIds();
		if (sessionIds != null) {
			Set<String> keys = sessionIds.keySet();
			for (String key : keys) {
				parameters.put(key, sessionIds.get(key));
			}
		}

		return parameters;
	}

	/**
	 * Only raises the termination flag: the reader loop ends at its next line, and STATUS stays
	 * PUSH_STOPPING until onDestroy sets PUSH_OFF.
	 */
	public static void stopService() {
		if (PushChannelService.mInstance != null) { // Alert push channel to
													// exit asynchronously.

			Timber.d("Push Status = PUSH_STOPPING");

			PushChannelService.mShouldTerminate = true;
			PushChannelService.STATUS = IndicatorController.PUSH_STOPPING;
		}
	}

	/**
	 * Returns without starting when an instance exists, push is disabled or the "initialized"
	 * preference in AppData is false. Otherwise it clears the termination flag before asking
	 * Android to start the service.
	 */
	public static void startService(Context context) {

		if (CompilationConfiguration.getInstance().isStandalone()) {
			ENABLE_PUSH_SERVICE = false;
		}

		// if push service is already initialized, return
		if (PushChannelService.mInstance != null || !ENABLE_PUSH_SERVICE) {
			return;
		}

		// check if the application is initialized
		SharedPreferences prefs = DataToolProvider.getSharedPreferences(
				context, "AppData", Context.MODE_PRIVATE);
		boolean isAppInitialized = prefs.getBoolean("initialized", false);
		if (!isAppInitialized) {
			return;
		}

		PushChannelService.mShouldTerminate = false;
		context.startService(new Intent(context, PushChannelService.class));

	}

	/**
	 * With no running instance, stopService does nothing and startService starts the channel
	 * directly.
	 */
	public static void restartService(Context context) {
		if (PushChannelService.mInstance != null) {
			mRestartRequested = true;
		}
		stopService();
		startService(context);
	}

	/**
	 * Records the current time as the last-run timestamp, then terminates the running VM
	 * application, if any.
	 */
	public static void shutdownApplication() {
		// store the time of this NCC signal
		GlobalApplicationContext
				.setApplicationLastRunTimestamp(System.currentTimeMillis());

		// shutdown application
		if (VirtualMachine.hasInstance()) {
			VirtualMachine.getVMExecutionContext().terminateApplication(true);
		}
	}

	/**
	 * Parses the pushed JSON into a DataBunch and delivers it to storage. In AppZone builds it
	 * also fills the global user info from root.hdrs.uinfo once, while none is set.
	 */
	private void handleResponse(String response) {
		Timber.d("[Data] Server Response: " + response);

		RemoteDataFetchStatus serverResponseObj = GenericDataProcessor

				.parseWebServiceResponse(response);

		DataBunch dataToStore = GenericDataProcessor
				.fillDataBunch(serverResponseObj).getDataBunch();

		if (dataToStore != null) {

			// Data ready to push in storage.

			if (mPushDataProvider == null) {
				// Get the PushDataProvider instance
				mPushDataProvider = PushDataProvider.getInstance();
			}

			// A mapper is registered only when the bunch names both a target storage and a mapping
			// string.
			if (dataToStore.hasTargetStorage() && dataToStore.hasDataMapping()) {
				// Register mapper if there's any
				mPushDataProvider.autoregisterMapper(
						dataToStore._storagePath,
						dataToStore._dataMappingString);
			}

			// Save to in-memory storage.
			pushDataToStorage(dataToStore);

		}

		if (CompilationConfiguration.isAppZone()) {

			if (null == GlobalApplicationContext.getUinfo()) {
				String fname = null, lname = null, email = null, msisdn = null, devid = null;
				try {
					// A missing root, hdrs or uinfo key, or any of the five fields, throws
					// JSONException, which is logged and leaves the user info unset, to be tried
					// again on the next push.
					JSONObject json = new JSONObject(response);
					JSONObject hdrs = json.getJSONObject("root").getJSONObject(
							"hdrs");
					JSONObject uinfo = hdrs.getJSONObject("uinfo");
					if (null != uinfo) {
						fname = uinfo.getString("FName");
						lname = uinfo.getString("LName");
						email = uinfo.getString("email");
						msisdn = uinfo.getString("msisdn");
						devid = uinfo.getString("DevID");

						GlobalApplicationContext.setUinfo(new UserInfo(fname,
								lname, email, msisdn, devid));
						Timber.d("Set AppZone User info");
					}

				} catch (JSONException e) {
					Timber.e(e, e.getMessage());
				}
			}
		}

	}

	/**
	 * Delivers pushed data to the registered consumers and mappers.
	 * 
	 * @param object
	 *            Push {@link DataBunch}
	 */
	private void pushDataToStorage(DataBunch object) {

		// A bunch without a storage path is not delivered. Consumers are notified before mappers,
		// and the calendar reminders are refreshed last.
		if (object._storagePath != null) {

			for (DataConsumer consumer : mPushDataProvider
					.getRegisteredConsumers()) {
				consumer.dataAvailableFromProvider(mPushDataProvider, object);
			}

			for (DataMapper mapper : mPushDataProvider.getRegisteredMappers()) {
				mapper.dataAvailableFromProvider(mPushDataProvider, object);
			}

			// Expressly refresh reminders if the DataBunch contains data that
			// are stored in the Calendar storage.
			if (CompilationConfiguration.shouldAutoRefreshCalendarReminders()
					&& CalendarRemindersManager.getInstance()
							.isCalendarStorage(object._storagePath)) {
				CalendarRemindersManager.getInstance().refreshReminders(this,
						object);
			}
		}
	}
}
