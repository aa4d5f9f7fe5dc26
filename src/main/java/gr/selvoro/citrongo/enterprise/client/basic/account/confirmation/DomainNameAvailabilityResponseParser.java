/*
 * Converts a JSON reply into a DomainNameValidationStatus. It expects a "root" object that holds
 * "status" as a numeric string and may hold a "msg". A null or empty reply gives
 * DomainNameNotAvailable with a fixed message. Parse errors are logged and swallowed, leaving the
 * default DomainNameNotAvailable. As a result, parse never yields CheckFailed; in this package
 * only DomainNameValidationWorker sets that value.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.confirmation;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class DomainNameAvailabilityResponseParser {
    public DomainNameValidationStatus parse(String responseFromServer) {
        DomainNameValidationStatus domainNameValidationStatus = new DomainNameValidationStatus();

        try {
            if (responseFromServer == null || responseFromServer.length() == 0) {
                domainNameValidationStatus.setStatus(DomainNameValidationStatus.DomainNameValidationResult.DomainNameNotAvailable);
                domainNameValidationStatus.setErrorMessage("Invalid domain name.");
            } else {
                JSONObject domainNameValidationResponse = new JSONObject(responseFromServer);

                if (!domainNameValidationResponse.has("root") || domainNameValidationResponse.isNull("root")) {
                    throw new JSONException("Domain name validation response format is invalid");
                }

                JSONObject domainNameResponse = domainNameValidationResponse.getJSONObject("root");
                if (!domainNameResponse.has("status")) {
                    throw new JSONException("Domain name validation status not available on server");
                }

                // msg is copied before status is parsed, so it is kept even when the status is not
                // a number.
                if (domainNameResponse.has("msg")) {
                    domainNameValidationStatus.setErrorMessage(domainNameResponse.getString("msg"));
                }
                // "1" gives DomainNameAvailable; "0" or "3" give DomainNameNotAvailable; "x"
                // throws, and the exception is caught below.
                int serverStatus = Integer.parseInt(domainNameResponse.getString("status"));
                DomainNameValidationStatus.DomainNameValidationResult status = translateConfirmationStatus(serverStatus);

                domainNameValidationStatus.setStatus(status);
            }
        } catch (Exception e) {
            // After this, the result looks the same as a normal "not available" answer, except for
            // whatever message was already set.
            Timber.e(e,"Domain validation failed.");
        }

        return domainNameValidationStatus;
    }

    /**
     * Only 1 means available; every other integer maps to DomainNameNotAvailable.
     */
    private DomainNameValidationStatus.DomainNameValidationResult translateConfirmationStatus(int serverStatus) {
        DomainNameValidationStatus.DomainNameValidationResult status = DomainNameValidationStatus.DomainNameValidationResult.DomainNameNotAvailable;

        switch (serverStatus) {
            case 0:
                status = DomainNameValidationStatus.DomainNameValidationResult.DomainNameNotAvailable;
                break;
            case 1:
                status = DomainNameValidationStatus.DomainNameValidationResult.DomainNameAvailable;
                break;
        }

        return status;
    }
}
