/*
 * An immutable history entry holding the row key, the url and the visit time in milliseconds as
 * read from the History table.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.webdata;

public class HistoryItem {

    private String id;
    private String url;
    private long  datetime;
	
    public HistoryItem(String idOfItem, String urlToBook, long date)
    {
    	id=idOfItem;
        url = urlToBook;
        datetime = date;
    }

    public String getID()
    {
    	return  id;
    }
    
    public String getUrl() {
        return url;
    }
    public long getTime() {
        return datetime;
    }
}
