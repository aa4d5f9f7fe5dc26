/*
 * Gson-mapped connection settings, all plain strings keyed by short JSON names: endpoint URL and
 * port, credentials, tunnel location and port, remote host and port, and public and private
 * certificate data.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies;

import com.google.gson.annotations.SerializedName;

public class SigPolicy {
    @SerializedName("url")
    public String          sigUrl;
    /**
     * Ports are kept as strings exactly as they arrive in the JSON; any numeric parsing happens
     * elsewhere.
     */
    @SerializedName("port")
    public String          sigPort;
    @SerializedName("uname")
    public String          username;
    @SerializedName("pwd")
    public String          password;
    @SerializedName("tunnelLocation")
    public String          tunnelLocation;
    @SerializedName("tunnelPort")
    public String          tunnelPort;
    @SerializedName("remotehost")
    public String          remoteHost;
    @SerializedName("remoteport")
    public String          remotePort;
    @SerializedName("publiccert")
    public String          publicCertificate;
    @SerializedName("privatecert")
    public String          privateCertificate;
}
