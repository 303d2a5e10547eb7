/*
 * Shows the version history of one service visit. Its filter maps a rota-owned visit to its rota
 * id before comparing ids, and for system admins a checkbox in the toolbar switches deleted
 * versions on or off. The title joins the customer's name with a short description of the visit.
 */
package dk.jalrolix.dispatch.gui.history;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.JCheckBox;

public class VisitHistoryPanel extends ResourceHistoryPanel<ServiceVisit> {
	private ServiceManager serviceManager;
	
	/**
	 * A visit whose current owner is the rota is compared by the id that ServiceVisit.getRotaId
	 * derives from its id; any other visit keeps its own id.
	 */
	private static String getResourceId(ServiceVisit r) {
		if (r.getCurrentOwner() == ServiceVisit.Origin.Rota) {
			return ServiceVisit.getRotaId(r.getId());
		}
		else {
			return r.getId();
		}
	}

	public VisitHistoryPanel(ServiceManager serviceManager) {
		super(serviceManager, new ResourceHistoryTable<ServiceVisit>(serviceManager, ServiceVisit.class) {
			
			@Override
			protected ResourceHistoryTableModel<ServiceVisit> getTableModel(ServiceManager serviceManager) {
				ResourceHistoryTableModel<ServiceVisit> model = new ResourceHistoryTableModel<ServiceVisit>(serviceManager, ServiceVisit.class);

				model.setFilters(Arrays.asList(
				    (ServiceVisit r) -> r != null && Objects.equals(r.getId(), VisitHistoryPanel.getResourceId(model.resource))
				));
				return model;
			}
		});
		
		if (serviceManager.isSystemAdmin()) {
			JCheckBox includeDeleted = new JCheckBox(GuiConstants.showDeleted());
			// Each toggle stores the flag on the model, which refetches the history at once.
			includeDeleted.addActionListener(arg -> table.getTableModel().setShowDeleted(includeDeleted.isSelected()));
			toolpanel.add(includeDeleted, BorderLayout.EAST);
	    }

		this.serviceManager = serviceManager;
	}

	@Override
	protected String getTitle(ServiceVisit r) {
		String d =
			new ServiceVisitFamilyUtil((ResourceByDateProvider<ServiceVisit>) serviceManager.getRouteCalendar())
				.getDescriptionShort(r);
		// Same 50-character cut as the other panels, applied to the short description before the
		// customer name is prefixed.
		if (d.length() > 50) {
			d = d.substring(0, 50);
		}

		Customer c = serviceManager.getCustomerService().getResource(r.getCustomerId());
		return c.getFullName() + ": " + d;
	}

	public static void showPanel(ServiceManager sm, ServiceVisit resource) {
		showHistoryDialog(new VisitHistoryPanel(sm), resource);
    }
}
