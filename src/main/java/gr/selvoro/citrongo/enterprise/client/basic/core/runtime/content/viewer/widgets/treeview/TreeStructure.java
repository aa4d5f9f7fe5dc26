package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.treeview;

import android.content.ContentValues;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;

/**
 * Builds a forest from (id, parentId) pairs that may arrive in any order. A node whose parent is
 * not known yet stays in the top-level list until the parent is added.
 */
public class TreeStructure {

    private ArrayList<TreeNode> _topLevelNodes = new ArrayList<TreeNode>();

    public synchronized void add(String id, String parentId, ContentValues info) {

        if (parentId == null) {
            // handle case for where we get a top-level node; this
            // could be the result of two cases:
            //      1. we have a topLevel node being added to the tree after
            //         nodes that name it as their parent were added ("B,D,G" before "A");
            //         we'll handle this case by finding all nodes with this node as parent,
            //         attaching them to it and removing them from the top-level list
            //
            //      2. we have a genuine topLevel node, that doesn't have any subnodes:
            //           "add(A)" without knowing "B,D,G" and add A as empty node

            ArrayList<TreeNode> itemsWithThisParent = findNodesWithParent(id);

            if ((itemsWithThisParent == null) || (itemsWithThisParent.size() == 0)) {
                // no other nodes known whose parent is this one so add it (handle 2.)
                createTopLevelNode(id, parentId, info);
            } else {
                // nodes referring to this one as parent already exist (handle 1.)
                TreeNode topLevel = createTopLevelNode(id, parentId, info);
                // join in sub-trees, removing them from topLevels
                for (TreeNode toBeJoinedWithParent : itemsWithThisParent) {
                    // remove this node from top-level as its new parent is the new node
                    _topLevelNodes.remove(toBeJoinedWithParent);
                    topLevel.addChild(toBeJoinedWithParent.getId(), toBeJoinedWithParent);
                }

            }
        } else {
            // handle case of a node to be attached to a parent

            //check if this new node existed as top-level
            TreeNode inTopLevelItem = findInTopLevel(id);
            // This id is already a top-level node, possibly with its own subtree, so that node is
            // moved as a whole instead of a new one being created.
            if (inTopLevelItem != null) {
                // remove this node from top-levels as it's not a top-level anymore
                _topLevelNodes.remove(inTopLevelItem);

                // Looked up after the removal, so the search never returns the node that is being
                // moved.
                TreeNode targetParent = findNode(parentId);

                if (targetParent != null) {
                    targetParent.addChild(inTopLevelItem.getId(), inTopLevelItem);
                } else {
                    // the parent is not known yet, so keep this node as a top-level node
                    // under its new parent id, together with its children
                    TreeNode topLevel = createTopLevelNode(id, parentId, info);
                    ArrayList<TreeNode> children = new ArrayList<TreeNode>();
                    inTopLevelItem.findNodesWithParent(id, children);
                    for (TreeNode child : children) {
                        topLevel.addChild(child.getId(), child);
                    }
                }
            } else {
                //create the new node
                TreeNode targetParent = findNode(parentId);
                TreeNode newNode;
                // A known parent takes the new node; if it already has a child with this id, the
                // existing child is kept.
                if (targetParent != null) {
                    targetParent.addChild(id, info);
                    newNode = targetParent.findNode(id);
                } else {
                    // parent not known yet, keep this node as a top-level node
                    newNode = createTopLevelNode(id, parentId, info);
                }
                // attach top-level nodes that were waiting for this node as their parent
                ArrayList<TreeNode> waiting = new ArrayList<TreeNode>();
                findInTopLevelWithParent(id, waiting);
                for (TreeNode orphan : waiting) {
                    _topLevelNodes.remove(orphan);
                    newNode.addChild(orphan.getId(), orphan);
                }
            }
        }
    }

    /**
     * Appends to the end of the list, so top-level order is creation order, and getTreeLayout and
     * prettyPrint follow that order.
     */
    private synchronized TreeNode createTopLevelNode(String id, String parentId, ContentValues info) {
        TreeNode node = new TreeNode(id, parentId, info);
        _topLevelNodes.add(node);
        return node;
    }

    private TreeNode findInTopLevel(String id) {
        for (int topLevelindex = 0; topLevelindex < _topLevelNodes.size(); topLevelindex++) {
            TreeNode currentTopLevel = _topLevelNodes.get(topLevelindex);
            if ((currentTopLevel != null)
                    && (StringUtils.equals(currentTopLevel.getId(), id))) {
                return currentTopLevel;
            }
        }
        return null;
    }

    public TreeNode findNode(String id) {
        TreeNode foundNode = null;
        if (id == null) return foundNode;

        // Top-level nodes are checked first, then each subtree depth-first in list order; the
        // first match wins.
        foundNode = findInTopLevel(id);
        //search deeper for nodes with this id
        if (foundNode == null) {
            for (int topLevelindex = 0; topLevelindex < _topLevelNodes.size(); topLevelindex++) {
                TreeNode currentTopLevel = _topLevelNodes.get(topLevelindex);
                foundNode = currentTopLevel.findNode(id);
                if (foundNode != null) break;
            }
        }
        return foundNode;
    }

    private void findInTopLevelWithParent(String parentId, ArrayList<TreeNode> nodesList) {
        //search in the top-level nodes that has this as a parent
        for (int topLevelindex = 0; topLevelindex < _topLevelNodes.size(); topLevelindex++) {
            TreeNode currentTopLevel = _topLevelNodes.get(topLevelindex);
            if (currentTopLevel != null) {
                if (StringUtils.equals(currentTopLevel.getParentId(), parentId)) {
                    nodesList.add(currentTopLevel);
                }
            }
        }
    }

    private ArrayList<TreeNode> findNodesWithParent(String parentId) {

        ArrayList<TreeNode> nodesList = new ArrayList<TreeNode>();

        // Top-level nodes are checked directly here, and all subtrees are searched in the loop
        // below.
        findInTopLevelWithParent(parentId, nodesList);

        // search those nodes for potential parentId references
        for (int topLevelindex = 0; topLevelindex < _topLevelNodes.size(); topLevelindex++) {
            TreeNode currentTopLevel = _topLevelNodes.get(topLevelindex);
            currentTopLevel.findNodesWithParent(parentId, nodesList);
        }

        return nodesList;
    }

    public ContentValues get(String id) {
        return null;
    }

    public ArrayList<TreeNode> getAllDFS() {
        return null;
    }

    /**
     * Each top-level tree is flattened in pre-order, starting at level 0. For example, A with
     * children B and C, followed by D, gives A0, B1, C1, D0.
     */
    public ArrayList<TreeLayoutItem> getTreeLayout() {
        ArrayList<TreeLayoutItem> treeLayout = new ArrayList<TreeLayoutItem>();

        for (int topLevelindex = 0; topLevelindex < _topLevelNodes.size(); topLevelindex++) {
            TreeNode currentTopLevel = _topLevelNodes.get(topLevelindex);
            currentTopLevel.getLayout(treeLayout, currentTopLevel, 0);
        }
        return treeLayout;
    }

    public void clear() {
        for (TreeNode topLevelItem : _topLevelNodes) {
            topLevelItem.clear();
        }
        // After this call, add starts again from an empty forest.
        _topLevelNodes.clear();
    }

    public void prettyPrint() {
        for (int topLevelindex = 0; topLevelindex < _topLevelNodes.size(); topLevelindex++) {
            TreeNode currentTopLevel = _topLevelNodes.get(topLevelindex);
            currentTopLevel.prettyPrint(currentTopLevel, 0);
        }
    }

}
