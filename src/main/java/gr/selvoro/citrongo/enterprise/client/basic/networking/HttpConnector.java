/*
 * Sends HTTP requests for the client and turns their responses into strings, files or streams.
 * POST and GET calls run either synchronously, returning the body, or on a new worker thread that
 * posts the body and headers to an Android Handler under the caller's request id. POST bodies are
 * built by createHttpPostMethod, which moves URL query parameters into the form body and can
 * replace the form with an OTA-encrypted pair. Responses pass through extractHttpResponse and
 * convertStreamToString, whose Base64, decryption and gzip layers are chosen by the flags set on
 * the instance, while an instance marked by isIrisRequest decodes the whole body through temporary
 * files instead. A second path opens a plain HttpURLConnection through init and leaves writing and
 * reading to the caller.
 */
package gr.selvoro.citrongo.enterprise.client.basic.networking;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.OTADataProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import android.util.Base64;
import android.util.Base64InputStream;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.utils.ProgressBarView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import org.apache.http.util.EntityUtils;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import timber.log.Timber;

/**
 * One instance holds one Apache client, shared by every request and worker thread it starts; the
 * flags below apply to all of them until changed.
 */
public class HttpConnector {
	/**
	 * A status outside the standard range that executePostRequestBase handles apart from 200 and
	 * 500; see there.
	 */
	public static final int PIN_PROMPT_HTTP_STATUS_CODE = 665;

	/**
	 * Static and mutable, in milliseconds: the constructor and init read them when they run, so a
	 * change affects only clients or connections created afterwards.
	 */
	public static int CONNECTION_TIMEOUT = 60000;
	public static int WAIT_RESPONSE_TIMEOUT = 120000;
	/**
	 * Used only by useLargeTimeOuts, which applies them to the Apache client and not to the
	 * connection opened by init.
	 */
	public static int CONNECTION_TIMEOUT_LARGE = 120000;
	public static int WAIT_RESPONSE_TIMEOUT_LARGE = 240000;

	/**
	 * Built once in the constructor and reused for every request of this instance.
	 */
	private DefaultHttpClient _client;

	/**
	 * Only affects response decoding: when true the body is read as Base64 text wrapping gzip
	 * data.
	 */
	private boolean _useCompression;
	/**
	 * Read both when a POST body is built (to wrap the form in parama/paramb) and when a response
	 * is decoded, so it must match what the server does for every request of this instance.
	 */
	private boolean _useEncryption;
	/**
	 * When true, convertStreamToString writes the decoded body to a file and returns a fixed
	 * marker instead of the text.
	 */
	private boolean _useStoreData;
	/**
	 * Once set by isIrisRequest it stays true and overrides the other three flags for response
	 * decoding.
	 */
	private boolean _isIrisRequest = false;

