/*
 * An immutable bookmark record holding an id, url, title, optional image and owning app id, with a
 * flag telling server bookmarks from user ones. Only the thumbnail url can be set after
 * construction.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.webdata;

import android.graphics.Bitmap;

public class BookmarkItem {

    private String _url;
    /**
     * For database bookmarks this is the row key used in deletes, and for server bookmarks it is
     * the XML id attribute.
     */
    private String _id;
    private String _title;
    /**
     * Not set by the constructor, so it stays null until setThumbnailUrl is called.
     */
    private String _bookmarkThumbnailUrl;
    private String _appid;

    /**
     * Null for server bookmarks. For database rows it is a decoded bitmap or a placeholder.
     */
    private Bitmap _image;
   
    /**
     * True for entries read from the server XML file, false for rows from the database.
     */
    private boolean  _isBookmarkFromServer;
	
    public BookmarkItem(String id, String url, String title, Bitmap image,String appid,boolean bookmarkFromServer)
    {
    	_id=id;
        _url = url;
        _title = title;
        _image = image;
        _isBookmarkFromServer=bookmarkFromServer;
        _appid=appid;
    }

    public String getID()
    {
    	return  _id;
    }
    
    public String getUrl() {
        return _url;
    }
    public String getTitle() {
        return _title;
    }
    public Bitmap getImage() {
        return _image;
    }
    
    public  boolean  isBookmarkFromServer()
    {
    	return  _isBookmarkFromServer;
    }

    public void setThumbnailUrl (String bookmarkThumbnailUrl)
    {
        _bookmarkThumbnailUrl = bookmarkThumbnailUrl;
    }
    public String getThumbnailUrl()
    {
        return _bookmarkThumbnailUrl;
    }
    
    public String getAppId()
    {
    	return  _appid;
    }
}
