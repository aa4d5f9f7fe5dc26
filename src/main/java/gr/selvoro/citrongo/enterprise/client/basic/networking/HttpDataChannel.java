/*
 * Keeps a long-lived HTTP POST open to a push server on a low-priority background thread, and
 * forwards each data line of the streamed reply to a caller's Handler. startChannel creates one
 * ChannelThread at a time. That thread builds the POST, optionally compressed and OTA-encrypted,
 * and waits for connectivity. It then reads the reply line by line, decodes each line and posts it
 * as a DataArrived message, and ends with a ChannelTerminated message. A static STATUS tracks push
 * state; the thread follows its own changes with a broadcast so the indicator UI can refresh.
 * stopChannel only raises a flag, which the thread checks after each line it reads.
 */
package gr.selvoro.citrongo.enterprise.client.basic.networking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.OTADataProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.synchronization.PushSynchronizationService;
import android.util.Base64InputStream;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.IndicatorController;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import timber.log.Timber;

public class HttpDataChannel {
	
	/**
	 * Message.what codes sent to the caller's Handler: DataArrived carries one decoded line under
	 * "RESPONSE", and ChannelTerminated carries no data.
	 */
	public final static int DataArrived = 0;
	public final static int ChannelTerminated = 1;
	
	// Push status: -1 not set, 4 stopping, 5 off, 6 on
	protected static volatile int STATUS;

    public static int getStatus() {
        return STATUS;
    }

    /**
     * Writes STATUS without the class lock that stopChannel and the failure paths hold around
     * their own updates.
     */
    public static void setStatus(int status) {
        HttpDataChannel.STATUS = status;
    }

	/**
	 * Handler passed to the constructor; every ChannelThread started by this instance delivers its
	 * messages to it.
	 */
	private Handler _dataProcessor;
	/**
	 * sendTerminationNotification calls notifyAll on this object and, while holding its lock,
	 * clears _channelThread if it still refers to the finishing thread.
	 */
	private Object _terminationNotification = new Object();

	/**
	 * Thread currently recorded as running, or null. startChannel starts a new thread only when
	 * this is null.
	 */
	private ChannelThread _channelThread;

	/**
	 * One push connection. The flags set while the request is built are reused by
	 * extractHttpResponse to decode the reply lines.
	 */
	private class ChannelThread extends Thread {

		private String _url;
		private HashMap<String, String> _parameters;
		private DefaultHttpClient _client;
		/**
		 * Volatile because terminate is called from another thread while the read loop polls the
		 * flag.
		 */
		private volatile boolean _shouldTerminate;
		private Handler _callerResponseHandler;
		private boolean _useCompression;
		private boolean _useEncryption;
		
		/**
		 * Runs inside DefaultHttpClient.execute, so the whole streamed read happens in this
		 * callback. It always returns an empty string and reports data only through Messages; a
		 * status code other than the two handled falls through without reading.
		 */
		private final ResponseHandler<String> _httpResponseHandler = new ResponseHandler<String>() {
			public String handleResponse(HttpResponse response) {

				try {
					int statusCode = response.getStatusLine().getStatusCode();

					// A 200 reply marks push as on before reading. extractHttpResponse then blocks
					// until the stream ends or termination is requested.
					if (statusCode == HttpURLConnection.HTTP_OK) {
                        HttpDataChannel.STATUS = IndicatorController.PUSH_ON;
						Context context = GlobalApplicationContext.getGlobalApplicationContext();
						context.sendBroadcast(new Intent().setAction(context.getString(R.string.intent_indicator_controller_pushstatus_event)));
						Timber.d("Push Status = PUSH_ON " + HttpDataChannel.STATUS);
						extractHttpResponse(response);
					}
					else if (statusCode == HttpConnector.PIN_PROMPT_HTTP_STATUS_CODE) {
						Timber.d("exeis mpei sto 665");
						// A null execution context or handler throws here; the catch below then
						// marks push as off.
						Handler uiHandler = VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents();
                        int result = VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayCertificateDialog;

						GlobalApplicationContext.blockHTTPConnections();

							Message msg = Message.obtain(uiHandler, result);
							Bundle dataBundle = new Bundle();
							dataBundle.putSerializable("abort", "0");
							msg.setData(dataBundle);
							uiHandler.sendMessage(msg);

						if (_channelThread != null) {
							_client.getConnectionManager().shutdown();
							sendTerminationNotification();
						}
					}
				} catch (Exception ex) {
					// A failure marks PUSH_OFF unless a stop is in progress (PUSH_STOPPING), so a
					// deliberate stop keeps the stopping status.
					synchronized (HttpDataChannel.class) {
					if (HttpDataChannel.STATUS != IndicatorController.PUSH_STOPPING) {
                        HttpDataChannel.STATUS = IndicatorController.PUSH_OFF;
                        Context context = GlobalApplicationContext.getGlobalApplicationContext();
                        context.sendBroadcast(new Intent().setAction(context.getString(R.string.intent_indicator_controller_pushstatus_event)));
                        Timber.d("Push Status = PUSH_OFF " + HttpDataChannel.STATUS);
					}
					}

					// The connection is shut down here only while a thread is still recorded.
					// After stopChannel has cleared it, only the shutdown in run applies.
					if (_channelThread != null) {
						_client.getConnectionManager().shutdown();
						sendTerminationNotification();
					}
				}
				
				return "";
			}

		};