	/**
	 * The handler keeps the request id and caller handler of its own call. Both the body and all
	 * response headers go to the caller, whatever the status code; RESPONSE may be null if the
	 * body could not be read.
	 */
	private ResponseHandler<String> createResponseHandler(final int requestId, final Handler callerResponseHandler) {
		return new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response) {
				String result = extractHttpResponse(response, false);
				sendResponseMessage(requestId, callerResponseHandler, result, response.getAllHeaders());
				return result;
			}
		};
	}

	/**
	 * message.what carries the request id so one Handler can tell several requests apart; error
	 * paths pass an empty header array rather than null.
	 */
	private void sendResponseMessage(int requestId, Handler callerResponseHandler, String result, Header[] headers) {
		Message message = new Message();
		message.what = requestId;
		Bundle bundle = new Bundle();
		bundle.putString("RESPONSE", result);
		bundle.putSerializable("HEADERS", headers);
		message.setData(bundle);
		callerResponseHandler.sendMessage(message);
	}

	public HttpConnector() {
		// Timeouts are taken from the static fields at this moment; useLargeTimeOuts can raise
		// them later on the same client.
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, WAIT_RESPONSE_TIMEOUT);

		// TCP_NODELAY sends small request packets at once instead of waiting to coalesce them.
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);

		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
		HttpProtocolParams.setHttpElementCharset(httpParameters, HTTP.UTF_8);

		_useCompression = false;
		_useEncryption = false;
		_useStoreData = false;

		// client certificate authentication when the session requires it
		if (SessionData.getInstance().shouldUseClientAuthentication()) {
			_client = new HttpsDefaultClient(httpParameters);
		} else {
			_client = new DefaultHttpClient(httpParameters);
		}
	}

	/**
	 * A connector for a streamed request (the push channel): init opens an HttpURLConnection, the
	 * caller writes the body made by createHttpPostMethodParameters and reads the reply itself.
	 */
	public HttpConnector(boolean useEncryption, boolean useCompression) {
		// Runs the default constructor first so the client and timeouts exist, then overrides two
		// of the flags it reset.
		this();
		_useEncryption = useEncryption;
		_useCompression = useCompression;
	}

	/**
	 * Null until init runs; getClient returns it as it is.
	 */
	private java.net.HttpURLConnection _connection;

	/**
	 * Opens the connection to url, sending the given headers. A POST writes a form body; a
	 * long-poll waits for data without a read time-out.
	 */
	public void init(String url, Map<String, String> headers, boolean post, boolean longPoll) throws IOException {
		// The URL must use an http or https scheme, since the opened connection is cast to
		// HttpURLConnection.
		_connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		_connection.setConnectTimeout(CONNECTION_TIMEOUT);
		// A read timeout of 0 lets reads block until data arrives or the connection closes.
		_connection.setReadTimeout(longPoll ? 0 : WAIT_RESPONSE_TIMEOUT);
		_connection.setDoInput(true);
		if (post) {
			_connection.setRequestMethod("POST");
			_connection.setDoOutput(true);
			_connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		}
		// Caller headers are applied after Content-Type, so a caller value for Content-Type
		// replaces the form type.
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				_connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
	}

	public java.net.HttpURLConnection getClient() {
		return _connection;
	}

	/**
	 * The URL-encoded form of the parameters, with the query of url (if given) added; encrypted
	 * into parama/paramb as createHttpPostMethod does when OTA encryption is on.
	 */
	public String createHttpPostMethodParameters(String url, Map<String, String> parameters) throws IOException {
		// A copy, so the caller's map is left unchanged; URL query values are put after it and win
		// on a duplicate key, e.g. parameters {a=1} with "?a=2&b=x" give a=2 and b=x.
		HashMap<String, String> allParameters = new HashMap<String, String>();
		if (parameters != null) {
			allParameters.putAll(parameters);
		}
		if (url != null && Uri.parse(url).getEncodedQuery() != null) {
			splitWebServiceParameters(allParameters, Uri.parse(url).getEncodedQuery());
		}
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : allParameters.entrySet()) {
			nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		// The plain form is URL-encoded first and that byte stream is what OTADataProtector
		// encrypts; the device id travels in clear as parama.
		if (_useEncryption) {
			List<NameValuePair> encryptedNameValuePairs = new ArrayList<NameValuePair>();
			encryptedNameValuePairs.add(new BasicNameValuePair("parama", SessionData.getInstance().getDeviceUniqueIdentifier()));
			encryptedNameValuePairs.add(new BasicNameValuePair("paramb",
					OTADataProtector.encryptStream(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8).getContent())));
			nameValuePairs = encryptedNameValuePairs;
		}
		// EntityUtils reads the entity back into text, giving the exact string a
		// UrlEncodedFormEntity would send.
		return EntityUtils.toString(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
	}

	/**
	 * Changes the params of the existing client, so it applies to every later request on this
	 * connector, including ones on worker threads; the HttpURLConnection from init keeps the
	 * normal timeouts.
	 */
	public void useLargeTimeOuts() {
		HttpConnectionParams.setConnectionTimeout(_client.getParams(), CONNECTION_TIMEOUT_LARGE);
		HttpConnectionParams.setSoTimeout(_client.getParams(), WAIT_RESPONSE_TIMEOUT_LARGE);
	}

	public void useCompression(boolean useCompression) {
		_useCompression = useCompression;
	}

	public void useDataEncryption(boolean useEncryption) {
		_useEncryption = useEncryption;
	}

	public void useStoreDataToDisk(boolean useStoreData) {
		_useStoreData = useStoreData;
	}

	/**
	 * The public async overloads differ only in the body: a parameter map becomes a form, a
	 * StringEntity is sent as is; all go to the private overload.
	 */
	public void executePostRequestAsync(final String url, int requestId, HashMap<String, String> parameters,
			Handler responseHandler) {
		this.executePostRequestAsync(url, requestId, parameters, null, responseHandler, null);
	}

	public void executePostRequestAsync(String url, int requestId, StringEntity data, Handler responseHandler) {
		this.executePostRequestAsync(url, requestId, null, data, responseHandler, null);
	}

	public void executePostRequestAsync(String url, int requestId, HashMap<String, String> parameters,
			Handler responseHandler, final Header[] headers) {
		this.executePostRequestAsync(url, requestId, parameters, null, responseHandler, headers);
	}

	public void executePostRequestAsync(String url, int requestId, StringEntity data, Handler responseHandler,
			final Header[] headers) {
		this.executePostRequestAsync(url, requestId, null, data, responseHandler, headers);
	}

	/**
	 * Without connectivity nothing happens and the handler never gets a message. On a request
	 * error the handler gets a message with a null RESPONSE.
	 */
	private void executePostRequestAsync(final String url, final int requestId, final HashMap<String, String> parameters,
			final StringEntity data, final Handler responseHandler, final Header[] headers) {
		if (ConnectivityInfo.hasNetworkConnectivity()) {
			// Each call starts a new thread; the network work and the ResponseHandler run on it,
			// and only the Message reaches the Handler's thread.
			Thread workerThread = new Thread() {
				@Override
				public void run() {

					this.setName(getClass().getName());
					try {
						// createHttpPostMethod wraps build failures in IllegalStateException,
						// which the catches below do not handle, so in that case the thread ends
						// without sending a message.
						HttpPost httpMethod = createHttpPostMethod(url, parameters, headers, data);

						_client.execute(httpMethod, createResponseHandler(requestId, responseHandler));

					} catch (ClientProtocolException ex0) {
						sendResponseMessage(requestId, responseHandler, null, new Header[0]);
					} catch (IOException ex1) {
						sendResponseMessage(requestId, responseHandler, null, new Header[0]);
					}
				}
			};
			workerThread.start();
		}
	}

	/**
	 * Synchronous POSTs run on the calling thread and block for up to the timeouts; all but the
	 * bypassing variant respect the global HTTP block and handle the PIN status.
	 */
	public String executePostRequest(final String url, HashMap<String, String> parameters)
			throws ClientProtocolException, IOException {
		return executePostRequest(url, parameters, null, null, false, true);
	}

	public String executePostRequest(final String url, StringEntity data) throws ClientProtocolException, IOException {
		return executePostRequest(url, null, data, null, false, true);
	}

	public String executePostRequestWithProgressEvents(final String url, HashMap<String, String> parameters,
			Header[] headers) throws ClientProtocolException, IOException {
		// Progress events are requested only when a progress view is configured;
		// sendConfigurationDownloadEvent checks the same setting again before broadcasting.
		return CompilationConfiguration.getInstance().useCirculoProgressOnconfiguration() != ProgressBarView.NONE ?
				executePostRequestBase(url, parameters, null, headers, false, true, true)
				: executePostRequestBase(url, parameters, null, headers, false, true, false);
	}

	public String executePostRequest(final String url, HashMap<String, String> parameters, Header[] headers)
			throws ClientProtocolException, IOException {
		return executePostRequest(url, parameters, null, headers, false, true);
	}

	public String executePostRequest(final String url, StringEntity data, final Header[] headers)
			throws ClientProtocolException, IOException {
		return executePostRequest(url, null, data, headers, false, true);
	}

	/**
	 * Ignores the global block and, on the PIN status, returns a marker string instead of raising
	 * another prompt.
	 */
	public String executePostRequestBypassingBlocking(String url, HashMap<String, String> parameters, Header[] headers)
			throws ClientProtocolException, IOException {
		return executePostRequest(url, parameters, null, headers, true, false);
	}

	private String executePostRequest(final String url, HashMap<String, String> parameters, StringEntity data,
									  Header[] headers, boolean byPassBlocking, boolean shouldHandlePinPromptResponseCode)
			throws ClientProtocolException, IOException {
		return executePostRequestBase(url, parameters, data, headers, byPassBlocking,
				shouldHandlePinPromptResponseCode, false);
	}

	/**
	 * Returns the decoded body only for 200, and null when HTTP is blocked, when there is no
	 * connectivity, when the body cannot be decoded, after a PIN prompt, or for any other status
	 * except 500, which throws.
	 */
	private String executePostRequestBase(final String url, HashMap<String, String> parameters, StringEntity data,
			Header[] headers, boolean byPassBlocking, boolean shouldHandlePinPromptResponseCode, boolean showProgress)
			throws ClientProtocolException, IOException {
		String response = null;

		// While blocked the request is not even built.
		if (GlobalApplicationContext.isHTTPConnectionsBlocked() && !byPassBlocking) {
			return null;
		}

		// Built before the connectivity check, so a build failure throws even when offline.
		HttpPost httpMethod = createHttpPostMethod(url, parameters, headers, data);

		if (ConnectivityInfo.hasNetworkConnectivity()) {

			HttpResponse httpResponse = _client.execute(httpMethod);

			int statusLine = httpResponse.getStatusLine().getStatusCode();
			// Negative when the server sends no length; that value is still passed to the start
			// event.
			long contenLength = httpResponse.getEntity().getContentLength();
			Timber.d("executePostRequest response code :" + String.valueOf(statusLine) + ",content length:"
					+ contenLength);
			if (showProgress) {
				sendIrisDownloadStartEvent(contenLength);
			}

			// Each branch consumes the entity before leaving, which lets the client reuse its
			// connection for the next request.
			if (statusLine == HttpURLConnection.HTTP_OK) {
				response = extractHttpResponse(httpResponse, showProgress);

				if (showProgress) {
					sendIrisDownloadFinishedEvent();
				}

				consumeResponse(httpResponse);
			} else {
				if (statusLine == HttpURLConnection.HTTP_INTERNAL_ERROR) {

					consumeResponse(httpResponse);

					// Consumed before the throw so the connection is released.
					throw new InternalGOServerException("Server is not available (Error code 500)");
				} else if (statusLine == PIN_PROMPT_HTTP_STATUS_CODE) {

					if (shouldHandlePinPromptResponseCode) {
						Handler uiHandler = VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents();
						int event = 18;

						// The block is set before the UI message is posted, so every later request
						// without bypass returns null at once until the block is lifted elsewhere;
						// this call itself returns null.
						GlobalApplicationContext.blockHTTPConnections();

						Message msg = Message.obtain(uiHandler, event);
						Bundle dataBundle = new Bundle();
						dataBundle.putSerializable("abort", "0");
						msg.setData(dataBundle);

						uiHandler.sendMessage(msg);

						consumeResponse(httpResponse);
					} else {
						consumeResponse(httpResponse);

						// A fixed marker string lets the caller tell the PIN status apart from a
						// real body and from null.
						return "^^$$##^^Status_PIN_Prompt_Response_Code";
					}
				} else {

					// The body of other statuses is read only to log it when logging is on; the
					// method then returns null.
					if (CompilationConfiguration.isLoggingEnabled()) {
						try {
							BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity()
									.getContent(), "UTF8"), 64 * 1024 - 1);
							StringBuilder sb = new StringBuilder();

							String line = null;
							while ((line = reader.readLine()) != null) {
								sb.append(line).append("\n");
							}
							Timber.d("unexpected http response (code:" + String.valueOf(statusLine) + " length:"
									+ contenLength + "[" + sb.toString() + "]");
						} catch (IOException ex) {
							consumeResponse(httpResponse);
							throw ex;
						}
					}

					consumeResponse(httpResponse);
				}
			}
		}

		return response;
	}

	/**
	 * Errors here are swallowed; a stack trace is printed only in debug builds.
	 */
	private void consumeResponse(HttpResponse httpResponse) {
		// force stream close
		try {
			httpResponse.getEntity().consumeContent();
		} catch (Exception ex) {
			if (CompilationConfiguration.isDebugBuild()) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The iris events report the configuration download and the resources events the binary file
	 * download; each set is a start with a size extra, progress with a running total, and finished
	 * with no extra.
	 */
	private void sendIrisDownloadStartEvent(long irisSize) {
		sendConfigurationDownloadEvent(
				"gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.start",
				"gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.start.size", irisSize);
	}

	private void sendIrisDownloadFinishedEvent() {
		sendConfigurationDownloadEvent(
				"gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.finished", null, 0);
	}

	private void sendIrisDownloadProgressEvent(long downloaded) {
		sendConfigurationDownloadEvent(
				"gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.progress",
				"gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.progress.totalbytes",
				downloaded);
	}

	private void sendResourcesDownloadStartEvent(long resourcesSize) {
		sendConfigurationDownloadEvent(
				"gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.start",
				"gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.start.size", resourcesSize);
	}

	private void sendResourcesDownloadFinishedEvent() {
		sendConfigurationDownloadEvent(
				"gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.finished", null, 0);
	}

	private void sendResourcesDownloadProgressEvent(long downloaded) {
		sendConfigurationDownloadEvent(
				"gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.progress",
				"gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.progress.totalbytes",
				downloaded);
	}

	/**
	 * Broadcasts only when a progress view is configured; extraValue is added as a long extra and
	 * left out when extra is null.
	 */
	private void sendConfigurationDownloadEvent(String action, String extra, long extraValue) {
		if (CompilationConfiguration.getInstance().useCirculoProgressOnconfiguration() != ProgressBarView.NONE) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(action);

			if (extra != null) {
				broadcastIntent.putExtra(extra, extraValue);
			}

			GlobalApplicationContext.getGlobalApplicationContext()
					.sendBroadcast(broadcastIntent);
		}
	}

	public void executeGetRequestAsync(final String url, int requestId, Handler responseHandler) {
		executeGetRequestAsync(url, requestId, responseHandler, null);
	}

	/**
	 * Like the async POST, the response goes to the handler and request id of this call. On a
	 * request error the handler gets a message with a null RESPONSE.
	 */
	public void executeGetRequestAsync(final String url, final int requestId, final Handler responseHandler, final Header[] headers) {
		if (ConnectivityInfo.hasNetworkConnectivity()) {
			Thread workerThread = new Thread() {
				@Override
				public void run() {

					this.setName(getClass().getName());
					try {
						HttpGet httpMethod = new HttpGet(url);
						if (headers != null) {
							httpMethod.setHeaders(headers);
						}

						_client.execute(httpMethod, createResponseHandler(requestId, responseHandler));

					} catch (ClientProtocolException ex0) {
						if (CompilationConfiguration.isDebugBuild()) {
							ex0.printStackTrace();
						}
						sendResponseMessage(requestId, responseHandler, null, new Header[0]);
					} catch (IOException ex1) {
						if (CompilationConfiguration.isDebugBuild()) {
							ex1.printStackTrace();
						}
						sendResponseMessage(requestId, responseHandler, null, new Header[0]);
					}
				}
			};
			workerThread.start();
		}
	}

	public String executeGetRequest(String url) {
		return executeGetRequest(url, null);
	}

	/**
	 * Returns "" when there is no connectivity, null when the request throws or the body cannot be
	 * decoded, and otherwise the body for any status, since the status code is not checked; the
	 * global HTTP block is not consulted.
	 */
	public String executeGetRequest(String url, Header[] headers) {
		String response = "";
		HttpGet httpMethod;

		try {
			if (ConnectivityInfo.hasNetworkConnectivity()) {
				httpMethod = new HttpGet(url);
				if (headers != null) {
					httpMethod.setHeaders(headers);
				}

				HttpResponse httpResponse = _client.execute(httpMethod);
				// convertStreamToString closes the body stream after reading it.
				response = extractHttpResponse(httpResponse, false);
			}
		} catch (ClientProtocolException ex0) {
			Timber.d("executeGetRequest:ClientProtocolException" + ex0.getMessage());
			response = null;
		} catch (IOException ex1) {
			Timber.d("executeGetRequest:IOException" + ex1.getMessage());
			response = null;
		}

		return response;
	}

	/**
	 * Builds a POST whose URL carries no query: the query pairs are decoded into parameters, which
	 * is the caller's own map when one is given, so that map gains those entries.
	 */
	private HttpPost createHttpPostMethod(String url, HashMap<String, String> parameters, Header[] headers,
			StringEntity data) {
		HttpPost httpMethod = null;
		try {
			Uri uri = Uri.parse(url);

			StringBuilder sb = new StringBuilder();
			sb.append(uri.getScheme()).append("://").append(uri.getHost());
			if (uri.getPort() != -1) {
				sb.append(":").append(uri.getPort());
			}
			sb.append(uri.getPath());

			// After this the map is never null, so the block below always runs and every POST gets
			// a form entity, empty when there are no pairs.
			if (parameters == null) {
				parameters = new HashMap<String, String>();
			}

			// this was already encoded, so we'll have to split it to
			// decode it (UrlEncodedFormEntity will do the encoding)
			String query = uri.getQuery();
			// getQuery only tests for a query; the still-encoded form is split so each value is
			// decoded once by splitWebServiceParameters and encoded once by UrlEncodedFormEntity.
			if (query != null) {
				String rawQuery = new String(uri.getEncodedQuery());
				splitWebServiceParameters(parameters, rawQuery);
			}

			httpMethod = new HttpPost(sb.toString());

			if (parameters != null) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				for (Map.Entry<String, String> entry : parameters.entrySet()) {
					String value = entry.getValue();
					nameValuePairs.add(new BasicNameValuePair(entry.getKey(), value));
				}

				if (_useEncryption) {
					String deviceID = SessionData.getInstance().getDeviceUniqueIdentifier();
					List<NameValuePair> encryptedNameValuePairs = new ArrayList<NameValuePair>();
					encryptedNameValuePairs.add(new BasicNameValuePair("parama", deviceID));

					String encryptedDataString = OTADataProtector.encryptStream(new UrlEncodedFormEntity(
							nameValuePairs, HTTP.UTF_8).getContent());

					encryptedNameValuePairs.add(new BasicNameValuePair("paramb", encryptedDataString));

					httpMethod.setEntity(new UrlEncodedFormEntity(encryptedNameValuePairs, HTTP.UTF_8));
				} else {
					httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				}
			}

			// A StringEntity replaces the form entity set above, so the parameter map and URL
			// query are not sent when data is given.
			if (data != null) {
				// The raw data stream is encrypted and sent as a UTF-8 string entity, without the
				// parama device id.
				if (_useEncryption) {
					String encryptedDataString = OTADataProtector.encryptStream(data.getContent());

					StringEntity encryptedData = new StringEntity(encryptedDataString, HTTP.UTF_8);

					httpMethod.setEntity(encryptedData);
				} else {
					httpMethod.setEntity(data);
				}
			}

			// setHeaders replaces any headers already on the request with this array.
			if (headers != null) {
				httpMethod.setHeaders(headers);
			}

		} catch (Exception ex0) {
			Timber.d(ex0.getMessage());
			// Any failure, including an encryption error, surfaces as an unchecked
			// IllegalStateException rather than the IOException the callers declare.
			throw new IllegalStateException("Could not build the POST request", ex0);
		}

		return httpMethod;
	}

	/**
	 * Splits on '&' and then on the first '='; names are kept as written and values are
	 * URL-decoded, where '+' also becomes a space. Example: a=1%202&cgo.imgurl=x%2Fy&flag gives
	 * a="1 2", cgo.imgurl="x%2Fy" and flag="". A later pair with the same name replaces an earlier
	 * one, and a pair that fails to decode is logged and skipped.
	 */
	private void splitWebServiceParameters(HashMap<String, String> webServiceParameters,
			String parameters) {
		if (parameters != null && parameters.length() > 0) {
			String[] params = StringUtils.split(parameters, '&');

			for (String param : params) {
				int startOfURLParameters;
				try {
					startOfURLParameters = StringUtils.indexOf(param, '=');
					if (startOfURLParameters != -1) {
						String parameterName = StringUtils.substring(param, 0, startOfURLParameters);

						String parameterValue = StringUtils.substring(param, startOfURLParameters + 1);

						// The four cgo.* names, compared ignoring case, keep their values still
						// encoded.
						boolean parameterThatshouldNotBeTouchedToKeratoMouMesa = StringUtils.equalsIgnoreCase(
								parameterName,
								"cgo.imgurl")
								|| StringUtils.equalsIgnoreCase(parameterName, "cgo.size")
								|| StringUtils.equalsIgnoreCase(parameterName, "cgo.imgw")
								|| StringUtils.equalsIgnoreCase(parameterName, "cgo.imgh");

						if (!parameterThatshouldNotBeTouchedToKeratoMouMesa) {
							parameterValue = URLDecoder.decode(parameterValue, HTTP.UTF_8);
						}
						webServiceParameters.put(parameterName, parameterValue);
					} else {
						webServiceParameters.put(param, "");
					}

				} catch (Exception ex0) {
					Timber.d(ex0.getMessage());
				}
			}
		}
	}

	/**
	 * Turns the body into a string according to the instance flags; a null stream gives "" and on
	 * every other path the stream is closed by the finally, including the early returns.
	 */
	private String convertStreamToString(InputStream is, final String encoding, boolean showProgress) throws IOException {
		String response;

		if (is != null) {
			StringBuilder sb = new StringBuilder();

			try {
				InputStreamReader reader = null;

				// The iris path takes precedence over all other flags and does its own decoding
				// through files.
				if (_isIrisRequest) {
					return parseIrisRequest(encoding, sb, is);
				}

				// Layers are unwrapped in reverse of how the body is built: the Base64 text is
				// decoded first, then decrypted, then gunzipped. Compression alone still implies
				// Base64, while the plain case reads the bytes directly.
				if (_useEncryption && _useCompression) {
					final Cipher otaDecryptor = OTADataProtector.getOTADecryptor();

					Base64InputStream base64InputStream = new Base64InputStream(is, Base64.DEFAULT);
					CipherInputStream csi = new CipherInputStream(base64InputStream, otaDecryptor);
					GZIPInputStream gzis = new GZIPInputStream(csi);
					reader = new InputStreamReader(gzis, encoding);

				} else if (_useEncryption && !_useCompression) {
					final Cipher otaDecryptor = OTADataProtector.getOTADecryptor();

					Base64InputStream base64InputStream = new Base64InputStream(is, Base64.DEFAULT);
					CipherInputStream csi = new CipherInputStream(base64InputStream, otaDecryptor);
					reader = new InputStreamReader(csi, encoding);

				} else if (!_useEncryption && _useCompression) {
					Base64InputStream base64InputStream = new Base64InputStream(is, Base64.DEFAULT);
					GZIPInputStream ungZipInputStream = new GZIPInputStream(base64InputStream);
					reader = new InputStreamReader(ungZipInputStream, encoding);
				} else {
					reader = new InputStreamReader(is, encoding);
				}

				char[] buf = null;

				int counter = 0;
				// Progress totals count characters, not bytes, so for multi-byte text they differ
				// from the content length sent in the start event.
				if (!_useStoreData) {
					buf = new char[4096];
					int len = 0;
					while ((len = reader.read(buf)) > 0) {
						counter += len;
						sb.append(buf, 0, len);
						if (showProgress) {
							sendIrisDownloadProgressEvent(counter);
						}
					}
				} else {
					// Every stored response goes to the same irisResponse path in the store data
					// directory.
					File fileOut = new File(FileSystemLocations.getStoreDataDirPath() + "/irisResponse");
					if (!fileOut.exists()) {
						fileOut.createNewFile();
					}
					OutputStream out = null;

					try {

						out = FileSystemOperations.getOutputStream(fileOut, FileSystemOperations.MODE_AS_IS);
						// A 1M-char buffer; each pass is encoded back to UTF-8 bytes before
						// writing, so the file holds the decoded text rather than the raw body.
						buf = new char[1024 * 1024];
						int available = 0;

						while ((available = reader.read(buf)) != -1) {
							// only the characters read in this pass are written
							ByteBuffer encoded = Charset.forName("UTF-8").encode(CharBuffer.wrap(buf, 0, available));
							out.write(encoded.array(), encoded.arrayOffset() + encoded.position(), encoded.remaining());
							if (showProgress) {
								// In this branch the counter only advances when progress is shown.
								counter += available;
								sendIrisDownloadProgressEvent(counter);
							}
						}

						out.flush();

					} finally {
						if (out != null) {
							out.close();
						}
					}

					// The caller receives this fixed text instead of the body when data is stored
					// to disk.
					sb.append("storeDataToDisk");
				}

			}
			catch (Exception ex) {
				ex.printStackTrace();
				String s = null;

				if (ex.getMessage() != null) {
					Timber.d("convertStreamToString error (line dump follow)" + ex.getMessage());
				}

				BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding), 64 * 1024 - 1);

				while ((s = reader.readLine()) != null) {
					Timber.d("raw length: %d, data: %s", s.length(), s);
				}
				throw new IOException(ex);
			}
			catch (OutOfMemoryError ex) {
				return "";
			} finally {
				is.close();
			}

			response = sb.toString();
		} else {
			response = "";
		}

		return response;
	}

	/**
	 * Decodes the body in four passes through files in the store data directory: the raw Base64
	 * text is saved to .b64, decoded into .enc, decrypted by FileProtector.decryptFileC into .gz,
	 * then gunzipped and appended to sb.
	 */
	private String parseIrisRequest(final String encoding, StringBuilder sb, InputStream is) throws IOException {
			Timber.d("starting IRIS rx..");

			int totalBytesRead = 0;
			File destinationFile = new File(FileSystemLocations.getStoreDataDirPath(), "_current_iris_file_raw.b64");

			FileOutputStream fileOutputStream = new FileOutputStream(destinationFile);

			BufferedOutputStream bufferedOuputStream = new BufferedOutputStream(fileOutputStream, 4096);

			byte[] buffer = new byte[4096];

			int bytesRead;
			try {
				while ((bytesRead = is.read(buffer)) != -1) {
					totalBytesRead += bytesRead;
					bufferedOuputStream.write(buffer, 0, bytesRead);
				}
			} finally {
				bufferedOuputStream.close();
			}
			// The caller's finally closes this stream again.
			is.close();

			Timber.d("IRIS rxed [" + String.valueOf(totalBytesRead) + "]bytes...doing base64 decode...");

			FileInputStream fis = new FileInputStream(new File(FileSystemLocations.getStoreDataDirPath(), "_current_iris_file_raw.b64"));
			FileOutputStream fos = new FileOutputStream(new File(FileSystemLocations.getStoreDataDirPath(), "_current_iris_file_raw.enc"));
			Base64InputStream b64is = new Base64InputStream(fis, Base64.DEFAULT);

			try {
				int blockSize = 2048;
				byte[] b64readbuffer = new byte[blockSize];
				int noBytes;
				int totalBytes = 0;

				while ((noBytes = b64is.read(b64readbuffer, 0, blockSize)) != -1) {
					totalBytes += noBytes;
					fos.write(b64readbuffer, 0, noBytes);

					fos.flush();
				}

				fos.close();

				b64is.close();

				Timber.d("Base64 decoding [%d bytes] done.", totalBytes);
			} catch (Exception ex) {
				Timber.e(ex, "Base64 decoding failed.");
				throw new IOException(ex);
			} finally {
				fos.close();
				b64is.close();
			}

			FileInputStream cis = new FileInputStream(new File(FileSystemLocations.getStoreDataDirPath(), "_current_iris_file_raw.enc"));
			FileOutputStream cos = new FileOutputStream(new File(FileSystemLocations.getStoreDataDirPath(), "_current_iris_file_raw.gz"));

			FileProtector.decryptFileC(cis, cos);

			FileInputStream zis = new FileInputStream(new File(FileSystemLocations.getStoreDataDirPath(), "_current_iris_file_raw.gz"));
			GZIPInputStream ungZipInputStream = new GZIPInputStream(zis);

			BufferedReader reader = new BufferedReader(new InputStreamReader(ungZipInputStream, encoding), 4096);

			// The counter is reused for the characters of the final text.
			totalBytesRead = 0;
			char[] charBuffer = new char[2048];
			try {
				while ((bytesRead = reader.read(charBuffer, 0, 2048)) != -1) {
					totalBytesRead += bytesRead;
					sb.append(new String(charBuffer, 0,	bytesRead));
				}
			} catch (Exception ex) {
				Timber.d("pira tarxidia mou [" + String.valueOf(totalBytesRead) + "][" + sb.toString() + "]");
				ungZipInputStream.close();
				reader.close();
				throw ex;
			}

			ungZipInputStream.close();
			reader.close();

			// The three files are deleted only after a full read; if a step throws they stay until
			// the next iris response overwrites them.
			new File(FileSystemLocations.getStoreDataDirPath(), "_current_iris_file_raw.b64").delete();
			new File(FileSystemLocations.getStoreDataDirPath(), "_current_iris_file_raw.enc").delete();
			new File(FileSystemLocations.getStoreDataDirPath(), "_current_iris_file_raw.gz").delete();

			return sb.toString();
	}

	/**
	 * Any IOException, including one wrapped by convertStreamToString, becomes a null result, so
	 * callers see null rather than an exception.
	 */
	private final String extractHttpResponse(HttpResponse httpResponse, boolean showProgress) {
		String response = null;
		HttpEntity entity = httpResponse.getEntity();
		try {

			InputStream entityContentInputStream = entity.getContent();

			response = convertStreamToString(entityContentInputStream, "UTF8",
					showProgress);
		} catch (IOException ex0) {
			Timber.d(" " + ex0.getMessage());
		}

		return response;
	}

	/**
	 * Writes the body to destinationFile whatever the status code, and checks neither connectivity
	 * nor the global HTTP block; the body is copied as raw bytes, so the decoding flags do not
	 * apply, though encryption still applies to the request form.
	 */
	public void retrieveBinaryFileThroughPost(final String url, HashMap<String, String> parameters, Header[] headers,
			File destinationFile, boolean showProgress) throws ClientProtocolException, IOException {

		HttpPost httpMethod = createHttpPostMethod(url, parameters, headers, null);

		HttpResponse httpResponse = _client.execute(httpMethod);

		HttpEntity entity = httpResponse.getEntity();

		long contenLength = httpResponse.getEntity().getContentLength();
		Timber.d("retrieveBinaryFileThroughPost repsonse code :"
				+ String.valueOf(httpResponse.getStatusLine().getStatusCode()) + ",content length:" + contenLength);

		if (showProgress) {
			sendResourcesDownloadStartEvent(contenLength);
		}

		InputStream hostInputStream = entity.getContent();

		OutputStream bufferedOuputStream = FileSystemOperations.getOutputStream(destinationFile, 4096, FileSystemOperations.MODE_AS_IS);

		byte[] buffer = new byte[4096];
		int totalBytesRead = 0;

		int bytesRead;
		try {
			while ((bytesRead = hostInputStream.read(buffer)) != -1) {
				bufferedOuputStream.write(buffer, 0, bytesRead);

				if (showProgress) {
					totalBytesRead += bytesRead;
					sendResourcesDownloadProgressEvent(totalBytesRead);
				}
			}
		} finally {
			// The output is closed before the input, and the input is closed even if closing the
			// output throws.
			try {
				bufferedOuputStream.close();
			} finally {
				hostInputStream.close();
			}
		}

		if (showProgress) {
			sendResourcesDownloadFinishedEvent();
		}
	}

	/**
	 * The caller owns the returned stream and must read or close it to free the client's
	 * connection; status and decoding flags are ignored here too.
	 */
	public InputStream retrieveBinaryDataThroughPost(final String url, HashMap<String, String> parameters, Header[] headers) throws ClientProtocolException, IOException {

		HttpPost httpMethod = createHttpPostMethod(url, parameters, headers, null);

		HttpResponse httpResponse = _client.execute(httpMethod);

		HttpEntity entity = httpResponse.getEntity();

		return entity.getContent();
	}

	/**
	 * The flag cannot be cleared; every later response of this connector goes through
	 * parseIrisRequest.
	 */
	public void isIrisRequest() {
		_isIrisRequest = true;
	}
}
