package dk.jalrolix.dispatch.gui.actions.serviceagreement;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceRelationType;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableModel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ServiceAgreementShowSupporting extends AbstractAction<ServiceAgreement> {

	public static final String ID = "showParentServiceAgreement";

	protected ResourceTableModel<ServiceAgreement> model;
	protected ResourceTable<ServiceAgreement> table;
	
	public ServiceAgreementShowSupporting(ServiceManager sm, ResourceTableModel<ServiceAgreement> model, ResourceTable<ServiceAgreement> table) {
		super(ID, sm);
		this.model = model;
		this.table = table;
	}

	@Override
	public void performAction(ServiceAgreement sa, JComponent component, LocalDate day) {
		// Cleared first, so only the related agreements stay selected.
		table.clearSelection();
		for (String other : ServiceRelationType.getRelations(sa, ServiceRelationType.RequiresSupportFrom)) {
			// Model rows are converted to view indices because the table may be sorted or
			// filtered. Each row is added as a one-row interval, so selections accumulate.
			int modelRow = model.getRow(other);
			if (modelRow < 0) {
				continue;
			}
			int row = table.convertRowIndexToView(modelRow);
			if (row < 0) {
				continue;
			}
			table.addRowSelectionInterval(row, row);
		}
	}

	@Override
	public boolean isEligible(ServiceAgreement r, LocalDate day) {
		// Offered only for agreements that require support from another agreement.
		return ServiceRelationType.isRequiringSupport(r);
	}

}
