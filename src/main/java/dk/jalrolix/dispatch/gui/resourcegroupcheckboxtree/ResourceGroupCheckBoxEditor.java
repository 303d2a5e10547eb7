/*
 * A cell editor that turns a click on a group's checkbox into a change of the controller's current
 * group set. getTreeCellEditorComponent borrows the renderer's cached checkbox, remembers it as
 * current and adds an item listener that ends editing as soon as the box toggles. When editing
 * ends, the tree reads getCellEditorValue, which compares the box with the controller's set. It
 * then selects the group's subtree, or deselects the subtree together with the ancestors, and
 * writes the set back. When an enabled set is given, isCellEditable only allows mouse edits on
 * nodes inside those groups.
 */
package dk.jalrolix.dispatch.gui.resourcegroupcheckboxtree;

import dk.jalrolix.dispatch.gui.utils.ResourceGroupController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupTree;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractCellEditor;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

class ResourceGroupCheckBoxEditor extends AbstractCellEditor implements TreeCellEditor {

    private final ResourceGroupCellRenderer renderer;
    /**
     * Set by getTreeCellEditorComponent; getCellEditorValue relies on it having been set for the
     * cell being edited.
     */
    private ResourceGroupCheckBox current;

    ChangeEvent changeEvent = null;
    JTree tree;

    private ResourceGroupController groupController;
    private ResourceGroupTree resourceGroupRoot;
    private Set<String> enabledResourceGroups;

    public ResourceGroupCheckBoxEditor(ResourceGroupCellRenderer renderer, JTree tree,
            ResourceGroupController groupController, ResourceGroupTree resourceGroupTree) {
        this(renderer, tree, groupController, resourceGroupTree, null);
    }

    public ResourceGroupCheckBoxEditor(ResourceGroupCellRenderer renderer, JTree tree,
            ResourceGroupController groupController, ResourceGroupTree resourceGroupTree,
            Set<String> enabledResourceGroups) {
        this.renderer = renderer;
        this.tree = tree;
        this.groupController = groupController;
        this.resourceGroupRoot = resourceGroupTree;
        this.enabledResourceGroups = enabledResourceGroups;
    }

    @Override
    public Object getCellEditorValue() {
        // The new set is built in a copy and handed to the controller in one call through select.
        Set<String> selectedResourceGroups = new HashSet<>(groupController.getCurrentGroups());
        // Acts only when the box and the controller disagree, so an edit that ends without a real
        // toggle changes nothing.
        if (current.isSelected() && !selectedResourceGroups.contains(current.getResourceGroup().getId())) {
            select(selectedResourceGroups, current.getResourceGroup(), true);
        } else if (!current.isSelected()
                && selectedResourceGroups.contains(current.getResourceGroup().getId())) {
            select(selectedResourceGroups, current.getResourceGroup(), false);
        }
        // A change reaches other rows, such as descendants and ancestors, so the whole tree is
        // repainted for every renderer to read the controller again.
        tree.repaint();

        return current.getResourceGroup();
    }

    private void select(Set<String> selectedResourceGroups, ResourceGroup rg, boolean selected) {
        // Collects the ids the tree returns for the subtree under this one group.
        Set<String> children = resourceGroupRoot
                .getResourceGroupSubTrees(new HashSet<>(Arrays.asList(rg.getId())));

        // Checking a group adds every id in its subtree, so all descendants show as checked too.
        if (selected) {
            selectedResourceGroups.addAll(children);
        } else {
            // Deselecting a group also deselects its ancestors and its whole subtree
            List<String> parent = resourceGroupRoot.streamToRoot(rg.getId())
                    .map(AbstractAbstractResource::getId).collect(Collectors.toList());
            // Leaves only the strict ancestors in the list. With A > B > C all selected,
            // unchecking B removes A and every id in B's subtree, so no parent stays checked above
            // an unchecked child.
            parent.removeIf(rg.getId()::equals);
            selectedResourceGroups.removeAll(parent);
            selectedResourceGroups.removeAll(children);
        }
        groupController.setCurrentGroups(selectedResourceGroups);
    }

    @Override
    public boolean isCellEditable(EventObject event) {
        // With no enabled set, any event, including a keyboard one, may start an edit.
        if (enabledResourceGroups == null) {
            return true;
        }

        // When an enabled set exists, non-mouse events and clicks that miss a group node are
        // refused.
        boolean returnValue = false;
        if (event instanceof MouseEvent) {
            MouseEvent mouseEvent = (MouseEvent) event;
            TreePath path = tree.getPathForLocation(mouseEvent.getX(), mouseEvent.getY());
            if (path != null) {
                Object node = path.getLastPathComponent();
                if ((node != null) && (node instanceof DefaultMutableTreeNode)) {
                    DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
                    Object userObject = treeNode.getUserObject();
                    if (userObject instanceof ResourceGroup) {
                        String resourceGroupId = ((ResourceGroup) userObject).getId();

                        // Uses the same ancestor test as the renderer, so a box drawn disabled
                        // cannot be toggled by a click.
                        return resourceGroupRoot.streamToRoot(resourceGroupId)
                                .map(AbstractAbstractResource::getId)
                                .anyMatch(enabledResourceGroups::contains);
                    }
                }
            }
        }
        return returnValue;
    }

    @Override
    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row) {
        // Passes selected and focused as true; for a group node this returns the cached checkbox,
        // already checked from the controller's current set.
        Component editor = renderer.getTreeCellRendererComponent(tree, value, true, expanded, leaf, row, true);
        if (editor instanceof ResourceGroupCheckBox) {
            ItemListener itemListener = new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent itemEvent) {
                    // Ends the edit on the toggle itself, so the change is applied through
                    // getCellEditorValue without a second click elsewhere.
                    if (stopCellEditing()) {
                        fireEditingStopped();
                    }
                }
            };
            ((ResourceGroupCheckBox) editor).addItemListener(itemListener);
            // For the root's "-" label, current is left as it was.
            current = (ResourceGroupCheckBox) editor;
        }
        return editor;
    }

}
