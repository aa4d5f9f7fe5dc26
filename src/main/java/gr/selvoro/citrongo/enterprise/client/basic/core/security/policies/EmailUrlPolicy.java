/*
 * Gson-mapped settings object with flags for blocking external mail and URLs, plus nested
 * SigPolicy settings.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security.policies;

import com.google.gson.annotations.SerializedName;

public class EmailUrlPolicy {

    @SerializedName("bexteml")
    public boolean blockExternalMail;
    @SerializedName("bexturls")
    public boolean blockUrls;

    @SerializedName("SIGsettings")
    public SigPolicy sigSettings;
}
