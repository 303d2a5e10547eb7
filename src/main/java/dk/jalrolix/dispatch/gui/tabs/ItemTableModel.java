/*
 * Table model for items; it only passes the service manager, the Item class and a report id to
 * ResourceTableModel.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.items.Item;

public class ItemTableModel extends ResourceTableModel<Item> {

    public ItemTableModel(ServiceManager serviceManager, String reportId) {
        super(serviceManager, Item.class, reportId);
    }
}
