/*
 * Turns a JSON reply from the server into a CompanyCreationStatus. The reply must be an object
 * whose "root" object holds "status" as a numeric string. The keys msg, domain, username, pwd,
 * progress and progressmsg are copied only when present. A null or empty reply gives
 * CreationFailed with a fixed message. Any parse error is logged and swallowed: fields set before
 * the error stay set, and if the status was not reached it keeps its default,
 * CreationNotPerformed.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.confirmation;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CompanyCreationResponseParser {
    public CompanyCreationStatus parse(String responseFromServer) {
        CompanyCreationStatus checkCompanyCreationStatus = new CompanyCreationStatus();

        try {
            // An empty reply counts as a failed creation, not as a malformed one.
            if (responseFromServer == null || responseFromServer.length() == 0) {
                checkCompanyCreationStatus.setStatus(CompanyCreationStatus.CompanyCreationResult.CreationFailed);
                checkCompanyCreationStatus.setMessage("Company creation failed.");
            } else {
                JSONObject checkCompanyCreationResponse = new JSONObject(responseFromServer);

                // A missing "root" or a JSON null "root" is rejected by throwing, and the catch at
                // the end of the method absorbs it.
                if (!checkCompanyCreationResponse.has("root") || checkCompanyCreationResponse.isNull("root")) {
                    throw new JSONException("Company creation response format is invalid");
                }

                JSONObject checkCompanyResponse = checkCompanyCreationResponse.getJSONObject("root");
                if (!checkCompanyResponse.has("status")) {
                    throw new JSONException("Company creation status not available on server");
                }

                // msg is copied before status is parsed. A reply with a msg but a non-numeric
                // status therefore still returns that message, alongside CreationNotPerformed.
                if (checkCompanyResponse.has("msg")) {
                    checkCompanyCreationStatus.setMessage(checkCompanyResponse.getString("msg"));
                }

                // status is read as a string and then parsed. For example, "2" gives
                // CreationCompleted, while "abc" throws NumberFormatException, which is caught
                // below.
                int serverStatus = Integer.parseInt(checkCompanyResponse.getString("status"));
                CompanyCreationStatus.CompanyCreationResult status = translateConfirmationStatus(serverStatus);

                checkCompanyCreationStatus.setStatus(status);

                // These are optional fields. An absent key leaves the field null, and the matching
                // getter then returns "".
                if (checkCompanyResponse.has("domain")) {
                    checkCompanyCreationStatus.setServer(checkCompanyResponse.getString("domain"));
                }
                if (checkCompanyResponse.has("username")) {
                    checkCompanyCreationStatus.setUsername(checkCompanyResponse.getString("username"));
                }
                if (checkCompanyResponse.has("pwd")) {
                    checkCompanyCreationStatus.setPassword(checkCompanyResponse.getString("pwd"));
                }

                if (checkCompanyResponse.has("progress")) {
                    checkCompanyCreationStatus.setProgress(checkCompanyResponse.getString("progress"));
                }
                if (checkCompanyResponse.has("progressmsg")) {
                    checkCompanyCreationStatus.setProgressMessage(checkCompanyResponse.getString("progressmsg"));
                }

            }
        } catch (Exception e) {
            // The exception is not rethrown, so the caller receives whatever the status held at
            // that point.
            Timber.e(e,"Company creation failed.");
        }

        return checkCompanyCreationStatus;
    }

    /**
     * 0 maps to CreationFailed, 1 to CreationInProgress and 2 to CreationCompleted. Any other
     * number, such as 7 or -1, keeps the initial CreationFailed.
     */
    private CompanyCreationStatus.CompanyCreationResult translateConfirmationStatus(int serverStatus){
        CompanyCreationStatus.CompanyCreationResult status=CompanyCreationStatus.CompanyCreationResult.CreationFailed;

        switch (serverStatus){
            case 0:
                status= CompanyCreationStatus.CompanyCreationResult.CreationFailed;
                break;
            case 1:
                status= CompanyCreationStatus.CompanyCreationResult.CreationInProgress;
                break;
            case 2:
                status= CompanyCreationStatus.CompanyCreationResult.CreationCompleted;
                break;
        }

        return status;
    }
}
