// Stand-in for the host platform: tree control; its nodes are what the view shows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listen(TreeNodeClickListener.class, listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        listen(TreeNodeQueryListener.class, listener);
    }

    /** The node goes under its parent (by parentid) when the tree has it, else at the top; a node with its id is replaced. */
    public void addNode(TreeNode node) {
        TreeNode parent = find(nodes, node.getParentid());
        List<TreeNode> list = parent == null ? nodes : parent.getChildren();
        if (list == null) {
            parent.setChildren(list = new ArrayList<>());
        }
        list.removeIf(n -> n.getId() != null && n.getId().equals(node.getId()));
        list.add(node);
        record("controlData", nodes);
    }

    public void addNodes(List<TreeNode> list) {
        for (TreeNode node : list) {
            addNode(node);
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        record("controlData", nodes);
    }

    /**
     * Expanding a node, like showing one below, does nothing in this stub, whereas the platform's
     * tree sends the request on to the client.
     */
    public void expand(String nodeId) {
    }

    public void showNode(String nodeId) {
    }

    public void focusNode(TreeNode node) {
        TreeNode found = find(nodes, node.getId());
        treeState.focus = toMap(found == null ? node : found);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeNode find(List<TreeNode> list, String id) {
        for (TreeNode n : list == null ? new ArrayList<TreeNode>() : list) {
            TreeNode found = id != null && id.equals(n.getId()) ? n : find(n.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Map<String, Object> toMap(TreeNode node) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", node.getId());
        map.put("parentid", node.getParentid());
        map.put("isParent", node.getChildren() != null && !node.getChildren().isEmpty());
        return map;
    }

    public static class TreeState {
        private Map<String, Object> focus;

        public Map<String, Object> getFocusNode() {
            return focus;
        }
    }
}
