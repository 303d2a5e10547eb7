/*
 * Table model for planning operations; it only passes the service manager, the PlanningOperation
 * class and a report id to ResourceTableModel.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningOperation;

public class PlanningOperationTableModel extends ResourceTableModel<PlanningOperation> {
    public PlanningOperationTableModel(ServiceManager serviceManager, String reportId) {
        super(serviceManager, PlanningOperation.class, reportId);
    }
}
