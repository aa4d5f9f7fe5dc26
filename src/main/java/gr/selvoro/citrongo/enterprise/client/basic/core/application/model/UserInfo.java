/*
 * Holds a user's names, email, msisdn and device id, set only through the constructor because no
 * setters exist.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.model;

public class UserInfo {

	private String fName;
	private String lName;
	private String email;
	private String msisdn;
	private String devId;
	
	public String getfName() {
		return fName;
	}

	public String getlName() {
		return lName;
	}

	public String getEmail() {
		return email;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public String getDevId() {
		return devId;
	}


	/**
	 * Stores the values exactly as passed; none are checked, so null is kept.
	 */
	public UserInfo(String fName, String lName, String email, String msisdn,
			String devId) {
		super();
		this.fName = fName;
		this.lName = lName;
		this.email = email;
		this.msisdn = msisdn;
		this.devId = devId;
	}
}
