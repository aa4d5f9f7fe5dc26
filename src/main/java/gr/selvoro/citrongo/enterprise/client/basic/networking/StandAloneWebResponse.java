/*
 * Holds the status code, MIME type, decoded body and headers that execWebRequest reads from a
 * reply. toJSONFormat packs the headers, body and status into one JSON string, which
 * createStandAloneJSONWebResponse places under "value". The MIME type is kept for getMimeType but
 * left out of that string.
 */
package gr.selvoro.citrongo.enterprise.client.basic.networking;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;

import java.io.Serializable;

import org.json.JSONObject;

public class StandAloneWebResponse implements Serializable {
    private static final long serialVersionUID = 1;
    private int _statusCode;
    private String _mimeType;
    private String _body;
    private JSONObject _headers;

    public StandAloneWebResponse(int statusCode, String mimeType, String body, JSONObject headers) {
        this._statusCode = statusCode;
        this._mimeType = mimeType;
        this._body = body;
        this._headers = headers;
    }

    public int getStatusCode() {
        return this._statusCode;
    }

    public String getMimeType() {
        return this._mimeType;
    }

    public String getBody() {
        return this._body;
    }

    public JSONObject getHeaders() {
        return this._headers;
    }

    /**
     * Headers are written as their JSON text inside the outer object. Any exception, such as a
     * NullPointerException from null headers, is caught, and the method returns null. The caller
     * then omits "value".
     */
    public String toJSONFormat() {
        try {
            JSONObject dataJObj = new JSONObject();
            dataJObj.put("headers", this._headers.toString());
            dataJObj.put("body", this._body);
            dataJObj.put("statusCode", this._statusCode);

            return dataJObj.toString();

        } catch (Exception ex) {
            if (CompilationConfiguration.isDebugBuild()) ex.printStackTrace();
        }

        return null;
    }
}
