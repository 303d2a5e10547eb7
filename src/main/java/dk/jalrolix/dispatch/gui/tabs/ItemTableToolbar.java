/*
 * Toolbar for the item table with filtering off and the delete button enabled. Creating opens an
 * empty ItemDialog, and clicking a row opens one on that item; both dialogs are made visible here.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.dialogs.ItemDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.items.Item;

import java.awt.event.MouseEvent;

public class ItemTableToolbar extends ResourceTableToolbar<Item> {

    public ItemTableToolbar(ResourceTable<Item> table, ItemTableModel debitorModel, ServiceManager serviceManager) {
        super(table, debitorModel, serviceManager);

        enableFiltering(false);

        deletebutton.setEnabled(true);
    }

    @Override
    protected void resourceCreated() {
        new ItemDialog(table, serviceManager).setVisible(true);
    }

    @Override
    protected void resourceClicked(Item r, MouseEvent e) {
        new ItemDialog(table, serviceManager, r).setVisible(true);
    }
}
