/*
 * Holds one application entry for listing and sorting. Gson fills it from JSON through the
 * serialized names, and Android components pass it between each other as a Parcel. The parcel
 * constructor and writeToParcel must read and write the same fields in the same order, with each
 * boolean stored as one byte. getImgURL builds the icon address from the default flag and session
 * data. compareTo puts default entries first, then orders by title and upload time.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class AppZoneApplication implements Parcelable, Comparable<AppZoneApplication> {

	@SerializedName("App_Id")
	private String appId;

    @SerializedName("Version_Id")
    private String versionId;

	@SerializedName("App_Version")
	private String appVersion;
	
	@SerializedName("App_Title")
	private String appTitle;
	
	@SerializedName("App_Description")
	private String appDescription;
	
	@SerializedName("App_Author")
	private String appAuthor;
	
	@SerializedName("App_IsDebug")
	private boolean appIsDebug;
	
	@SerializedName("App_Status")
	private boolean appStatus;
	
	@SerializedName("App_Upload_Date")
	private String appUploadDate;
			
	/**
	 * Epoch milliseconds, since getUploadDate passes it to new Date; compareTo also uses it as the
	 * tiebreaker and fallback key.
	 */
	@SerializedName("Upload_Date_Long")
	private long uploadDateLong;
	
	@SerializedName("App_DB_Id")
	private int appDbId;
	
	@SerializedName("img_URL")
	private String imgURL;

    /**
     * Decides whether getImgURL builds the icon address from the local HTML base or from the
     * user's server, and makes compareTo sort the entry first.
     */
    @SerializedName("isDefault")
    private boolean isDefault;

    @SerializedName("pinned")
    private boolean pinned;

    @SerializedName("Appstudioid")
    private int appStudioId;

    /**
     * Callbacks for listeners that receive a downloaded list, a tapped entry or a download tap.
     */
    public interface OnListDownload { public void onAppListDownloaded(AppZoneApplication[] apps); }
    public interface OnAppClickListener {
		public void onAppClick(AppZoneApplication app);
	}
    public interface OnAppDownloadClickListener {
        public void onAppDownloadClick(AppZoneApplication app);
    }

	public AppZoneApplication(){}
    public AppZoneApplication(String appId, String versionId,
			String appVersion, String appTitle, String appDescription,
			String appAuthor, boolean appIsDebug, boolean appStatus,
			String appUploadDate, long uploadDateLong, int appDbId, String imgURL, boolean isDefault, boolean pinned, int appStudioId) {
		super();
		this.appId = appId;
        this.versionId = versionId;
		this.appVersion = appVersion;
		this.appTitle = appTitle;
		this.appDescription = appDescription;
		this.appAuthor = appAuthor;
		this.appIsDebug = appIsDebug;
		this.appStatus = appStatus;
		this.appUploadDate = appUploadDate;
		this.uploadDateLong = uploadDateLong;
		this.appDbId = appDbId;
        this.imgURL = imgURL;
        this.isDefault = isDefault;
        this.pinned = pinned;
        this.appStudioId = appStudioId;
	}

    /**
     * Short form for default entries: every field not passed in keeps its Java default of null,
     * false or 0.
     */
    public AppZoneApplication(String appId, String appTitle, String imgURL, boolean isDefault){
        this.appId = appId;
        this.appTitle = appTitle;
        this.imgURL = imgURL;
        this.isDefault = isDefault;
    }

	/**
	 * Reads in exactly the order writeToParcel writes, and turns any nonzero byte into true;
	 * reordering one side alone shifts every later value.
	 */
	public AppZoneApplication(Parcel parcel){
		appId = parcel.readString();
        versionId = parcel.readString();
		appVersion = parcel.readString();
		appTitle = parcel.readString();
		appDescription = parcel.readString();
		appAuthor = parcel.readString();
		appIsDebug = parcel.readByte() != 0;
		appStatus = parcel.readByte() != 0;
		appUploadDate = parcel.readString();	
		uploadDateLong = parcel.readLong();
		appDbId = parcel.readInt();
        imgURL = parcel.readString();
        isDefault = parcel.readByte() != 0;
        pinned = parcel.readByte() != 0;
        appStudioId = parcel.readInt();
	}
	
	public String getAppId() {
		return appId;
	}

    public String getVersionId() {
		return versionId;
    }

	public String getAppVersion() {
		return appVersion;
	}

	public String getAppTitle() {
		return appTitle;
	}

	public String getAppDescription() {
		return appDescription;
	}

	public String getAppAuthor() {
		return appAuthor;
	}

	public boolean isAppIsDebug() {
		return appIsDebug;
	}

	public boolean isAppStatus() {
		return appStatus;
	}

	public String getAppUploadDate() {
		return appUploadDate;
	}
	
	public long getUploadDateLong(){
		return uploadDateLong;
	}
	
	public int getAppDbId() {
		return appDbId;
	}

    public String getImgURL() {
        String url = null;
        if(isDefault()){
            url = FileSystemLocations.getBaseUrlForHTMLPages() + "/" + imgURL;
        }else{
            if(!TextUtils.isEmpty(imgURL) && !imgURL.contains("services_16.png")) {
                url = SessionData.getInstance().getURLScheme() + "://" + SessionData.getInstance().getUserNodeServerURL() + "/admin/" + imgURL;
            }
        }
        return url;
    }
    public boolean isDefault() { return isDefault; }
	public boolean isPinned() { return pinned;  }

    public int getAppStudioId() {
        return appStudioId;
    }

    /**
     * Formats uploadDateLong, not the appUploadDate string, in medium date style for the locale of
     * the app's current configuration.
     */
    public String getUploadDate() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, 
        		GlobalApplicationContext.getGlobalApplicationContext().getResources().getConfiguration().locale).format(new Date(uploadDateLong));    
    }
		
    @Override
	public String toString() {
		// Joins the three fields with no separator, and a null field shows as "null".
		return appTitle + appDescription + appAuthor;
	}

	@Override
	public int describeContents() {
        return 0;
	}

	/**
	 * Keep this order in step with the parcel constructor, and add any new field to both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appId);
        dest.writeString(versionId);
		dest.writeString(appVersion);
		dest.writeString(appTitle);
		dest.writeString(appDescription);
		dest.writeString(appAuthor);
		dest.writeByte((byte) (appIsDebug ? 1 : 0));
		dest.writeByte((byte) (appStatus ? 1 : 0));
		dest.writeString(appUploadDate);
		dest.writeLong(uploadDateLong);
		dest.writeInt(appDbId);
        dest.writeString(imgURL);
        dest.writeByte((byte) (isDefault ? 1 : 0));
        dest.writeByte((byte) (pinned ? 1 : 0));
        dest.writeInt(appStudioId);
	}
	
	/**
	 * Android uses this static field to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<AppZoneApplication> CREATOR =
	        new Parcelable.Creator<AppZoneApplication>() {
			
				@Override
				public AppZoneApplication createFromParcel(Parcel source) {
					return new AppZoneApplication(source);
				}
					
				@Override
				public AppZoneApplication[] newArray(int size) {
					return new AppZoneApplication[size];
				}
			
			};
	
	/**
	 * A parse error is logged together with the raw input, and the method then returns null, so
	 * callers must check for null.
	 */
	public static AppZoneApplication[] getAppZoneApplicationsArray(String json){		
		AppZoneApplication [] applications = null;
		try{
			applications = new Gson().fromJson(json, AppZoneApplication[].class);
		}catch(JsonParseException ex){
			Timber.e(ex, "Could not parse json: %s", json);
		}
		return applications;
	}

    /**
     * Null or empty input throws NullPointerException before parsing. The input is first read as a
     * JSON array. On a parse error it is read again as one object and wrapped in a one-element
     * list, and a failure in that second parse is not caught here.
     */
    public static ArrayList<AppZoneApplication> parseApplications(String json) throws Exception {
		if(TextUtils.isEmpty(json)) throw new NullPointerException("Empty json");
		Gson gson = new Gson();
		ArrayList<AppZoneApplication> applications;
		try{
			applications = gson.fromJson(json, new TypeToken<List<AppZoneApplication>>(){}.getType());
		}catch(JsonParseException ex){
			// Not a list: parse it as a single application
			applications = new ArrayList<AppZoneApplication>();
			applications.add(gson.fromJson(json, AppZoneApplication.class));
		}
		return applications;
	}

    /**
     * Default entries come before non-default ones. If either title is empty, entries are ordered
     * by upload time alone. Otherwise titles are compared case-sensitively, with ties broken by
     * earlier upload first. For example, a default "Zeta" comes before a non-default "Alpha", and
     * "Alpha" at 100 comes before "Alpha" at 200, giving -1.
     */
    @Override
    public int compareTo(AppZoneApplication another) {
        int value;
        if(isDefault && !another.isDefault){
            value = -1;
        }else if(!isDefault && another.isDefault){
            value = 1;
        }else if(TextUtils.isEmpty(appTitle) || TextUtils.isEmpty(another.appTitle)){
            value = Long.valueOf(uploadDateLong).compareTo(another.uploadDateLong);
        }else{
            value = appTitle.compareTo(another.appTitle);
            if(value == 0) value = Long.valueOf(uploadDateLong).compareTo(another.uploadDateLong);
        }
        return value;
    }
}
