/*
 * Stand-in for the adapter of the tree list library (com.tree.list.adapter, not served): shows a
 * list of beans as a tree in a ListView. Each bean marks its id, parent id, name and shown name
 * with TreeNodeId, TreeNodePid, TreeNodeLabel and TreeNodeShowName, read here by reflection. The
 * ListView shows the visible nodes (those whose ancestors are all expanded) in depth-first order;
 * a click on a row expands or collapses its node and is passed to the OnTreeNodeClickListener.
 * Subclasses draw the rows.
 */
package com.tree.list.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class TreeListAdapter<T> extends BaseAdapter {

    public interface OnTreeNodeClickListener {
        void onClick(TreeNode node, int position);
    }

    protected final Context mContext;
    protected final LayoutInflater mInflater;

    /** Every node, in depth-first order. */
    private List<TreeNode> allNodes;
    private final List<TreeNode> visibleNodes = new ArrayList<TreeNode>();
    private int selectedId = -1;
    private OnTreeNodeClickListener onTreeNodeClickListener;

    /**
     * Nodes above defaultExpandLevel (roots are level 0) start expanded: 1 shows the roots'
     * children, 0 only the roots.
     */
    public TreeListAdapter(ListView tree, Context context, List<T> datas, int defaultExpandLevel)
            throws IllegalAccessException {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        allNodes = buildTree(datas, defaultExpandLevel, null);
        refreshVisibleNodes();
        tree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0 || position >= visibleNodes.size()) {
                    return;
                }
                TreeNode node = visibleNodes.get(position);
                expandOrCollapse(position);
                if (onTreeNodeClickListener != null) {
                    onTreeNodeClickListener.onClick(node, position);
                }
            }
        });
    }

    public void setOnTreeNodeClickListener(OnTreeNodeClickListener listener) {
        this.onTreeNodeClickListener = listener;
    }

    /**
     * Builds the tree again from new beans. Nodes already shown keep their expanded or collapsed
     * state; new ones follow defaultExpandLevel. The node with id expandedId, and each node above
     * it, is expanded so that what lies under it shows.
     */
    public void setData(List<T> datas, int defaultExpandLevel, int expandedId)
            throws IllegalAccessException {
        Map<Integer, Boolean> oldStates = new HashMap<Integer, Boolean>();
        for (TreeNode node : allNodes) {
            oldStates.put(node.getId(), node.isExpanded());
        }
        allNodes = buildTree(datas, defaultExpandLevel, oldStates);
        for (TreeNode node : allNodes) {
            if (node.getId() == expandedId) {
                for (TreeNode n = node; n != null; n = n.getParent()) {
                    n.setExpanded(true);
                }
                break;
            }
        }
        refreshVisibleNodes();
        notifyDataSetChanged();
    }

    /** The node with this id is drawn as the selected one. */
    public void setSelectedId(int id) {
        selectedId = id;
        notifyDataSetChanged();
    }

    protected boolean isSelected(TreeNode node) {
        return node.getId() == selectedId;
    }

    /** The row of the node with this id, or -1 when no shown row holds it. */
    public int getPositionById(int id) {
        for (int i = 0; i < visibleNodes.size(); i++) {
            if (visibleNodes.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /** Expands a collapsed node or collapses an expanded one; a leaf stays as it is. */
    public void expandOrCollapse(int position) {
        TreeNode node = visibleNodes.get(position);
        if (!node.isLeaf()) {
            node.setExpanded(!node.isExpanded());
            refreshVisibleNodes();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return visibleNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return visibleNodes.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getConvertView(visibleNodes.get(position), position, convertView, parent);
    }

    public abstract View getConvertView(TreeNode node, int position, View convertView,
            ViewGroup parent);

    private void refreshVisibleNodes() {
        visibleNodes.clear();
        for (TreeNode node : allNodes) {
            if (isShown(node)) {
                visibleNodes.add(node);
            }
        }
    }

    private static boolean isShown(TreeNode node) {
        for (TreeNode p = node.getParent(); p != null; p = p.getParent()) {
            if (!p.isExpanded()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the beans into nodes and links each to its parent. Where two beans have the same id
     * the first one is kept. A parent link that would close a loop is not made: that node
     * becomes a root.
     */
    private static <T> List<TreeNode> buildTree(List<T> datas, int defaultExpandLevel,
            Map<Integer, Boolean> oldStates) throws IllegalAccessException {
        Map<Integer, TreeNode> byId = new LinkedHashMap<Integer, TreeNode>();
        if (datas != null) {
            for (T data : datas) {
                if (data != null) {
                    TreeNode node = readNode(data);
                    if (!byId.containsKey(node.getId())) {
                        byId.put(node.getId(), node);
                    }
                }
            }
        }
        List<TreeNode> roots = new ArrayList<TreeNode>();
        for (TreeNode node : byId.values()) {
            TreeNode parent = node.getPid() == node.getId() ? null : byId.get(node.getPid());
            if (parent != null && !isAncestorOrSelf(node, parent)) {
                parent.addChild(node);
            } else {
                roots.add(node);
            }
        }
        List<TreeNode> nodes = new ArrayList<TreeNode>();
        for (TreeNode root : roots) {
            addDepthFirst(root, nodes);
        }
        for (TreeNode node : nodes) {
            Boolean old = oldStates == null ? null : oldStates.get(node.getId());
            node.setExpanded(old != null ? old : node.getLevel() < defaultExpandLevel);
        }
        return nodes;
    }

    private static boolean isAncestorOrSelf(TreeNode node, TreeNode other) {
        for (TreeNode n = other; n != null; n = n.getParent()) {
            if (n == node) {
                return true;
            }
        }
        return false;
    }

    private static void addDepthFirst(TreeNode node, List<TreeNode> out) {
        out.add(node);
        for (TreeNode child : node.getChildren()) {
            addDepthFirst(child, out);
        }
    }

    private static TreeNode readNode(Object data) throws IllegalAccessException {
        Field idField = null;
        Field pidField = null;
        Field labelField = null;
        Field showNameField = null;
        for (Class<?> c = data.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (idField == null && field.isAnnotationPresent(TreeNodeId.class)) {
                    idField = field;
                } else if (pidField == null && field.isAnnotationPresent(TreeNodePid.class)) {
                    pidField = field;
                } else if (labelField == null && field.isAnnotationPresent(TreeNodeLabel.class)) {
                    labelField = field;
                } else if (showNameField == null
                        && field.isAnnotationPresent(TreeNodeShowName.class)) {
                    showNameField = field;
                }
            }
        }
        if (idField == null || pidField == null) {
            throw new IllegalArgumentException(data.getClass().getName()
                    + " marks no TreeNodeId or no TreeNodePid field");
        }
        idField.setAccessible(true);
        pidField.setAccessible(true);
        return new TreeNode(idField.getInt(data), pidField.getInt(data),
                readText(labelField, data), readText(showNameField, data));
    }

    private static String readText(Field field, Object data) throws IllegalAccessException {
        if (field == null) {
            return null;
        }
        field.setAccessible(true);
        Object value = field.get(data);
        return value == null ? null : value.toString();
    }
}
