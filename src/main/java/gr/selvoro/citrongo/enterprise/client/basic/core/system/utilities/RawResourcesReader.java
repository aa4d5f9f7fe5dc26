/*
 * Loads Android raw resources as text, JSON, HTML-stripped text or bitmaps, and parses references
 * of the form "raw:/..." or "drawable:/..." into a type and a file name. The parsing helpers
 * supply the type and name that getIdForResource needs, and the resulting id feeds the read
 * methods. The three text readers share readBytes, which buffers the whole resource in memory.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RawResourcesReader {

    /**
     * Copies the resource one byte at a time. Read errors are swallowed, so on failure the caller
     * gets whatever bytes were read so far, possibly none.
     */
    private static ByteArrayOutputStream readBytes(Context context, int resourceId) {

        InputStream inputStream = context.getResources().openRawResource(resourceId);

        ByteArrayOutputStream byteArrayOutputStream =
                new ByteArrayOutputStream();

        try {

            int data = inputStream.read();
            while (data != -1) {
                byteArrayOutputStream.write(data);
                data = inputStream.read();
            }
            inputStream.close();

        } catch (Exception e) {
        }

        return byteArrayOutputStream;
    }

    public static String readAsString(Context context, int resourceId) {
        ByteArrayOutputStream byteArrayOutputStream = readBytes(context, resourceId);
        // toString decodes the bytes with the platform default charset.
        return byteArrayOutputStream.toString();
    }

    public static JSONObject readAsJSON(Context context, int resourceId) throws JSONException {
        ByteArrayOutputStream byteArrayOutputStream = readBytes(context, resourceId);
        // An empty or partial read surfaces here as a JSONException rather than an I/O error.
        return new JSONObject(byteArrayOutputStream.toString());
    }

    public static String readAsSpannedText(Context context, int resourceId) {
        ByteArrayOutputStream byteArrayOutputStream = readBytes(context, resourceId);
        // Html.fromHtml parses the markup and toString drops the spans, leaving plain text with
        // entities decoded.
        return Html.fromHtml(byteArrayOutputStream.toString()).toString();
    }

    public static Bitmap readAsDrawable(Context context, int resourceId) {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        try {
            // BitmapFactory returns null if the data cannot be decoded as an image; the finally
            // block closes the stream either way.
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * The prefix match is case-insensitive, so "RAW:" and "Drawable:" also qualify.
     */
    public static boolean referesToRawResource(String resourceReference) {
        return (StringUtils.startsWithIgnoreCase(resourceReference, "raw:") == true
                || StringUtils.startsWithIgnoreCase(resourceReference, "drawable:") == true);
    }

    public static String getTypeFromResourceReference(String resourceReference) {
        String resourceType = null;
        // Stays null for a reference with neither prefix.
        if (StringUtils.startsWithIgnoreCase(resourceReference, "raw:") == true)
            resourceType = "raw";
        else if (StringUtils.startsWithIgnoreCase(resourceReference, "drawable:") == true)
            resourceType = "drawable";

        return resourceType;
    }

    /**
     * Takes everything after the first ":/" and drops the directory and extension, so
     * "raw:/data/terms.html" gives "terms". Returns null when there is no ":/".
     */
    public static String getBaseNameFromResourceReference(String resourceReference) {
        String baseName = null;
        int indexOfSeparator = StringUtils.indexOf(resourceReference, ":/");
        if (indexOfSeparator != -1) {
            String fileName = StringUtils.substring(resourceReference, indexOfSeparator + 2);
            baseName = FilenameUtils.getBaseName(fileName);
        }
        return baseName;
    }

    /**
     * Uses the same split but keeps the extension, so "raw:/data/terms.html" gives "terms.html".
     */
    public static String getNameFromResourceReference(String resourceReference) {
        String name = null;
        int indexOfSeparator = StringUtils.indexOf(resourceReference, ":/");
        if (indexOfSeparator != -1) {
            String fileName = StringUtils.substring(resourceReference, indexOfSeparator + 2);
            name = FilenameUtils.getName(fileName);
        }
        return name;
    }

    public static int getIdForResource(Context context, String resourceType,
            String resourceName) {

        // The lookup uses the fixed package name given here, not the context's own package.
        // getIdentifier returns 0 when no resource matches.
        return context.getResources().getIdentifier(resourceName, resourceType, "gr.selvoro.citrongo.enterprise.client");
    }
}
