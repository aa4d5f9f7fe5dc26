/*
 * Holds one note (id, date, subject, plain text and HTML body) and lets it pass between Android
 * components as a Parcelable. The public constructor turns null or the "{null}" marker in any of
 * the three text fields into an empty string. The private Parcel constructor must read the fields
 * in exactly the order writeToParcel writes them, so the two always change together.
 */
package gr.selvoro.citrongo.enterprise.client.basic.notes.data;

import android.os.Parcel;
import android.os.Parcelable;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.Date;

/**
 * Class used to hold all data related to notes.
 * <p/>
 * The note consists of:
 * <li>An id
 * <li>A subject which is a short description
 * <li>A body which is the description.
 */
public class Note implements Parcelable {
// ------------------------------ Creators -------------------------------------


    public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        public Note[] newArray(int size) {
            return new Note[size];
        }
    };


// ------------------------------ Fields ---------------------------------------

    public String id;
    public Date date;

    public String subject;
    public String text;
    public String html_body;

// ------------------------------ Constructors ---------------------------------

    public Note( String id, Date date, String subject, String body, String html_body ) {
        this.id = id;
        this.date = date;
        // Only the text fields are normalised; id and date are stored as given, so date can still
        // be null.
        this.subject = subject == null || StringUtils.equalsIgnoreCase( subject, "{null}" ) ? "" : subject;
        this.text = body == null || StringUtils.equalsIgnoreCase( body, "{null}" ) ? "" : body;
        this.html_body = html_body == null || StringUtils.equalsIgnoreCase( html_body, "{null}" ) ? "" : html_body;
    }

// --------------------------- Public methods ----------------------------------

    public String toString() {
        // Subject and text are never null after the public constructor, so an empty note prints as
        // a single space.
        return subject + " " + text;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel( Parcel out, int flags ) {
        out.writeString( id );
        // The date travels as epoch milliseconds, and getTime() throws NullPointerException when
        // date is null, so such a note cannot be written to a Parcel.
        out.writeLong( date.getTime() );
        out.writeString( subject );
        out.writeString( text );
        out.writeString( html_body );
    }

// --------------------------- Private methods ---------------------------------

    private Note( Parcel in ) {
        this.id = in.readString();
        // Rebuilds the Date from the milliseconds written above; the read order is id, date,
        // subject, text, html_body.
        this.date = new Date( in.readLong() );
        this.subject = in.readString();
        this.text = in.readString();
        this.html_body = in.readString();
    }
}
