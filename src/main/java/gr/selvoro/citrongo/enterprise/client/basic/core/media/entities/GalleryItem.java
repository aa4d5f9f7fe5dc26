/*
 * Holds one gallery entry and passes it between Android components as a Parcelable. The value
 * constructor works out album from path. The Parcel constructor and writeToParcel carry all eight
 * fields in one fixed order, and CREATOR rebuilds items from that stream. Equality and hashing
 * look only at id, ignoring case, so items with ids "ABC" and "abc" count as one key in a set or
 * map.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.media.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class GalleryItem implements Parcelable {

    public String id;
    public int selector;
    public String path;
    public String name;
    public String size;
    public String dateTaken;
    public String album;
    /**
     * Both constructors shown leave this alone or copy it from a parcel;
     * GalleryHelper.getFilesFromGallery sets it to a JSON string describing the internal copy.
     */
    public String metaData;

    public GalleryItem(String id, String name, int selector, String path, String size,
                       String dateTaken) {
        this.id = id;
        this.name = name;
        this.selector = selector;
        this.path = path;
        this.size = size;
        this.dateTaken = dateTaken;
        setAlbumFromPath();
    }

    /**
     * album is derived from path rather than passed in, so path must be non-null and have a parent
     * directory: /sdcard/Pictures/Trips/a.jpg gives album Trips.
     */
    private void setAlbumFromPath() {
        File file = new File(this.path);
        File parentFolder = file.getParentFile();
        this.album = parentFolder.getName();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field
     * means changing both, or values shift into the wrong fields.
     */
    public GalleryItem(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.selector = in.readInt();
        this.path = in.readString();
        this.size = in.readString();
        this.dateTaken = in.readString();
        this.album = in.readString();
        this.metaData = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        boolean isEq = false;
        if (this == o) {
            isEq = true;
        }
        // The identity result above is recomputed here and still comes out true for the same
        // object; a null id equals only another null id.
        if (o != null && this.getClass() == o.getClass()) {
            GalleryItem that = (GalleryItem)o;
            isEq = id != null ? this.id.equalsIgnoreCase(that.id) : that.id == null;
        }
        return isEq;
    }

    @Override
    public int hashCode() {
        int h = 0;
        if (this.id != null) {
            for (int i = 0; i < this.id.length(); i++) {
                // Passing each character through upper then lower case folds it the way
                // equalsIgnoreCase compares characters, so ids that are equal under equals hash
                // the same; a null id hashes to 0.
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(this.id.charAt(i)));
            }
        }
        return h;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.selector);
        dest.writeString(this.path);
        dest.writeString(this.size);
        dest.writeString(this.dateTaken);
        dest.writeString(this.album);
        dest.writeString(this.metaData);
    }

    public static final Creator<GalleryItem> CREATOR = new Creator<GalleryItem>() {
        @Override
        public GalleryItem createFromParcel(Parcel source) {
            return new GalleryItem(source);
        }

        @Override
        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };
}
