/*
 * Holds one notes folder: its id, its display name and the id of the folder that contains it, so
 * folders link by id rather than by reference; toString gives just the name for display.
 */
package gr.selvoro.citrongo.enterprise.client.basic.notes.data;

public class NotesFolder {
// ------------------------------ Fields ---------------------------------------

    public String id;
    public String name;
    public String parentFolderID;

// ------------------------------ Constructors ---------------------------------

    public NotesFolder( String id, String name, String parentFolderID ) {
        this.id = id;
        this.name = name;
        this.parentFolderID = parentFolderID;
    }

// --------------------------- Public methods ----------------------------------

    public String toString() {
        return this.name;
    }
}
