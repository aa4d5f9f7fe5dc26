/*
 * Plain holder for one cached download's file name, content type, hash and source URL.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.system.filecache;

public class CachedFileInfo
{
	public String targetFileName;
	public String contentType;
	public String hashValue;
	public String sourceUrl; 
}
