/*
 * Turns the account confirmation server reply into an AccountConfirmationStatus and writes some
 * reply data to shared state along the way. parse first handles an empty reply and a fixed marker
 * string, then requires a root object and applies the rooted-device check. Next it stores
 * credentials and maps the mandatory numeric status through translateConfirmationStatus. Last it
 * reads optional nodes for update offers, a server message and a security policy. A JSONException
 * anywhere turns the result into ApplicationError, but credentials already written to SessionData
 * stay there.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.confirmation;

import android.content.Context;
import android.content.SharedPreferences;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.AccountConfirmationStatus.ConfirmationResult;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.roottools.RootHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AccountConfirmationResponseParser
{

	
	public AccountConfirmationResponseParser ()
	
	{
		
	}
	
	public AccountConfirmationStatus parse(String JSONString)
	{
		// Every path below sets a status on this object before it is returned.
		AccountConfirmationStatus confirmStatus = new AccountConfirmationStatus();

		if (JSONString != null && JSONString.length() != 0)
		{
			
			try
			{
				// A reply equal to this fixed marker, ignoring case, is not parsed as JSON and
				// yields ClientCertificatesRequired.
				if (JSONString.equalsIgnoreCase("^^$$##^^Status_PIN_Prompt_Response_Code") == true)
				{
					confirmStatus.setStatus(ConfirmationResult.ClientCertificatesRequired);
					confirmStatus.setErrorMessage("Server requires client certificates. ");					
				}
				else
				{					
					JSONObject accountConfirmResponse = new JSONObject(JSONString);
					
					// All fields below are read from the root object; a missing or null root fails
					// as bad data.
					if (accountConfirmResponse.has ("root") && !accountConfirmResponse.isNull ("root"))
					{
						accountConfirmResponse = accountConfirmResponse.getJSONObject("root");
					}
					else
					{
						throw new JSONException("Account confirmation response format invalid");	
					}
					
					Context c = GlobalApplicationContext.getGlobalApplicationContext(); 
					boolean isDeviceRooted						= RootHelper.get(c).isRooted();
					
					// Rejection needs three things: a rooted device, a non-null jbA, and a jbA of
					// false. Without jbA a rooted device passes, while a rejection returns at once
					// and skips credentials, status and all optional nodes.
					if(isDeviceRooted && accountConfirmResponse.has("jbA") && !accountConfirmResponse.isNull("jbA"))
					{
						boolean rootedAllowance					= accountConfirmResponse.getBoolean("jbA");
						
						if (rootedAllowance == false)
						{
							confirmStatus.setStatus				(ConfirmationResult.DeviceRooted);
							confirmStatus.setErrorMessage		("Device is rooted. ");
							confirmStatus.setAbortConfirmation	(true);
							confirmStatus.setMessageTitle		(c.getString(R.string.ADMINISTRATOR_REMOTE_CMD_TITLE));
							confirmStatus.setMessageBody		(c.getString(R.string.administrator_remote_cmd_rooted_msg));
							confirmStatus.setUserMessageIsAvailable(true);
							return confirmStatus;
						}
					}

					// Credentials are stored before the status is read, so they remain even when
					// the status maps to a failure or a later field throws.
					if(accountConfirmResponse.has("username") && accountConfirmResponse.has("pwd")
					   && !accountConfirmResponse.isNull("username") && !accountConfirmResponse.isNull("pwd"))
					{
						SessionData.getInstance().setUserName(accountConfirmResponse.getString("username"));
						SessionData.getInstance().setPassword(accountConfirmResponse.getString("pwd"));
					}

					if (accountConfirmResponse.has("status"))
					{
						// status is read as text and parsed, so both the JSON string "3" and the
						// number 3 give 3.
						int serverStatus = Integer.parseInt(accountConfirmResponse.getString("status"));
						confirmStatus.setStatus(this.translateConfirmationStatus(serverStatus));
					}
					else
					{
						//status attribute is mandatory for response
						throw new JSONException ("Account confirmation status not available on server");
					}
					
					if (accountConfirmResponse.has("ft"))
					{
						boolean ftValue = accountConfirmResponse.getBoolean ("ft");
						confirmStatus.setTokenRequired(ftValue);
					}	
					
					//parse specific data for successful responses
					if (confirmStatus.getStatus() == ConfirmationResult.ConfirmationSuccesful)
					{
					
						// On success both us and gs are required. A missing us, a null us or a
						// missing gs throws, and the catch then replaces the success status with
						// ApplicationError.
						if (accountConfirmResponse.has("us") == true)
						{
							if (accountConfirmResponse.isNull("us"))
							{
								throw new JSONException ("User node URL not returned from server");
							}
						}
						else
						{
							throw new JSONException ("User node URL not returned from server");
						}						
						
						confirmStatus.setUserNodeServerURL(accountConfirmResponse.getString("us"));
						
						if (accountConfirmResponse.has("gs") == false)
						{
							throw new JSONException ("GET server URL not returned from server");
						}		
						confirmStatus.setUserGETServerURL(accountConfirmResponse.getString("gs"));
						
						
					}					
					
					JSONObject jsonNodeValue;
					
					// A client node marks a new client version as available even when it has
					// neither imp nor url.
					if (accountConfirmResponse.has("client") && !accountConfirmResponse.isNull("client"))
					{
						jsonNodeValue = accountConfirmResponse.getJSONObject("client");
					}
					else
					{
						jsonNodeValue = null;
					}

					if (jsonNodeValue != null)
					{
						if (jsonNodeValue.has("imp"))
						{
							// imp counts as important only when it is the text 1, ignoring case:
							// "1" gives true, while "0" or "true" give false.
							confirmStatus.setNewClientVerionsUpdateIsImportant(jsonNodeValue.getString("imp").equalsIgnoreCase("1"));
						}
						if (jsonNodeValue.has("url"))
						{
							confirmStatus.setNewClientVersionUpdateURL(jsonNodeValue.getString("url"));
						}
						confirmStatus.setNewClientVerionsIsAvailable(true);
					}
					
					// The iris node follows the same rules as client but fills the separate IRIS
					// fields.
					if (accountConfirmResponse.has("iris") && !accountConfirmResponse.isNull("iris"))
					{
						jsonNodeValue = accountConfirmResponse.getJSONObject("iris");
					}
					else
					{
						jsonNodeValue = null;
					}
					
					if (jsonNodeValue != null) 
					{
						if (jsonNodeValue.has ("imp")) 
						{
							confirmStatus.setNewIRISVerionsUpdateIsImportant(jsonNodeValue.getString("imp").equalsIgnoreCase ("1"));
						}
						if (jsonNodeValue.has ("url"))
						{
							confirmStatus.setNewIRISVersionUpdateURL(jsonNodeValue.getString ("url"));
						}
						confirmStatus.setNewIRISVerionsIsAvailable(true);
					}

					if (accountConfirmResponse.has("dmsg") && !accountConfirmResponse.isNull("dmsg"))
					{
						jsonNodeValue = accountConfirmResponse.getJSONObject("dmsg");
					}
					else
					{
						jsonNodeValue = null;
					}
					
					// The abort flag is set only when dmsg holds abort; if abort is missing the
					// flag keeps its earlier value, which may be true from nowhere else on this
					// path.
					if (jsonNodeValue != null)
					{
						if (jsonNodeValue.has("abort"))
						{
							confirmStatus.setAbortConfirmation( jsonNodeValue.getString("abort").equalsIgnoreCase("1"));
						}
						if (jsonNodeValue.has("title"))
						{
							confirmStatus.setMessageTitle(jsonNodeValue.getString("title"));
						}
						if (jsonNodeValue.has("ml"))
						{
							confirmStatus.setMessageBody(jsonNodeValue.getString("ml"));
						}
						confirmStatus.setUserMessageIsAvailable(true);
					}
					// The policy is not applied here. It is saved as JSON text under
					// unprocessedsecuritypolicy in the private AppData preferences, and commit
					// writes it synchronously, replacing any policy stored before.
					if (accountConfirmResponse.has("plcs") && !accountConfirmResponse.isNull("plcs"))
					{
						JSONObject policyObj = accountConfirmResponse.getJSONObject("plcs");
						
						Timber.d ("VM is not running, postponing security policy processing...");
						SharedPreferences appPrefs = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
						
						appPrefs.edit().putString("unprocessedsecuritypolicy", policyObj.toString()).commit();
					}
				}
				
			}
			catch (JSONException e)
			{				
				// This overwrites any status already set, such as ConfirmationSuccesful when us or
				// gs is missing.
				confirmStatus.setStatus (ConfirmationResult.ApplicationError);
				confirmStatus.setErrorMessage(String.format("Server returned bad data (%s)", e.getMessage()));				
			}
		}
		else 
		{
			// A null or empty reply is treated as the server being unavailable, not as bad data.
			confirmStatus.setStatus (ConfirmationResult.ServerError);
			confirmStatus.setErrorMessage("Server is not available at the moment.");
		}

		return confirmStatus;
	}

	/**
	 * Maps server codes to results: 1 is success, 2 is wipe device and 3 is wrong or expired
	 * password. Any other value, including 0 or a negative number, becomes ConfirmationFailed.
	 */
	private ConfirmationResult translateConfirmationStatus (int serverStatus)
	{
			
		ConfirmationResult result;
		
		switch (serverStatus)
		{
			case 1:
				result = ConfirmationResult.ConfirmationSuccesful;
				break;
			case 2:
				result = ConfirmationResult.WipeDevice;
			break;
			case 3:
				result = ConfirmationResult.WrongOrExpiredPassword;
				break;
			default:
				result = ConfirmationResult.ConfirmationFailed;
				break;
		}
	
		return 	result;				
	}
	
	
}
