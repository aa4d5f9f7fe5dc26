package com.valrofen.tgv.lib.request;

/**
 * Event produced when user password request has been raised.
 *
 * @see TGVRequestEventListener
 */
public class TGVRequestDocumentPasswordEvent extends TGVRequestResultEvent
{
	private final String defaultPassword;
	/**
	 * The only mutable field; it starts as the default password and changes only through
	 * setUserPassword.
	 */
	private String password;

	/**
	 * Construct a TGVRequestDocumentPassword event object.
	 *
	 * @param source Object on which the event initially occurred (usually TGVRequest).
	 * @param userRequest An object which can be used to match response/request.
	 * @param defaultPassword default document password.
	 */
	TGVRequestDocumentPasswordEvent(Object source, TGVUserRequest userRequest, String defaultPassword)
	{
		super(source, userRequest);

		this.defaultPassword = defaultPassword;
		password = defaultPassword;
	}

	/**
	 * Return default document password.
	 *
	 * @return default document password.
	 */
	public String getDefaultPassword()
	{
		return defaultPassword;
	}

	/**
	 * Return final document password (associated to the the request)
	 *
	 * @return password to be used with document.
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * Set user-provided password to be used for loading document.
	 *
	 * @param password user-provided password.
	 */
	public void setUserPassword(String password)
	{
		// The value is stored as given, null included, and notifyDocumentPassword sends it
		// unchanged.
		this.password = password;
	}
}
