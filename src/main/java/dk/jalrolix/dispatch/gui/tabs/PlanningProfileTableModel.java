/*
 * Table model for planning profiles; it only passes the service manager, the PlanningProfile class
 * and a report id to ResourceTableModel.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningProfile;

public class PlanningProfileTableModel extends ResourceTableModel<PlanningProfile> {
    public PlanningProfileTableModel(ServiceManager serviceManager, String reportId) {
        super(serviceManager, PlanningProfile.class, reportId);
    }
}
