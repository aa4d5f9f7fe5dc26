/*
 * Sends one HTTP request through Apache HttpClient and turns the reply into a
 * StandAloneWebResponse, and separately builds the JSON status-and-action envelope that reports a
 * PendingActionItem's outcome. execWebRequest makes a fresh client for each call, copies the JSON
 * headers onto the request, attaches any non-empty body, executes the request, and reads the
 * status, MIME type, decoded body and headers. It shuts the client down in a finally block.
 * createStandAloneJSONWebResponse embeds the item's stored response, through
 * StandAloneWebResponse.toJSONFormat, next to the item's own request fields.
 */
package gr.selvoro.citrongo.enterprise.client.basic.networking;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionItem;

import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class StandAloneConnector {
    public static final String TAG = "StandAloneConnector";

    /**
     * Only GET, POST, DELETE, PUT and PATCH, matched in any case, issue a request, and a null
     * requestMethod throws NullPointerException at the first comparison. Network and protocol
     * exceptions from execute are not caught here; they reach the caller after the finally block
     * has released the entity and shut the client down.
     */
    public static StandAloneWebResponse execWebRequest(String url, String requestMethod, String body, JSONObject headers) throws Exception {
        HttpGet httpGet;
        HttpPost httpPost;
        StandAloneWebResponse response;
        DefaultHttpClient httpClient = null;
        HttpResponse data = null;
        // Both limits are 10 * 1000 = 10000 ms: one for opening the connection and one for each
        // socket read, not for the whole exchange.
        int timeoutConnection = 10 * 1000;
        int timeoutSocket = 10 * 1000;
        String headersStr;

        // The headers are rendered to a string only for the debug log line below.
        if (headers != null) headersStr = headers.toString();
        else headersStr = null;

        Timber.d("--Executing stand alone request [url: %s] [method: %s] [body: %s] [headers: %s]", url, requestMethod, body, headersStr);

        try {
            httpClient = new DefaultHttpClient();
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            httpClient.setParams(httpParameters);

            if (requestMethod.equalsIgnoreCase("GET")) {
                httpGet = new HttpGet(url);

                if (headers != null) {
                    // Each JSON key becomes one request header, and its value is cast to String. A
                    // JSONException for a key drops only that header, and the rest are still
                    // added.
                    Iterator<String> iterator = headers.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        try {
                            httpGet.addHeader(key, (String) headers.get(key));
                        } catch (JSONException ex) {
                        }
                    }
                }

                data = httpClient.execute(httpGet);
            } else if (requestMethod.equalsIgnoreCase("POST")) {
                httpPost = new HttpPost(url);

                if (headers != null) {
                    Iterator<String> iterator = headers.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        try {
                            httpPost.addHeader(key, (String) headers.get(key));
                        } catch (JSONException ex) {
                        }
                    }
                }

                // An empty or null body sends no entity, so content type and charset are left to
                // the StringEntity defaults only when a body exists.
                if ((body != null) && (body.length() > 0))
                    httpPost.setEntity(new StringEntity(body));

                data = httpClient.execute(httpPost);
            } else if (requestMethod.equalsIgnoreCase("DELETE")) {
                // DELETE goes through HttpDeleteWithBody so that, like POST, PUT and PATCH, it can
                // carry the body as an entity.
                HttpDeleteWithBody httpClientBodyDelete;
                httpClientBodyDelete = new HttpDeleteWithBody(url);

                if (headers != null) {
                    Iterator<String> iterator = headers.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();

                        try {
                            httpClientBodyDelete.addHeader(key, (String) headers.get(key));
                        } catch (JSONException ex) {
                        }
                    }
                }

                if ((body != null) && (body.length() > 0))
                    httpClientBodyDelete.setEntity(new StringEntity(body));

                data = httpClient.execute(httpClientBodyDelete);
            } else if (requestMethod.equalsIgnoreCase("PUT")) {
                HttpPut httpPut = new HttpPut(url);


                if (headers != null) {
                    Iterator<String> iterator = headers.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();

                        try {
                            httpPut.addHeader(key, (String) headers.get(key));
                        } catch (JSONException ex) {
                        }
                    }
                }

                if ((body != null) && (body.length() > 0))
                    httpPut.setEntity(new StringEntity(body));

                data = httpClient.execute(httpPut);
            } else if (requestMethod.equalsIgnoreCase("PATCH")) {
                HttpPatch httpPatch = new HttpPatch(url);

                if (headers != null) {
                    Iterator<String> iterator = headers.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();

                        try {
                            httpPatch.addHeader(key, (String) headers.get(key));
                        } catch (JSONException ex) {
                        }
                    }
                }

                if ((body != null) && (body.length() > 0))
                    httpPatch.setEntity(new StringEntity(body));

                data = httpClient.execute(httpPatch);
            }

            String mimeTypeResponse;
            String encoding = null;
            String responseData;
            Header contentType = data.getFirstHeader("Content-Type");
            // The MIME type is the part before the first ";". For example, "application/json;
            // charset=utf-8" splits into "application/json" and " charset=utf-8", giving
            // "application/json". A missing Content-Type gives "".
            String[] contentTypeHeader = (contentType != null) ? contentType.getValue().split(";") : new String[] {""};
            mimeTypeResponse = contentTypeHeader[0].trim();
            // The charset is read from a separate response header named "charset", not from the
            // Content-Type parameter. In the example above, decoding therefore still falls through
            // to the utf-8 default.
            Header charset = data.getFirstHeader("charset");

            if (charset != null) {
                encoding = charset.getValue().split(";")[0].trim();
            }

            // A response without an entity yields an empty body, never null. An encoding that is
            // blank after trimming also falls back to utf-8.
            if (data.getEntity() == null) {
                responseData = "";
            } else if ((encoding != null) && (!encoding.trim().equalsIgnoreCase(""))) {
                responseData = EntityUtils.toString(data.getEntity(), encoding);
            } else {
                responseData = EntityUtils.toString(data.getEntity(), "utf-8");
            }

            int statusCode = data.getStatusLine().getStatusCode();
            JSONObject headersJObj = new JSONObject();

            // Headers are copied in arrival order with put, so a repeated name keeps only its last
            // value. For example, two Set-Cookie headers leave just the second.
            Header[] responseHeaders = data.getAllHeaders();
            if ((responseHeaders != null) && (responseHeaders.length > 0)) {
                for (int i = 0; i < responseHeaders.length; i++) {
                    headersJObj.put(responseHeaders[i].getName(), responseHeaders[i].getValue());
                }
            }

            response = new StandAloneWebResponse(statusCode, mimeTypeResponse, responseData, headersJObj);
            // Consuming the entity releases the connection on the normal path. The finally block
            // repeats the call for paths that threw, and it ignores that call's errors.
            if (data.getEntity() != null) data.getEntity().consumeContent();

            Timber.d("Stand allone web request executed successfuly");
            Timber.d("--Executing stand alone response [code: %s]  [headers: %s]  [body: %s]", response.getStatusCode(), response.getHeaders().toString(), response.getBody());
        } finally {
            if ((data != null) && (data.getEntity() != null)) {
                try {
                    data.getEntity().consumeContent();
                } catch (Exception ex) {

                }
            }
            if (httpClient != null) {
                // Each call creates its own client, so shutting its connection manager down frees
                // every connection it opened.
                httpClient.getConnectionManager().shutdown();
            }
        }

        return response;
    }

    /**
     * Builds {"status":{...},"action":{...}}. Status holds row counts, the optional response
     * "value", "complete" and an optional "error". Action echoes the item's retry, visible, type,
     * callback, data, headers, label ("log") and URL. If building the JSON throws, the method
     * returns a fixed error envelope instead.
     */
    public static String createStandAloneJSONWebResponse(PendingActionItem actionItem) {
        try {
            JSONObject responseJObj = new JSONObject();
            JSONObject actionJObj = new JSONObject();
            JSONObject statusJObj = new JSONObject();
            JSONObject rowsJObj = new JSONObject();
            // The three row counts are always the string "0"; nothing in this method counts rows.
            rowsJObj.put("added", "0");
            rowsJObj.put("deleted", "0");
            rowsJObj.put("changed", "0");
            statusJObj.put("rows", rowsJObj);

            // The stored response goes in as the string returned by toJSONFormat, not as a nested
            // object, so a reader must parse it a second time. A null result leaves "value" out.
            if (actionItem.getStandAloneWebResponse() != null) {
                String webResponse = actionItem.getStandAloneWebResponse().toJSONFormat();
                if (webResponse != null)
                    statusJObj.put("value", actionItem.getStandAloneWebResponse().toJSONFormat());
            }

            statusJObj.put("complete", (actionItem.isSuccessful()) ? "success" : "error");
            // "error" appears only for a failed item that has a message. A successful item never
            // gets it, even when it has a message.
            if ((!actionItem.isSuccessful()) && (actionItem.getErrorMessage() != null))
                statusJObj.put("error", actionItem.getErrorMessage());

            responseJObj.put("status", statusJObj);
            // Flags are written as the strings "1" and "0" rather than JSON booleans.
            actionJObj.put("retry", (actionItem.getRetry()) ? "1" : "0");
            actionJObj.put("visible", (actionItem.getVisible()) ? "1" : "0");
            actionJObj.put("type", actionItem.getType());
            actionJObj.put("callback", actionItem.getCallback());
            actionJObj.put("data", actionItem.getRequestData());
            if (actionItem.getRequestHeaders() != null)
                actionJObj.put("headers", actionItem.getRequestHeaders().toString());
            actionJObj.put("log", actionItem.getLabel());
            actionJObj.put("url", actionItem.getURL());
            responseJObj.put("action", actionJObj);

            return responseJObj.toString();
        } catch (Exception ex) {
            // Stack traces are printed only in debug builds. Either way, the fixed error JSON
            // below is returned, carrying "complete":"error" and no "action" part.
            if (CompilationConfiguration.isDebugBuild()) ex.printStackTrace();
            try {
                return "{\"status\":{\"complete\":\"error\",\"error\":\"JSON exception when creating response\"}}";
            } catch (Exception exInner) {
            }
        }

        return null;
    }
}
