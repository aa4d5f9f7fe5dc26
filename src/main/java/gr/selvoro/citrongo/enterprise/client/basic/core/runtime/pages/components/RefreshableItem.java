/*
 * Refresh operations a page object offers: full, local-only, remote-only, or local with a
 * caller-supplied query.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components;

public interface RefreshableItem
{
	public void refresh();
	public void refreshLocalOnly();
	public void refreshRemoteOnly();
	
	public void refreshLocalOnlyWithCustomQuery(String customQuery);
}
