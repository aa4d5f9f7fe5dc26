/*
 * Holds one push message's fields and builds it from an intent. A "data" extra is read as JSON
 * through Gson; otherwise the fields come from separate extras. A second builder reads the same
 * fields from an XML string with a pull parser and the nested helper. The has-methods report
 * whether a text field is neither null nor empty, and compareTo sorts by receive time, newest
 * first.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.google.gson.Gson;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Payload class that hosts the information sent in the push message.
 */
public class Payload implements Comparable<Payload> {

    /**
     * Used both as the Log tag and inside the bracketed message prefix.
     */
    private static final String TAG = "Payload";

    /**
     * The time when the notification was received.
     */
    public Long when = System.currentTimeMillis();

    /**
     * The push header.
     */
    public String header;

    /**
     * The push alert.
     */
    public String alert;

    /**
     * The badge count.
     */
    public int badge;
    
    /**
     * The sender id.
     */
    public String from;

    /**
     * The package identifier.
     */
    public String packageName;

    /**
     * The push page.
     */
    public String page;

    /**
     * The push server.
     */
    public String server;

    /**
     * Check if the payload has an alert.
     */
    public boolean hasAlert() {
        return !TextUtils.isEmpty(alert);
    }

    /**
     * Check if the payload has a header.
     */
    public boolean hasHeader() {
        return !TextUtils.isEmpty(header);
    }

    /**
     * Check if the payload has a valid package.
     */
    public boolean hasPackage() {
        return !TextUtils.isEmpty(packageName);
    }

    /**
     * Check if the payload has an valid server.
     */
    public boolean hasServer() {
        return !TextUtils.isEmpty(server);
    }

    /**
     * Creates a payload from a PARSE intent.
     */
    private static Payload createFromParseIntent(Intent intent) {
        String json = intent.getStringExtra("data");
        // Gson builds the object through the no-arg constructor, so fields named in the JSON
        // overwrite the defaults and when keeps the parsing time unless the JSON supplies it.
        return new Gson().fromJson(json, Payload.class);
    }

    /**
     * Creates a payload from a GCM intent.
     */
    private static Payload createFromGcmIntent(Intent intent) {
        Payload payload = new Payload();

        // Each missing key leaves its field null; the "pid" key fills packageName.
        Bundle extras = intent.getExtras();
        payload.packageName = extras.getString("pid");
        payload.header = extras.getString("header");
        payload.alert = extras.getString("alert");
        payload.from = extras.getString("from");
        payload.page = extras.getString("page");
        payload.server = extras.getString("server");
        String badgeCount = extras.getString("badge");
        // Integer.valueOf throws for a missing or non-numeric badge, so "7" gives 7 while null or
        // "seven" gives 0.
        try {	
        	payload.badge = Integer.valueOf(badgeCount);
        } catch (Exception e) {
        	payload.badge = 0;
        }

        return payload;
    }

    /**
     * Creates a payload from a Blackberry intent.
     */
    private static Payload createFromBlackberryIntent(Intent intent) {
        Payload payload = new Payload();

        String xmlData = intent.getStringExtra("data");

        XmlPullParser parser = Xml.newPullParser();
        InputStream inputStream = null;

        // Any failure in decoding, parsing or a required tag check turns the whole result into
        // null, and so does a failed close.
        try {
            inputStream = new ByteArrayInputStream(xmlData.getBytes("UTF-8"));
            parser.setInput(inputStream, "UTF-8");

            // parse the complete xml
            while (parser.next() != XmlPullParser.END_TAG) {
                // The loop ends at the first END_TAG that next() returns. For
                // "<n><msg>Hi</msg><badge>3</badge></n>", the n start tag matches no name, msg
                // sets alert to "Hi", and badge sets 3. Each helper call leaves the parser on its
                // element's end tag, so the following next() moves past it, and the end tag of n
                // stops the loop.
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String propertyName = parser.getName();

                if (propertyName.equalsIgnoreCase("msg")) {
                    payload.alert = XMLParserHelper.readInnerXMLText(parser, propertyName);
                } else if (propertyName.equalsIgnoreCase("page")) {
                    payload.page = XMLParserHelper.readInnerXMLText(parser, propertyName);
                } else if (propertyName.equalsIgnoreCase("pid")) {
                    payload.packageName = XMLParserHelper.readInnerXMLText(parser, propertyName);
                } else if (propertyName.equalsIgnoreCase("server")) {
                    payload.server = XMLParserHelper.readInnerXMLText(parser, propertyName);
                } else if (propertyName.equalsIgnoreCase("hdrs")) {
                    payload.header = XMLParserHelper.readInnerXMLText(parser, propertyName);
                } else if (propertyName.equalsIgnoreCase("badge")) {
                	String badgeCount =  XMLParserHelper.readInnerXMLText(parser, propertyName);
                	try {	
                    	payload.badge = Integer.valueOf(badgeCount);
                    } catch (Exception e) {
                    	payload.badge = 0;
                    }
                }
            }
        } catch (Exception exception) {
          payload = null;
        } finally {
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (IOException exception) {
              payload = null;
            }
          }
        }
        return payload;
    }

    /**
     * Creates a payload from GCM accepted intent.
     */
    public static Payload createFromIntent(Intent intent) {
        // A null intent yields null rather than an exception.
        if (intent == null) {
            return null;
        }

        Payload payload;

        // Only the presence of the "data" extra chooses the JSON path.
        if (intent.hasExtra("data")) {
            log("Creating PARSE payload");
            payload = createFromParseIntent(intent);
        } else {
            log("Creating GCM payload");
            payload = createFromGcmIntent(intent);
        }

        return payload;
    }

    @Override
    public int compareTo(Payload other) {
        // The operands are swapped to reverse the order: with this.when 100 and other.when 200 the
        // result is positive, so the newer payload sorts first.
        return other.when.compareTo(this.when);
    }

    private static void log(String message) {
        // Messages are written only when CompilationConfiguration enables logging, with
        // "[Payload]" prepended.
        if (CompilationConfiguration.isLoggingEnabled()) {
            Log.d(TAG, "[" + TAG + "] " + message);
        }
    }

    static class XMLParserHelper {

        /**
         * Reads inner XML text of the xml node.
         */
        private static String readInnerXMLText(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
            String result = "";
            // require throws unless the parser sits on a start tag with this name, in any
            // namespace.
            parser.require(XmlPullParser.START_TAG, null, name);
            // For <msg>Hi</msg> this returns "Hi", and nextTag lands on the end tag. For <msg/> or
            // <msg></msg> there is no TEXT event and "" is returned. Content holding a child
            // element fails the end-tag check and throws.
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            parser.require(XmlPullParser.END_TAG, null, name);
            return result;
        }
    }
}
