/*
 * Receives the outcome of server capabilities discovery and applies it to SessionData. A
 * successful reply is split into an ID token and a trailing encryption-type character. From these
 * it stores the HTTPS and OTA flags, the token, and the URL scheme that later service URLs are
 * built from. A single shared instance keeps two flags so callers can poll whether discovery has
 * finished and whether the keys were applied.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services;

import gr.selvoro.citrongo.enterprise.client.basic.account.configuration.ServerCapabilitiesDiscoveryEventHandler;
import gr.selvoro.citrongo.enterprise.client.basic.account.configuration.ServerCapabilitiesDiscoveryStatus;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import timber.log.Timber;

public class ServerSessionKeyUpdateListener implements
		ServerCapabilitiesDiscoveryEventHandler {

	private static ServerSessionKeyUpdateListener _instance;
	private boolean _sessionKeyUpdated = false;
	/**
	 * Set to true by either callback and never reset in this class, so it stays true after the
	 * first result.
	 */
	private boolean _processCompleted = false;

	private ServerSessionKeyUpdateListener() {
	};

	public static ServerSessionKeyUpdateListener getInstance() {
		if (_instance == null) {
			_instance = new ServerSessionKeyUpdateListener();
		}
		return _instance;
	}

	@Override
	public void onServerCapabilitiesDiscoveryCompleted(String response) {
		Timber.d("session keys updater ok");
		_processCompleted = true;
		// removeEnd strips a single trailing newline; at least one character must remain,
		// otherwise the reply is treated as a failure and SessionData is left untouched.
		if(response != null && StringUtils.removeEnd(response, "\n").length() >= 1){
			
			// Last character indicates encryption type
			// 0 = https encrypted session, 1 = plaintext, 2 = ota (on the air
			// encryption)
			String idReply = StringUtils.removeEnd(response, "\n");
			// Example: "abc1\n" becomes "abc1", giving type '1', token "abc" and the http scheme.
			char encryptionType = idReply.charAt(idReply.length() - 1);
			String tokenString = StringUtils.substring(idReply, 0, idReply.length() - 1);
			
			// By default we use all encryption settings
			boolean useHTTPSEncryption = true;
			// No branch changes this flag, so OTA is always stored as true.
			boolean useOTAEncryption = true;

			// HTTPS encrypted
			if (encryptionType == '0') {
				useHTTPSEncryption = true;
			}
			// plain text over HTTP
			else if (encryptionType == '1') {
				useHTTPSEncryption = false;
			}

			// OTA HTTPS (default)
			else if (encryptionType == '2') {
				useHTTPSEncryption = true;
			}
			
			// Store the encryption options for web service calls
			SessionData.getInstance().setUseHTTPSEncryption(useHTTPSEncryption);
			SessionData.getInstance().setUseOTAEncryption(useOTAEncryption);

			// Store ID token for service calls
			SessionData.getInstance().setServerToken(tokenString);
			
			// The scheme follows the HTTPS flag and is what PostDataService puts in front of the
			// server URL.
			if (useHTTPSEncryption) {
				SessionData.getInstance().setURLScheme("https");
			} else {
				SessionData.getInstance().setURLScheme("http");
			}
			
			_sessionKeyUpdated = true;
		}else{
			_sessionKeyUpdated = false;
		}
	}

	@Override
	public void onServerCapabilitiesDiscoveryError(
			ServerCapabilitiesDiscoveryStatus result) {
		
		Timber.d("session keys updater not ok ");
		_processCompleted = true;
		// A discovery error marks the process complete but leaves any earlier SessionData values
		// in place.
		_sessionKeyUpdated = false;

	}

	public boolean isComplete() {
		return _processCompleted;
	}

	public boolean isUpdated() {
		return _sessionKeyUpdated;
	}

}
