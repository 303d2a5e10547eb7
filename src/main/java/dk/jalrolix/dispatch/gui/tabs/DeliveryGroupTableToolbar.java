/*
 * Toolbar for the delivery group table. It opens a DeliveryGroupDialog, either empty to create a
 * group or holding the clicked group to edit it; all other behaviour comes from
 * ActiveResourceTableToolbar.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.gui.dialogs.DeliveryGroupDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.event.MouseEvent;

public class DeliveryGroupTableToolbar extends ActiveResourceTableToolbar<DeliveryGroup> {

	public DeliveryGroupTableToolbar(ResourceTable<DeliveryGroup> table, DeliveryGroupTableModel model,
			ServiceManager serviceManager) {
		super(table, model, serviceManager);
	}

	@Override
	protected void resourceCreated() {
		new DeliveryGroupDialog(table, serviceManager);
	}

	@Override
	protected void resourceClicked(DeliveryGroup r, MouseEvent e) {
		new DeliveryGroupDialog(table, serviceManager, r);
	}
}
