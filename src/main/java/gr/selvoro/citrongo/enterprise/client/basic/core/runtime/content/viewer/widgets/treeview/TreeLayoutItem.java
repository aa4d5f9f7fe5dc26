/*
 * Read-only holder for one row of a flattened tree: its depth, the node id and the node's
 * ContentValues. TreeNode.getLayout fills one in per node.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.treeview;

import android.content.ContentValues;

public class TreeLayoutItem {

    private int _level;
    private String _id;
    private ContentValues _info;

    public TreeLayoutItem( int level, String id, ContentValues info) {
        _level = level;
        _id = id;
        _info = info;
    }

    public int getLevel() { return _level; }
    public String getId() { return _id; }
    public ContentValues getInfo() { return _info; }
}
