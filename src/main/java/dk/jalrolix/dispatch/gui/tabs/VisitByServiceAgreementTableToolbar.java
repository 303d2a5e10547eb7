/*
 * Makes the visit-by-source toolbar work with service agreements. It supplies a service agreement
 * combo box as the source selector and the service agreements title to the base
 * VisitBySourceTableToolbar.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.combobox.ResourceComboBox;
import dk.jalrolix.dispatch.gui.combobox.ServiceAgreementComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.servicevisit.VisitBySourceTableModel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

public class VisitByServiceAgreementTableToolbar extends
		VisitBySourceTableToolbar<ServiceAgreement> {
	
	public VisitByServiceAgreementTableToolbar(
			ResourceTable<ServiceVisit> table,
			VisitBySourceTableModel<ServiceAgreement> visitByServiceAgreementTableModel,
			ServiceManager serviceManager) {
		super(table, visitByServiceAgreementTableModel, serviceManager);
	}
	
	@Override
	protected ResourceComboBox<ServiceAgreement> getComboBox(
			ServiceManager serviceManager) {
		// A new combo box is made on each call, with the service manager and the flag true passed
		// to it.
		return new ServiceAgreementComboBox(serviceManager, true);
	}
	
	@Override
	protected String getTitle() {
		return GuiConstants.serviceAgreements();
	}

}
