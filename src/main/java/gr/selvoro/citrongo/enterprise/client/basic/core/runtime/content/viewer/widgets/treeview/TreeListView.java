/*
 * Declares no members, so it holds no state and has no behaviour.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.treeview;

public class TreeListView {

}
