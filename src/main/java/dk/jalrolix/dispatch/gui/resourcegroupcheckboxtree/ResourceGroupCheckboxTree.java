/*
 * A scroll pane that builds a new JTree of resource groups on each buildTree call. The group tree
 * comes from the service manager. When a system admin holds Alt or has no login groups, a new tree
 * over the whole service is used instead, and every node can be edited. Otherwise the renderer and
 * editor only allow checks inside the subtrees of the login groups. Nodes are sorted by name,
 * childless deleted groups are left out, and every path is expanded under a hidden root.
 */
package dk.jalrolix.dispatch.gui.resourcegroupcheckboxtree;

import dk.jalrolix.dispatch.gui.utils.KeyboardUtil;
import dk.jalrolix.dispatch.gui.utils.ResourceGroupController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceGroupTree;

import java.awt.Dimension;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Creates a checkbox tree over resource groups.
 */
public class ResourceGroupCheckboxTree extends JScrollPane {

    private static final long serialVersionUID = 1L;

    private ResourceGroupController groupController;
    private final ResourceGroupService resourceGroupService;
    private ServiceManager serviceManager;
    private ResourceGroupTree resourceGroupTree;

    public ResourceGroupCheckboxTree(ServiceManager sm) {
        this.serviceManager = sm;
        this.groupController = sm.getResourceGroupController();
        this.resourceGroupTree = sm.getResourceGroupTree();
        this.resourceGroupService = sm.getResourceGroupService();

    }

    /**
     * A non-admin is always restricted. An admin with login groups is restricted unless Alt is
     * held when this is evaluated.
     */
    private boolean ignoreLoginGroups() {
        return serviceManager.isSystemAdmin()
                && (KeyboardUtil.isAltPressed() || groupController.getLoginGroups().isEmpty());
    }

    private ResourceGroupTree getResourceGroupTree() {
        return ignoreLoginGroups() ? new ResourceGroupTree(resourceGroupService) : resourceGroupTree;
    }

    private JTree getTree() {

        JTree tree = fetchResources();

        expandAll(tree);

        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

        // Eight rows are shown before the pane scrolls.
        tree.setVisibleRowCount(8);
        ResourceGroupCellRenderer renderer;
        if (ignoreLoginGroups()) {
            renderer = new ResourceGroupCellRenderer(groupController, getResourceGroupTree());
            tree.setCellEditor(
                    new ResourceGroupCheckBoxEditor(renderer, tree, groupController, getResourceGroupTree()));
        } else {
            renderer = new ResourceGroupCellRenderer(groupController, getResourceGroupTree(),
                    groupController.getLoginGroups());
            tree.setCellEditor(new ResourceGroupCheckBoxEditor(renderer, tree, groupController,
                    getResourceGroupTree(), groupController.getLoginGroups()));
        }
        tree.setCellRenderer(renderer);

        // Clicks only reach the checkbox editor when the tree is editable.
        tree.setEditable(true);

        return tree;
    }

    public void expandAll(JTree tree) {
        TreeNode root = (TreeNode) tree.getModel().getRoot();

        expandAll(tree, new TreePath(root));
    }

    /**
     * Visits every node depth-first and expands its path after its children, so the whole tree
     * opens.
     */
    private void expandAll(JTree tree, TreePath parent) {
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            for (Enumeration e = node.children(); e.hasMoreElements();) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandAll(tree, path);
            }
        }
        tree.expandPath(parent);
    }

    public void buildTree() {
        JTree tree = getTree();
        // The root holds no group and would draw as "-", so it is hidden and its children appear
        // as the top level.
        tree.setRootVisible(false);
        setViewportView(tree);
        setPreferredSize(new Dimension(250, 320));
        revalidate();
        repaint();
    }

    protected JTree fetchResources() {

        // A null user object marks the synthetic root, which the renderer draws as a label and the
        // editor ignores.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(null);

        List<ResourceGroupTree.ResourceGroupTreeNode> roots = getResourceGroupTree().getRoots();

        addNodesToTree(root, roots);

        return new JTree(root);
    }

    private void addNodesToTree(DefaultMutableTreeNode root,
            Collection<ResourceGroupTree.ResourceGroupTreeNode> roots) {
        // Names are compared with String.compareTo, which is case-sensitive, so "Beta" sorts
        // before "alpha". A deleted group stays when it has child nodes, so its subtree remains
        // reachable. A deleted leaf is dropped.
        roots.stream().sorted((a, b) -> a.getResourceGroup().getName().compareTo(b.getResourceGroup().getName()))
                .filter(r -> !r.getResourceGroup().getVersion().isDeleted() || !r.getChildren().isEmpty()).forEach(rgNode -> {
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(rgNode.getResourceGroup());
                    root.add(node);
                    addNodesToTree(node, rgNode.getChildren());
                });
    }

}
