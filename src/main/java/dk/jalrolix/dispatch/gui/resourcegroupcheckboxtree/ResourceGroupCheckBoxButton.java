/*
 * A popup button whose popup is a resource-group checkbox tree, created once from the service
 * manager. It fills in the hooks the popup base class calls.
 */
package dk.jalrolix.dispatch.gui.resourcegroupcheckboxtree;

import dk.jalrolix.dispatch.gui.utils.JButtonPopupDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import javax.swing.JComponent;

public class ResourceGroupCheckBoxButton extends JButtonPopupDialog {

    ResourceGroupCheckboxTree checkBoxTree;

    public ResourceGroupCheckBoxButton(String name, ServiceManager sm) {
        super(name);
        checkBoxTree = new ResourceGroupCheckboxTree(sm);
    }

    @Override
    protected JComponent getPopupComponent() {
        return checkBoxTree;
    }

    @Override
    protected void build() {
        // Each build makes a new JTree, so the login groups and Alt key state are read again each
        // time the tree is built.
        checkBoxTree.buildTree();
    }

    @Override
    protected boolean downwards() {
        return false;
    }

}
