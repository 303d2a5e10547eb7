/*
 * Toolbar for the property set table: filtering is turned off, delete is enabled, and clicking a
 * row opens a PropertySetDialog for that set; creation keeps the base behaviour.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.dialogs.PropertySetDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertySet;

import java.awt.event.MouseEvent;

public class PropertySetTableToolbar  extends ResourceTableToolbar<PropertySet> {
	public PropertySetTableToolbar(ResourceTable<PropertySet> table, PropertySetTableModel model,
			ServiceManager serviceManager) {
		super(table, model, serviceManager);
		
		enableFiltering(false);
		deletebutton.setEnabled(true);		
	}
	
	@Override
	protected void resourceClicked(PropertySet r, MouseEvent e) {
		new PropertySetDialog(table, serviceManager, r);
	}
}
