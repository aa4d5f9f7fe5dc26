/*
 * Keeps two static MIME-type lists, filled once in the static initialiser: every type the viewer
 * accepts, and the subset that may be edited. Both are protected, mutable ArrayLists shared by
 * every user of the class.
 */
package gr.selvoro.citrongo.enterprise.client.basic.smartoffice;

import java.util.ArrayList;

public class PicselViewerCommon {

    /**
     * All MIME types supported by the library
     */
    protected static final ArrayList<String> SUPPORTED_MIME_TYPES = new ArrayList<String>();

    /**
     *  Editable MIME types supported by the libray
     */
    protected static final ArrayList<String> EDITABLE_MIME_TYPES;

    static {
        // ArrayList.contains matches with String.equals, so a lookup must use the exact lower-case
        // string stored here.
        SUPPORTED_MIME_TYPES.add("application/msword");
        SUPPORTED_MIME_TYPES.add("application/vnd.ms-excel");
        SUPPORTED_MIME_TYPES.add("text/comma-separated-values");

        // .ppt
        SUPPORTED_MIME_TYPES.add("application/powerpoint");
        SUPPORTED_MIME_TYPES.add("application/vnd.ms-powerpoint");

        SUPPORTED_MIME_TYPES.add("application/pdf");
        SUPPORTED_MIME_TYPES.add("text/plain");
        SUPPORTED_MIME_TYPES.add("application/x-hwp");

        // .docx
        SUPPORTED_MIME_TYPES.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");

        SUPPORTED_MIME_TYPES.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

        SUPPORTED_MIME_TYPES.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");

        SUPPORTED_MIME_TYPES.add("application/vnd.openxmlformats-officedocument.presentationml.slideshow");

        // The metafile types and all image types below are view-only; none of them appear in
        // EDITABLE_MIME_TYPES.
        SUPPORTED_MIME_TYPES.add("image/x-wmf");
        SUPPORTED_MIME_TYPES.add("image/x-emf");

        SUPPORTED_MIME_TYPES.add("image/bmp");
        SUPPORTED_MIME_TYPES.add("image/gif");
        SUPPORTED_MIME_TYPES.add("image/jpeg");
        SUPPORTED_MIME_TYPES.add("image/png");

        // Plain text, CSV, HWP and the slideshow type are also view-only.
        EDITABLE_MIME_TYPES = new ArrayList<String>();
        EDITABLE_MIME_TYPES.add("application/pdf");
        EDITABLE_MIME_TYPES.add("application/msword");
        EDITABLE_MIME_TYPES.add("application/vnd.ms-excel");
        EDITABLE_MIME_TYPES.add("application/powerpoint");
        EDITABLE_MIME_TYPES.add("application/vnd.ms-powerpoint");
        EDITABLE_MIME_TYPES.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        EDITABLE_MIME_TYPES.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        EDITABLE_MIME_TYPES.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
        EDITABLE_MIME_TYPES.add("application/pdf");
    }

}
