/*
 * Draws each node of the group tree as a checkbox for its group. A box is checked when the
 * controller's current groups hold its id. It is enabled when no enabled set was given, or when
 * the node or one of its ancestors is in that set. Boxes are cached per group id and reused on
 * every paint, and the editor gets the same instances through this renderer.
 */
package dk.jalrolix.dispatch.gui.resourcegroupcheckboxtree;

import dk.jalrolix.dispatch.gui.utils.ResourceGroupController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupTree;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;

import java.awt.Component;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ResourceGroupCellRenderer extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * Maps a group id to its single checkbox, so the component returned for a node stays the same
     * between paints.
     */
    private Map<String, ResourceGroupCheckBox> selected = new TreeMap<>();
    private ResourceGroupController groupController;
    private ResourceGroupTree resourceGroupTree;
    /**
     * Null means every node is enabled; otherwise it holds the ids whose subtrees may be checked.
     */
    private Set<String> enabledResourceGroups;

    public ResourceGroupCellRenderer(ResourceGroupController groupController, ResourceGroupTree resourceGroupTree) {
        this(groupController, resourceGroupTree, null);
    }

    public ResourceGroupCellRenderer(ResourceGroupController groupController, ResourceGroupTree resourceGroupTree,
            Set<String> enabledResourceGroups) {
        this.groupController = groupController;
        this.resourceGroupTree = resourceGroupTree;
        this.enabledResourceGroups = enabledResourceGroups;
    }

    /**
     * The first group object seen for an id creates the box; later calls with the same id return
     * that box unchanged.
     */
    protected ResourceGroupCheckBox getCheckBox(ResourceGroup rg) {
        ResourceGroupCheckBox cb = selected.get(rg.getId());
        if (cb == null) {
            cb = new ResourceGroupCheckBox(rg);
            selected.put(rg.getId(), cb);
        }
        return cb;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // The value must be a DefaultMutableTreeNode; the root node carries a null group and is
        // drawn as a plain "-" label.
        ResourceGroup rg = (ResourceGroup) ((DefaultMutableTreeNode) value).getUserObject();
        if (rg != null) {
            ResourceGroupCheckBox checkbox = getCheckBox(rg);
            // The check state is read from the controller on every paint, so changes made
            // elsewhere show on the next repaint.
            checkbox.setSelected(groupController.getCurrentGroups().contains(rg.getId()));
            boolean enabled;
            if (enabledResourceGroups == null) {
                enabled = true;
            } else {
                // Walks from the node up to the root. With enabled set {A} and a tree A > B > C,
                // node C is enabled through A, while a node under another root stays disabled.
                enabled = resourceGroupTree.streamToRoot(rg.getId()).map(AbstractAbstractResource::getId)
                        .anyMatch(enabledResourceGroups::contains);
            }
            checkbox.setEnabled(enabled);
            return checkbox;
        } else {
            return new JLabel("-");
        }
    }

}
