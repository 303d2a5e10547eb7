/*
 * Table model for SLAs, a plain use of the shared resource model with the report id passed
 * through.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.sla.SLA;

public class SLATableModel extends ResourceTableModel<SLA> {
	
	public SLATableModel(ServiceManager serviceManager, String reportId) {
        super(serviceManager, SLA.class, reportId);
    }

}
