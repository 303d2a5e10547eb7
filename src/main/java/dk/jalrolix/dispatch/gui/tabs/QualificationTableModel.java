/*
 * Table model for Qualification resources that adds nothing to the base model beyond passing the
 * report id through.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.qualifications.Qualification;

public class QualificationTableModel extends ResourceTableModel<Qualification> {
	
	public QualificationTableModel(ServiceManager serviceManager, String reportId) {
		super(serviceManager, Qualification.class, reportId);		
	}
}
