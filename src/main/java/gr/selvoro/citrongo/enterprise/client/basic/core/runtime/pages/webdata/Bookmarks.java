/*
 * Stores and reads bookmarks for an app id. User bookmarks live in a Bookmarks table, reached
 * through the VirtualMachine execution context's database calls. Server bookmarks come from an XML
 * file under the application resources directory. Images go into the database as Base64 JPEG text
 * and are decoded back into bitmaps when read. Every SQL string is built by escaping each value
 * with DatabaseUtils.sqlEscapeString, which wraps it in quotes and doubles any embedded quote.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.webdata;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import timber.log.Timber;

public class Bookmarks
{
	/**
	 * History uses the same database name, so both tables share one database.
	 */
	public static final String DB_NAME="GOCustomDBPrivate";
	
	
	/**
	 * Each call uses a new random UUID as the key, so the key never matches an existing row. A
	 * null bitmap is stored as an empty image string.
	 */
	public static  void  addBookmark(String url, String title, Bitmap bmp, String appid)
	{
		String  encodedImage=encodeImageToString(bmp);
		StringBuilder  sqlInsert=new  StringBuilder();
		
		// The values appear in the same order as the column list: key, title, url, image, appid.
		sqlInsert.append("replace into Bookmarks (key,title,url,image,appid) values(");
		sqlInsert.append(DatabaseUtils.sqlEscapeString(UUID.randomUUID().toString()));
		sqlInsert.append(",");
		sqlInsert.append(DatabaseUtils.sqlEscapeString(title));
		sqlInsert.append(",");
		sqlInsert.append(DatabaseUtils.sqlEscapeString(url));
		sqlInsert.append(",");
		sqlInsert.append(DatabaseUtils.sqlEscapeString(encodedImage));
		sqlInsert.append(",");
		sqlInsert.append(DatabaseUtils.sqlEscapeString(appid));
		sqlInsert.append(")");
		
		Timber

				.d("addBookmark:sql[" + sqlInsert + "]");
		
		VirtualMachine
				.getVMExecutionContext()
				.databaseExecuteSQL(DB_NAME, sqlInsert.toString());
 	}
	
	
	
	public static void deleteBookmark(BookmarkItem item, String appid)
	{
	   // The row is matched on both the item's key and the item's own app id.
	   String  sqlDelete=String.format("delete from Bookmarks where key=%s and appid=%s", DatabaseUtils.sqlEscapeString(item.getID()), DatabaseUtils.sqlEscapeString(item.getAppId()));
	   
	   Timber

				.d("deleteBookmark:sql[" + sqlDelete + "]");	   
	   
	   VirtualMachine
				.getVMExecutionContext()
				.databaseExecuteSQL(DB_NAME, sqlDelete);
	}
	
	
	
	/**
	 * The path is resolved against the application resources directory. A missing file returns an
	 * empty list. Every exception and OutOfMemoryError is caught and logged, so none of the
	 * declared exceptions leaves this method, and the bookmarks collected before the failure are
	 * returned.
	 */
	public static ArrayList<BookmarkItem> getServerBookmarks(String bookmarkFilePath, String appid) throws ParserConfigurationException,SAXException,IOException
	{
		/*
		Expected file format:
		<bookmarks>
				<bookmark id="..." url="...">title</bookmark>
		</bookmarks>
		*/
		
		ArrayList<BookmarkItem>  allbookmarks=new ArrayList<BookmarkItem>();

    	try
    	{	
    		File xmlBookmarkFile =new File(FileSystemLocations.getApplicationResourcesDirAbsolutePath()+"/"+bookmarkFilePath);
    		if(xmlBookmarkFile.exists()) {
    			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    			try {
    				// Refusing DOCTYPE declarations keeps entity definitions out of the parse.
    				// When the parser lacks this feature, parsing still goes on with entity
    				// expansion turned off.
    				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    			} catch (ParserConfigurationException ignored) {
    				// parser does not support this feature
    			}
    			dbFactory.setExpandEntityReferences(false);
    			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    			Document doc = dBuilder.parse(xmlBookmarkFile);
    			doc.getDocumentElement().normalize();
    			
    			
    			// Finds bookmark elements at any depth, not only direct children of the root.
    			NodeList nList = doc.getElementsByTagName("bookmark");
    			for (int i = 0; i < nList.getLength(); i++) {
    				Node nNode = nList.item(i);
    				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
    					Element eElement = (Element) nNode;

    					// getAttribute returns "" for a missing attribute, so an element without
    					// url or id still yields an item.
    					String url=eElement.getAttribute("url");
    					String id=eElement.getAttribute("id");
    					// The element's full text content becomes the title.
    					String text=eElement.getTextContent();
    					
    					BookmarkItem  itemInfo=new BookmarkItem(id,url,text,null,appid,true/*fromServer*/);
    					allbookmarks.add(itemInfo);
    				}
    			}
    		}
			
    	}catch(Exception ex)
    	{
    		Timber
					.d("Could not read server bookmarks from file :" + bookmarkFilePath + ".Error:" + ex.getMessage());
    	}catch(OutOfMemoryError ex)
    	{
    		Timber
					.d("Could not read server bookmarks from file :" + bookmarkFilePath + ".Error:" + ex.getMessage());
    	}
			
		return   allbookmarks;
	}
	

	/**
	 * Reads every row for the app id and decodes each stored image. A null or empty query result
	 * gives an empty list.
	 */
	public static ArrayList<BookmarkItem> getUserBookmarks(String appid) throws ParserConfigurationException,SAXException,IOException
	{
		
		String sqlSelect="select * from Bookmarks where appid="+DatabaseUtils.sqlEscapeString(appid);
		Timber

				.d("getUserBookmarks:sql[" + sqlSelect + "]");
		
		ArrayList<BookmarkItem>  allbookmarks=new ArrayList<BookmarkItem>();
		
		
    	ArrayList<ContentValues>  allbookmarksFromDb=VirtualMachine.getVMExecutionContext().databaseExecuteQuery(DB_NAME, sqlSelect);
			
    	if(allbookmarksFromDb==null || allbookmarksFromDb.size()==0)
						return  allbookmarks;
					
    	
    	for(ContentValues   item:allbookmarksFromDb)
    	{
    	  // An empty or undecodable image string produces a blank placeholder, so the thumbnail is
    	  // never null on that path.
    	  Bitmap   thumbnail=decodeImage(item.getAsString("image"));
    		
    	  BookmarkItem itemInfo=new BookmarkItem(item.getAsString("key"), item.getAsString("url"), item.getAsString("title"), thumbnail,item.getAsString("appid"),false/*fromServer*/);
    	  allbookmarks.add(itemInfo);
    		
    	}
    	
		return   allbookmarks;
	}
	

	
	/**
	 * True when at least one row matches both the url and the app id. Duplicates count the same as
	 * a single row.
	 */
	public static  boolean   isBookmarked(String url,String appid)
	{
		boolean  bookmarkFound=false;
		
		ArrayList<ContentValues>  allbookmarks=null;
		
		String sqlSelect="select * from Bookmarks where url="+DatabaseUtils.sqlEscapeString(url)+" and appid="+
		DatabaseUtils.sqlEscapeString(appid);
		Timber

				.d("isBookmarked:sql[" + sqlSelect + "]");
		
		allbookmarks=VirtualMachine.getVMExecutionContext().databaseExecuteQuery(DB_NAME, sqlSelect);
			

		if(allbookmarks==null || allbookmarks.size()==0)
				return  bookmarkFound;

		bookmarkFound=true;
		
		return  bookmarkFound;
	}
	
	
	
	
    /**
     * The bitmap is compressed as JPEG at quality 100, and the bytes are then Base64-encoded with
     * DEFAULT flags, which insert line breaks. A null image or any failure yields "".
     */
    private static  String  encodeImageToString(Bitmap image)
    {
    	String  s="";
    	
    	if(image==null)
    		return s;
    	
    	try
    	{
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	
        	image.compress(Bitmap.CompressFormat.JPEG, 100, baos); 
        	
        	byte[]     b   = baos.toByteArray();
        	
        	s = Base64.encodeToString(b, Base64.DEFAULT);  
    	}catch(Exception  ex){}
    	catch(OutOfMemoryError ex){}
    	
    	
    	return  s;
    		
    }
    
    
    private static Bitmap decodeImage(String input)
    {
    	try
    	{
    		if(input!=null && input.length()>0)
    		{
    		    // A flags value of 0 is Base64.DEFAULT, which matches the encoding used by
    		    // encodeImageToString.
    		    byte[] decodedByte = Base64.decode(input, 0);
    		    
    		    // BitmapFactory returns null rather than throwing when the bytes are not an image,
    		    // so the placeholder is not used in that case.
    		    return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    		}
    	}catch(Exception ex){}
    	catch(OutOfMemoryError ex){}
    	
    	// empty input or decoding failure: blank placeholder image
    	return  Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
    }
}
