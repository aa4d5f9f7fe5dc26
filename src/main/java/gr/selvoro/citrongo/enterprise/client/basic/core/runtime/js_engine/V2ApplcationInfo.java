/*
 * Holds one application's descriptive values as plain strings, plus a list of event ids that only
 * grows. The constructor sets every string field and starts the event list empty. Setters replace
 * single values and addEvent appends. The GOAPP_ constants are key names that this class never
 * reads itself.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.js_engine;

import java.util.ArrayList;

public class V2ApplcationInfo {
	
	final public static String GOAPP_ID = "id";
	final public static String GOAPP_UID = "uid";
	final public static String GOAPP_VUID = "vuid";
	final public static String GOAPP_NAME = "name";
	final public static String GOAPP_DEFPAGE = "defpage";
	final public static String GOAPP_ISSB = "issb";
	final public static String GOAPP_ISDBG = "isdbg";
	final public static String GOAPP_V = "v";
	
	private String mApplicationId;
	private String mApplicationName;
	private String mApplicationUID;
	private String mVersionUID;
	private String mDefaultPage;
	/**
	 * The flags are kept as strings, not booleans, so nothing here parses or checks them; any
	 * value, null included, is stored as given.
	 */
	private String mIssb;
	private String mIsdbg;
	private String mVersion;
	private String mApplcationEventsJS;
	/**
	 * Only ever appended to and never cleared here, so duplicate ids and their insertion order are
	 * kept.
	 */
	private ArrayList<String> mApplicationEvents;
	
    /**
     * Stores each argument as given; the event list is not filled from mApplcationEventsJS and
     * always starts empty.
     */
    public V2ApplcationInfo(String mApplicationId, String mApplicationName,
			String mApplicationUID, String mVersionUID, String mDefaultPage,
			String mIssb, String mIsdbg, String mVersion, String mApplcationEventsJS) {
		super();
		this.mApplicationId = mApplicationId;
		this.mApplicationName = mApplicationName;
		this.mApplicationUID = mApplicationUID;
		this.mVersionUID = mVersionUID;
		this.mDefaultPage = mDefaultPage;
		this.mIssb = mIssb;
		this.mIsdbg = mIsdbg;
		this.mVersion = mVersion;
		this.mApplcationEventsJS = mApplcationEventsJS;
		this.mApplicationEvents = new ArrayList<String>();
	}
	
	public String getApplicationId() {
		return mApplicationId;
	}

	public void setApplicationId(String mApplicationId) {
		this.mApplicationId = mApplicationId;
	}

	public String getApplicationName() {
		return mApplicationName;
	}

	public void setApplicationName(String mApplicationName) {
		this.mApplicationName = mApplicationName;
	}

	public String getApplicationUID() {
		return mApplicationUID;
	}

	public void setApplicationUID(String mApplicationUID) {
		this.mApplicationUID = mApplicationUID;
	}

	public String getVersionUID() {
		return mVersionUID;
	}

	public void setVersionUID(String mVersionUID) {
		this.mVersionUID = mVersionUID;
	}

	public String getDefaultPage() {
		return mDefaultPage;
	}

	public void setDefaultPage(String mDefaultPage) {
		this.mDefaultPage = mDefaultPage;
	}

	public String getIssb() {
		return mIssb;
	}

	public void setIssb(String mIssb) {
		this.mIssb = mIssb;
	}

	public String getIsdbg() {
		return mIsdbg;
	}

	public void setIsdbg(String mIsdbg) {
		this.mIsdbg = mIsdbg;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String mVersion) {
		this.mVersion = mVersion;
	}

	public String getApplcationEventsJS() {
		return mApplcationEventsJS;
	}

	/**
	 * Unlike the other setters, this name keeps the field's m prefix, so callers must use it
	 * exactly as spelled.
	 */
	public void setmApplcationEventsJS(String mApplcationEventsJS) {
		this.mApplcationEventsJS = mApplcationEventsJS;
	}
	
	public void addEvent(String eventId) {
		mApplicationEvents.add(eventId);
	}
	
	/**
	 * Returns the live list rather than a copy, so changes a caller makes appear in later calls
	 * and in addEvent's list.
	 */
	public ArrayList<String> getEvents(){
		return mApplicationEvents;
	}	
	
}
