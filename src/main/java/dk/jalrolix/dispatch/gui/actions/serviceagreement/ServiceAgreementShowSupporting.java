/*
 * Replaces the table's selection with the rows of agreements linked to the given one by the
 * RequiresSupportFrom relation. It is offered for agreements that ServiceRelationType reports as
 * requiring support. The table and model are supplied by the caller and kept on the action.
 */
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
		// Clearing first makes the result only the related rows, not an addition to what was
		// already selected. With no relations, the table ends with nothing selected.
		table.clearSelection();
		for (String other : ServiceRelationType.getRelations(sa, ServiceRelationType.RequiresSupportFrom)) {
			// Selections accumulate; an agreement hidden by the table's filter or missing from
			// the model is skipped.
			table.addRowSelection(other);
		}
	}

	@Override
	public boolean isEligible(ServiceAgreement r, LocalDate day) {
		return ServiceRelationType.isRequiringSupport(r);
	}

}
