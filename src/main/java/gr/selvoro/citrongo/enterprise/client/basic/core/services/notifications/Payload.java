/*
 * Push-notification payload built from an incoming intent. createFromIntent reads a JSON "data"
 * extra with Gson when that extra is present. Otherwise it copies the individual GCM extras. A
 * private XML reader fills the same fields from a "data" string. compareTo sorts payloads newest
 * first by their creation time.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public class Payload implements Comparable<Payload> {

  private static final String TAG = "Payload";

  public String alert;
  public String header;
  public String page;
  public String packageName;
  public String server;
  public int badge;
  public String from;
  /**
   * Defaults to the moment the object is built, and is the only field compareTo uses.
   */
  public Long when = System.currentTimeMillis();

  public boolean hasAlert() {
    return !TextUtils.isEmpty(alert);
  }

  public boolean hasHeader() {
    return !TextUtils.isEmpty(header);
  }

  public boolean hasPackage() {
    return !TextUtils.isEmpty(packageName);
  }
  
  public boolean hasServer() {
    return !TextUtils.isEmpty(server);
  }
  
  public boolean hasPage() {
    return !TextUtils.isEmpty(page);
  }
  
  private static Payload createFromParseIntent(Intent intent)  {
    String data = intent.getStringExtra("data");
    
    // Gson maps JSON keys onto the public fields by name, and keys that are missing leave the
    // field defaults in place.
    return new Gson().fromJson(data, Payload.class);
  }

  private static Payload createFromGcmIntent(Intent intent)  {
  	Payload payload = new Payload();
  	
  	Bundle extras = intent.getExtras();
		payload.packageName = extras.getString("pid");
		payload.header = extras.getString("header");
		payload.alert = extras.getString("alert");
  	payload.from = extras.getString("from");
  	payload.page = extras.getString("page");
  	payload.server = extras.getString("server");
  	
    // The badge arrives as a string; a missing or non-numeric value makes Integer.valueOf throw,
    // and the badge falls back to 0.
    String badge = extras.getString("badge");
    
    try {
    	payload.badge = Integer.valueOf(badge);
    } catch(Exception e) {
    	payload.badge = 0;
    }
    
    return payload;
  }

  private static Payload createFromBlackberryIntent(Intent intent)  {
    Payload payload = new Payload();
    
    String data = intent.getStringExtra("data");
    
    XmlPullParser parser = Xml.newPullParser();
    InputStream is = null;
    
    try {
      
      is = new ByteArrayInputStream(data.getBytes("UTF-8"));
      
      parser.setInput(is, "UTF-8");
      
      // Each matched child is read through its own end tag, so the first END_TAG that next()
      // returns is the root's. For <n><msg>Hi</msg><badge>3</badge></n>, the root start tag
      // matches no name, msg gives alert "Hi", badge gives 3, and </n> ends the loop.
      while( parser.next() != XmlPullParser.END_TAG ) {
       
       if(parser.getEventType()!=XmlPullParser.START_TAG) continue;
      
       String name = parser.getName();
                
       if(name.equalsIgnoreCase("msg")) {
         payload.alert = XMLParserHelper.readInnerXMLText(parser, name);
       } else
       if(name.equalsIgnoreCase("page")) {
         payload.page = XMLParserHelper.readInnerXMLText(parser, name);
       } else
       if(name.equalsIgnoreCase("pid")) {
         payload.packageName = XMLParserHelper.readInnerXMLText(parser, name);
       } else
	   if(name.equalsIgnoreCase("server")) {
		   payload.server = XMLParserHelper.readInnerXMLText(parser, name);
	   } else
       if(name.equalsIgnoreCase("hdrs")) {
           payload.header = XMLParserHelper.readInnerXMLText(parser, name);
       } else
       if(name.equalsIgnoreCase("badge")) {
         String badge = XMLParserHelper.readInnerXMLText(parser, name);
         
         try{
           payload.badge = Integer.valueOf(badge);
         }catch(Exception ex) {
             payload.badge = 0;
         }
       }       
       
      }
    
    } catch( Exception e) {
    	// Any parse error discards the whole payload rather than returning a partial one.
    	return null;
    } finally {
      if(is!=null)
        try {
          is.close();
        } catch(IOException e) {
          // A failed close also discards the parsed payload.
          payload = null;
        }
    }
    return payload;
  }
  
  /**
   * creates a payload out of an intent, this usually comes as payload from GCM
   * @param intent
   * @return new Payload
   */
  public static Payload createFromIntent(Intent intent) {
    
     if(intent==null) return null;
    
     else

     if(intent.hasExtra("data")) {      
      Timber.d("Creating PARSE payload");
      
      return createFromParseIntent(intent);
     } else {
      Timber.d("Creating GCM payload");

    	return createFromGcmIntent(intent);
    }
  }
  
  
  @Override
  public int compareTo(Payload another) {
    // The arguments are reversed to sort newest first: a payload at 100 compared with one at 200
    // gives 200.compareTo(100) = 1, so the older one sorts after.
    return another.when.compareTo(when);
  }

  static class XMLParserHelper {
    /**
     * The parser must be on the start tag of tagName, and it is left on the matching end tag. An
     * empty element returns "", and an element holding a child element instead of text fails the
     * end-tag check and throws.
     */
    private static String readInnerXMLText(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
      String result = "";
      parser.require(XmlPullParser.START_TAG, null, tagName);
      if (parser.next() == XmlPullParser.TEXT) {
          result = parser.getText();
          parser.nextTag();
      }
      parser.require(XmlPullParser.END_TAG, null, tagName);
      return result;
  }
    
  }
  
}
