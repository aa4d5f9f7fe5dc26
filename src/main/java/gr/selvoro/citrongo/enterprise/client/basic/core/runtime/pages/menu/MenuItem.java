/*
 * Holds one menu entry's id, action, image reference, label text and default-icon flag, and can
 * travel through a Parcel. getImageForLoad turns the image reference into a URI string for the
 * image loader, choosing among a fixed drawable, a web URL, an app resource and a file under the
 * application resources directory. EMPTY serves as the shared blank-cell sentinel that the grid
 * adapter compares by reference.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.RawResourcesReader;

/***
 * Class encapsulate the data for each menu item
 */
public class MenuItem implements Parcelable
{
	/**
	 * Compared by identity in MenuGridPagerAdapter; since the field is not final, reassigning it
	 * would break that check.
	 */
	public static MenuItem EMPTY = new MenuItem(null, null, null, null);

	public static final String ID               = "id";
	public static final String ACTION           = "action";
	public static final String TEXT             = "#text";
	public static final String IMG              = "img";
    public static final String IS_DEFAULT_ICON  = "isdef";

	public String id;
	public String action;
	public String image;
	public String text;
	public boolean isDefaultIcon;
	
	@Override
	public int describeContents() {
		return 0;
	}

	public MenuItem(String id, String action, String image, String text)
	{
		this(id, action, image, text, false);
	}

    public MenuItem(String id, String action, String image, String text, boolean isDefaultIcon)
    {
        this.id = id;
        this.image = image;
        // Action and text become empty strings when null, while id and image may stay null.
        this.action = (action == null) ? "" : action;
        this.text = (text == null) ? "" : text;
        this.isDefaultIcon = isDefaultIcon;
    }

    /**
     * The checks run in order and the first match wins. For example, an item with isDefaultIcon
     * set always gets the secure browser drawable, even when its image is an http URL.
     */
    public String getImageForLoad()
    {
        if (image == null) {
            return null;
        } else if (image.endsWith("SBICON.png") || isDefaultIcon) {
            return "drawable://" + R.drawable.ic_app_secure_browser;
        } else if (TextUtils.equals(id, "CGO.Menu.CSharingFolders")) {
            return "drawable://" + R.drawable.ic_app_folders;
        } else if (image.contains("http://") || image.contains("https://")) {
            return image;
        } else if (RawResourcesReader.referesToRawResource(image)) {
            // The resource is looked up by type and base name through the global application
            // context, not the caller's context.
            return "drawable://" + getApplicationResourceId(image);
        } else {
            // Any remaining reference, such as "icons/a.png", becomes a file URI under the
            // application resources directory.
            return "file:///" + FileSystemLocations.getApplicationResourcesDirAbsolutePath() + "/" + image;
        }
    }

    /***
     * Gets the application resource id from the text resource reference parameter
     * @param aRawResourceReference is a resource reference in the text resource syntax
     * @return the id of the application resource found in the resource database
     */
    private int getApplicationResourceId(String aRawResourceReference)
    {
        String resourceType = RawResourcesReader.getTypeFromResourceReference(aRawResourceReference);
        String resourceName = RawResourcesReader.getBaseNameFromResourceReference(aRawResourceReference);

        Context globalContext = GlobalApplicationContext.getGlobalApplicationContext();
        return RawResourcesReader.getIdForResource(globalContext, resourceType, resourceName);
    }

	/* --- Parcelable methods --- */

	protected MenuItem(Parcel in) {
		// isDefaultIcon is parceled as a byte after the strings. The read order
		// must match writeToParcel.
		id = in.readString();
		action = in.readString();
		image = in.readString();
		text = in.readString();
		// Any nonzero byte reads back as true, matching the 1 or 0 written by writeToParcel.
		isDefaultIcon = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(action);
		dest.writeString(image);
		dest.writeString(text);
		dest.writeByte((byte) (isDefaultIcon ? 1 : 0));
	}

	public static final Parcelable.Creator<MenuItem> CREATOR = new Parcelable.Creator<MenuItem>()
	{
		public MenuItem createFromParcel(Parcel in) {
			return new MenuItem(in);
		}

		public MenuItem[] newArray(int size) {
			return new MenuItem[size];
		}
	};
}