		/**
		 * Runs on the caller's thread, so STATUS becomes NOT_SET and its broadcast goes out before
		 * the thread starts.
		 */
		public ChannelThread(String url, HashMap<String, String> parameters) {
			_url = url;
			_parameters = parameters;
			_shouldTerminate = false;
			setName(getClass().getName());
            HttpDataChannel.STATUS = IndicatorController.NOT_SET;
			Context context = GlobalApplicationContext.getGlobalApplicationContext();
			context.sendBroadcast(new Intent().setAction(context.getString(R.string.intent_indicator_controller_pushstatus_event)));
            Timber.d("Push Status = NOT_SET " + HttpDataChannel.STATUS);
		}

		/**
		 * Any exception while building is logged, and the method then returns null instead of a
		 * request.
		 */
		private HttpPost createHttpPostMethod(String url,
				HashMap<String, String> formFields,
				Header[] headers,
				StringEntity stringData) {
			HttpPost httpMethod = null;

			try {
				httpMethod = new HttpPost(url);
				if (formFields != null) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					for (Map.Entry<String, String> entry : formFields.entrySet())
						nameValuePairs.add(new BasicNameValuePair(entry.getKey(),
								entry.getValue()));
					
					// With encryption on, the whole URL-encoded form is passed through
					// OTADataProtector.encryptStream. The request then carries just two fields:
					// parama holds the device id and paramb holds that encrypted output.
					if (_useEncryption) {
						String deviceID = SessionData.getInstance().getDeviceUniqueIdentifier();
						
						List<NameValuePair> paramaNameValuePairs = new ArrayList<NameValuePair>();
                        paramaNameValuePairs.add(new BasicNameValuePair("parama", deviceID));
						UrlEncodedFormEntity methodParameters = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
						String encryptedDataString = OTADataProtector.encryptStream(methodParameters.getContent());
						paramaNameValuePairs.add(new BasicNameValuePair("paramb", encryptedDataString));
						httpMethod.setEntity(new UrlEncodedFormEntity(paramaNameValuePairs, "UTF-8"));
					}
					else {
						httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					}
				}

				// A string body, when one is given, replaces any form entity set above.
				// executePostRequestAsync always passes null here.
				if (stringData != null) {
					if (_useEncryption) {
						String encryptedDataString = OTADataProtector.encryptStream(stringData.getContent());
						StringEntity encryptedData = new StringEntity(encryptedDataString, "UTF-8");
						httpMethod.setEntity(encryptedData);
					} else {
						httpMethod.setEntity(stringData);
					}
					
				}

				if (headers != null)
					httpMethod.setHeaders(headers);
			} catch (Exception e) {
				Timber.d("createHttpPostMethod exception "+e);
				httpMethod = null;
			}
			return httpMethod;
		}

