/*
 * Table model for PropertySet resources that passes the report id through and requests the
 * "serverconfiguration" set before each base fetch.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertySet;

import java.util.List;

public class PropertySetTableModel extends ResourceTableModel<PropertySet> {

	public PropertySetTableModel(ServiceManager serviceManager, String reportId) {
		super(serviceManager, PropertySet.class, reportId);
	}

	@Override
	protected List<PropertySet> fetchResources() {
		
		// The returned set is discarded; the rows still come from the base fetchResources.
		serviceManager.getPropertyService().getResource("serverconfiguration");
		return super.fetchResources();
	}
	
	
}
