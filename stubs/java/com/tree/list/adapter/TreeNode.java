/*
 * Stand-in for the node of the tree list library (com.tree.list.adapter, not served): one bean of
 * the list handed to TreeListAdapter, read through its marked fields (TreeNodeId, TreeNodePid,
 * TreeNodeLabel, TreeNodeShowName), with its place in the tree.
 */
package com.tree.list.adapter;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private final int id;
    private final int pid;
    private final String name;
    private final String showName;

    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<TreeNode>();
    private boolean expanded;

    TreeNode(int id, int pid, String name, String showName) {
        this.id = id;
        this.pid = pid;
        this.name = name;
        this.showName = showName;
    }

    public int getId() {
        return id;
    }

    public int getPid() {
        return pid;
    }

    public String getName() {
        return name;
    }

    public String getShowName() {
        return showName;
    }

    /**
     * True while the node has no children in the tree: what lies under it has not been loaded,
     * so the tree has to be built again from new data to show it.
     */
    public boolean needsReload() {
        return children.isEmpty();
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isExpanded() {
        return expanded;
    }

    void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** Depth in the tree: 0 for a root. */
    public int getLevel() {
        int level = 0;
        for (TreeNode p = parent; p != null; p = p.parent) {
            level++;
        }
        return level;
    }

    TreeNode getParent() {
        return parent;
    }

    List<TreeNode> getChildren() {
        return children;
    }

    void addChild(TreeNode child) {
        child.parent = this;
        children.add(child);
    }
}