		private final void extractHttpResponse(HttpResponse res)
				throws Exception {
			HttpEntity entity = res.getEntity();
			String line = null;
			InputStream is = entity.getContent();

			if (is != null) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF8"), 1024);
				while (true) {
					line = reader.readLine();
					if (line == null)
						break;
					// Skips blank lines and multipart framing lines, meaning those starting with
					// "--myboundary" or "Content-" in any case. Every other line is one payload.
					if (line.length() > 0 && !StringUtils.startsWithIgnoreCase(line, "--myboundary") && !StringUtils.startsWithIgnoreCase(line, "Content-")){
						// Decoding mirrors the request flags: Base64 first, then decryption if
						// encrypted, then gunzip if compressed. Only the first line of the decoded
						// text is kept. With both flags off, the line is forwarded as read.
						if (_useEncryption && _useCompression) {
							Cipher cipher = OTADataProtector.getOTADecryptor();
							ByteArrayInputStream bais = new ByteArrayInputStream(line.getBytes());
							Base64InputStream base64is = new Base64InputStream(bais, Base64.DEFAULT);
							CipherInputStream cis = new CipherInputStream(base64is, cipher);
							GZIPInputStream gzin = new GZIPInputStream(cis);
							BufferedReader dataReader = new BufferedReader(
									new InputStreamReader(gzin, "UTF8"), 1024);
							line = dataReader.readLine();
							dataReader.close();
						}
						else if (_useEncryption && !_useCompression){
							Cipher cipher = OTADataProtector.getOTADecryptor();
							ByteArrayInputStream bais = new ByteArrayInputStream(line.getBytes());
							Base64InputStream base64is = new Base64InputStream(bais, Base64.DEFAULT);
							CipherInputStream cis = new CipherInputStream(base64is, cipher);
							BufferedReader dataReader = new BufferedReader(
									new InputStreamReader(cis, "UTF8"), 1024);
							line = dataReader.readLine();
							dataReader.close();
						}
						else if (!_useEncryption && _useCompression){
							ByteArrayInputStream bais = new ByteArrayInputStream(line.getBytes());
							Base64InputStream base64is = new Base64InputStream(bais, Base64.DEFAULT);
							GZIPInputStream gzin = new GZIPInputStream(base64is);
							BufferedReader dataReader = new BufferedReader(
									new InputStreamReader(gzin, "UTF8"), 1024);
							line = dataReader.readLine();
							dataReader.close();
						}
						
						Message message = new Message();
						message.what = DataArrived;
						Bundle bundle = new Bundle();
						bundle.putString("RESPONSE", line.trim());
						message.setData(bundle);
						// A failed send is printed only when logging is enabled, and reading
						// continues.
						try {
							_callerResponseHandler.sendMessage(message);
						} catch (Exception e) {
							if (CompilationConfiguration.isLoggingEnabled()) {
								e.printStackTrace();
							}
						}
					}

					// Termination is checked after every line, skipped ones included. A stop
					// therefore takes effect only when the server sends another line or closes the
					// stream.
					if (shouldTerminate()) {
						_client.getConnectionManager().shutdown();
						sendTerminationNotification();
						break;
					}
				}
			}
		}

		private void executePostRequestAsync(String url,
				HashMap<String, String> formFields, Handler responseHandler)
				throws Exception {
			// While connections are blocked after a PIN prompt, no request is made unless the
			// password is confirmed. run then just sends the termination message.
			if (GlobalApplicationContext.isHTTPConnectionsBlocked() == true) {
				if (GlobalApplicationContext.isPasswordOk() == false) {
					return;
				}
			}

			_callerResponseHandler = responseHandler;
			HttpParams httpParameters = new BasicHttpParams();
			// Timeouts are 60000 ms (60 s) to connect and 240000 ms (4 min) between reads. A push
			// stream silent for four minutes fails inside the response handler and takes its
			// failure path.
			int timeoutConnection = 60000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 240000;
			HttpConnectionParams
					.setSoTimeout(httpParameters, timeoutSocket);
			HttpConnectionParams.setTcpNoDelay(httpParameters, true);
			HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);


            // Uses HttpsDefaultClient when the session requires client authentication, and a plain
            // DefaultHttpClient otherwise.
            if (SessionData.getInstance().shouldUseClientAuthentication())
                _client = new HttpsDefaultClient(httpParameters);
            else
                _client = new DefaultHttpClient(httpParameters);

			// Flags are reset for each request. Compression adds cgo.dc=1 to formFields, which is
			// the caller's own map, so the caller's map is changed too; the flag also makes
			// extractHttpResponse gunzip each reply line.
			_useCompression = false;
			_useEncryption = false;
			
			if(ConnectivitySelector.useDataCompression()) { 
				formFields.put("cgo.dc", "1");
				_useCompression = true;
			}
			if(ConnectivitySelector.useOTADataEncryption()) { 
				_useEncryption = true;
			}
			
			HttpPost httpMethod = createHttpPostMethod(url, formFields,	null, null);
			
			if (CompilationConfiguration.isLoggingOnPushDataEnabled()) {
				String message = String.format("HttpDataChannel:starting push on url: %s", url);
				Timber.d(message);
				message = String.format("HttpDataChannel:push parameters : %s", formFields);
				Timber.d(message);
			}

			// Without connectivity, the thread checks again every 30000 ms (30 s) until a network
			// appears. Termination is not checked while it waits.
			if (ConnectivityInfo.hasNetworkConnectivity() == true) {
				_client.execute(httpMethod, _httpResponseHandler);
			}
			else {
				while (ConnectivityInfo.hasNetworkConnectivity() == false) {
					Thread.sleep(30000);
				}
				
				_client.execute(httpMethod, _httpResponseHandler);
			}
		}

		/**
		 * Sends ChannelTerminated first, then wakes any waiters on _terminationNotification. run
		 * calls this even after the response handler already has, so the caller's Handler can
		 * receive ChannelTerminated more than once.
		 */
		private void sendTerminationNotification() {
			Message message = new Message();
			message.what = ChannelTerminated;
			try {
				_callerResponseHandler.sendMessage(message);
			} catch (Exception e) {
				if (CompilationConfiguration.isLoggingEnabled()) {
					e.printStackTrace();
				}
			}
			
			try {
				synchronized (_terminationNotification) {
					_terminationNotification.notifyAll();
					if (_channelThread == this)
						_channelThread = null;
				}
			} catch (Exception e) {
				if (CompilationConfiguration.isLoggingEnabled()) {
					e.printStackTrace();
				}
			}
		}

		public void run() {
			// When push is disabled in PushSynchronizationService, the thread exits at once
			// without sending any message.
			if (PushSynchronizationService.ENABLE_PUSH_SERVICE) {
				try {
					executePostRequestAsync(_url, _parameters, _dataProcessor);
					if (_client != null)
						_client.getConnectionManager().shutdown();
					sendTerminationNotification();
				} catch (Exception e) {
					// Exceptions that escape the request, for example a connection failure inside
					// execute, end with a termination message. They also set PUSH_OFF unless a
					// stop is in progress.
					Timber.d("run exception:"+e.getMessage());
					sendTerminationNotification();
					synchronized (HttpDataChannel.class) {
					if (HttpDataChannel.STATUS != IndicatorController.PUSH_STOPPING) {
                        HttpDataChannel.STATUS = IndicatorController.PUSH_OFF;
                        Context context = GlobalApplicationContext.getGlobalApplicationContext();
                        context.sendBroadcast(new Intent().setAction(context.getString(R.string.intent_indicator_controller_pushstatus_event)));
                        Timber.d("Push Status = PUSH_OFF" + HttpDataChannel.STATUS);
					}
					}
				}
			}
		}

		public void terminate() {
			// Only sets the flag; an open connection stays up until the read loop next checks it.
			_shouldTerminate = true;
		}

		public boolean shouldTerminate() {
			return _shouldTerminate;
		}
	}
	
	public HttpDataChannel(Handler dataProcessor) {
		_dataProcessor = dataProcessor;
	}
	
	/**
	 * Ignored while a thread is recorded, so a second call cannot open a second connection. The
	 * broadcast lets the indicator read STATUS again after the thread starts.
	 */
	public void startChannel(String url, HashMap<String, String> parameters) {
		if (_channelThread == null) {
			_channelThread = new ChannelThread(url, parameters);
			_channelThread.setPriority(Thread.MIN_PRIORITY);
			_channelThread.start();
			Context context = GlobalApplicationContext.getGlobalApplicationContext();
			context.sendBroadcast(new Intent().setAction(context.getString(R.string.intent_indicator_controller_pushstatus_event)));
		}
	}
	
	/**
	 * The status is set to PUSH_STOPPING first so the failure path after shutdown does not
	 * overwrite it with PUSH_OFF. Clearing the reference right away lets startChannel begin a new
	 * thread while the old one is still finishing.
	 */
	public void stopChannel() {
        Timber.d("Push Status = PUSH_STOPPING");
        synchronized (HttpDataChannel.class) {
            HttpDataChannel.STATUS = IndicatorController.PUSH_STOPPING;
        }
		// terminate does not close the connection; it ends only when the read loop next checks the
		// flag.
		if (_channelThread != null)
			_channelThread.terminate();
        _channelThread = null;
	}
}
