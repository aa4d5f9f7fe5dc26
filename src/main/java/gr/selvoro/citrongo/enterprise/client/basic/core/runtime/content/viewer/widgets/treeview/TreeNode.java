/*
 * A node of an id-keyed tree that keeps its own id, its parent's id and a payload, with children
 * keyed by id in insertion order. addChild sets the child's parent id to this node's id. Searches
 * walk depth-first from the node itself, parent before children and children in insertion order.
 * getLayout flattens a subtree the same way into depth-tagged TreeLayoutItem rows.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.treeview;

import android.content.ContentValues;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TreeNode {

    private String _id;
    private String _parentid;
    private ContentValues _info;
    private LinkedHashMap<String, TreeNode> _childNodes;

    public TreeNode(String id, String parentId, ContentValues info) {
        _id = id;
        _parentid = parentId;
        _info = info;
        _childNodes = new LinkedHashMap<String, TreeNode>();
    }

    public String getId() {
        return _id;
    }

    public String getParentId() {
        return _parentid;
    }

    public ContentValues getInfo() {
        return _info;
    }

    public synchronized void addChild(String id, ContentValues info) {
        // Only direct children are checked, so an id already present deeper in the subtree can be
        // added again. A duplicate direct child is ignored together with its info.
        if (!_childNodes.containsKey(id)) {
            TreeNode node = new TreeNode(id, _id, info);
            _childNodes.put(id, node);
        }
    }

    /**
     * The map key comes from id, not from the node's own id. The attached node and its whole
     * subtree move under this node, and its parent id becomes this node's id, but only when the
     * key is new.
     */
    public synchronized void addChild(String id, TreeNode node) {
        if (!_childNodes.containsKey(id)) {
            node.setParent(_id);
            _childNodes.put(id, node);
        }
    }

    private synchronized void setParent(String parentId) {
        _parentid = parentId;
    }

    public TreeNode findNode(String id) {
        TreeNode foundNode = null;
        if (id == null) return foundNode;
        foundNode = searchDFS(this, id);
        return foundNode;
    }

    public void findNodesWithParent(String parentId, ArrayList<TreeNode> nodesList) {
        searchDFSForParent(this, parentId, nodesList);
    }

    private LinkedHashMap<String, TreeNode> getChildNodes() {
        return _childNodes;
    }

    private void searchDFSForParent(TreeNode treeNode, String parentId, ArrayList<TreeNode> nodesList) {
        // A matching node is collected and its subtree is not searched further. Because the walk
        // starts at the node it was called on, a root whose own parent matches yields only itself.
        if (StringUtils.equals(treeNode.getParentId(), parentId)) {
            nodesList.add(treeNode);
        } else {
            for (String childNodeName : treeNode.getChildNodes().keySet()) {
                TreeNode childNode = treeNode.getChildNodes().get(childNodeName);
                searchDFSForParent(childNode, parentId, nodesList);
            }
        }
    }

    private TreeNode searchDFS(TreeNode treeNode, String id) {
        TreeNode foundNode = null;

        if (StringUtils.equals(treeNode.getId(), id)) {
            foundNode = treeNode;
        } else {
            for (String childNodeName : treeNode.getChildNodes().keySet()) {
                TreeNode childNode = treeNode.getChildNodes().get(childNodeName);
                foundNode = searchDFS(childNode, id);
                if (foundNode != null) break;
            }
        }
        return foundNode;
    }

    /**
     * Prints a subtree in pre-order, one line per node, with padding twice its depth. A node at
     * depth 2 prints its padding, then "(2) : " and its id.
     */
    public void prettyPrint(TreeNode treeNode, int identation) {
        String padding = StringUtils.leftPad("", (identation * 2));
        System.out.println(String.format("%s(%d) : %s", padding, identation, treeNode.getId()));
        identation++;
        for (String childNodeName : treeNode.getChildNodes().keySet()) {
            TreeNode childNode = treeNode.getChildNodes().get(childNodeName);
            if (childNode != null) {
                prettyPrint(childNode, identation);
            }
        }
    }

    /**
     * Appends the subtree in pre-order, with the given node at level and each generation one
     * deeper. For A with child B with child C, called at 0, the rows are A/0, B/1, C/2.
     */
    public void getLayout(ArrayList<TreeLayoutItem> treeLayout, TreeNode treeNode, int level) {

        TreeLayoutItem layoutItem = new TreeLayoutItem(level, treeNode.getId(), treeNode.getInfo());
        treeLayout.add(layoutItem);
        level++;
        for (String childNodeName : treeNode.getChildNodes().keySet()) {
            TreeNode childNode = treeNode.getChildNodes().get(childNodeName);
            if (childNode != null) {
                getLayout(treeLayout, childNode, level);
            }
        }
    }

    /**
     * Empties every descendant's child map before this node's own, so each detached node is left
     * childless.
     */
    public void clear() {
        for (String childNodeName : _childNodes.keySet()) {
            TreeNode childNode = _childNodes.get(childNodeName);
            if (childNode != null) childNode.clear();
        }
        _childNodes.clear();
    }
}
