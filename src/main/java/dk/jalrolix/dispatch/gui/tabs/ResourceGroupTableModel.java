/*
 * Table model for resource groups with no report id, which refreshes the row of a group whenever
 * an activity log naming it as its source is updated.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.au.perpos.core.events.EventHandler;

import javax.swing.SwingUtilities;

public class ResourceGroupTableModel extends ResourceTableModel<ResourceGroup> {

	public ResourceGroupTableModel(ServiceManager serviceManager) {
		super(serviceManager, ResourceGroup.class, null);

		serviceManager
				.getActivityService()
				.resourceUpdated()
				.addRefreshHandler(activityHandler);
	}

	/**
	 * Field initialisers run right after super(), before the rest of the constructor body, so this
	 * handler is already set when it is registered at construction.
	 */
	private EventHandler<VersionRefreshResourceEvent<ActivityLog>> activityHandler = (source, e) -> {
		ActivityLog al = e.getValue().getResource();
		String rowId = al.getSourceId();
		
		//Refresh the row of the affected resource group
		SwingUtilities.invokeLater(() -> {
          // invokeLater moves the row refresh onto the Swing event thread, keyed by the log's
          // source id.
          refreshRow(rowId);
		});					
	};		
}
