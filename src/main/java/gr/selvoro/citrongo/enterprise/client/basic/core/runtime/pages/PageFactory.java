/*
 * Picks the page class: a V2 page always becomes an HTMLHostPage; otherwise the single fixed id
 * compared here gets a WebPage and any other id a NormalPage.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

public class PageFactory
{
	public static ApplicationPage createPage(String pageId, boolean isV2Page)
	{
		ApplicationPage page = null;
		
		if (isV2Page)
		{
			page = new HTMLHostPage(pageId);
		}
		else
		{
			page = StringUtils.equals(pageId, "CGO.EmbeddedWebPage.FF00BBCD.1") ? new WebPage(pageId) : new NormalPage(pageId);
		}
		
		return page;
	}
}
