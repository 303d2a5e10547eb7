/*
 * Shows the version history of one rota visit, titled with the customer's name and the sorted
 * service agreement descriptions of the visit's family. Its table gets a model whose filter also
 * drops null rows.
 */
package dk.jalrolix.dispatch.gui.history;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class RotaVisitHistoryPanel extends ResourceHistoryPanel<RotaVisit> {
	private ServiceManager serviceManager;

	public RotaVisitHistoryPanel(ServiceManager serviceManager) {
		super(serviceManager, new ResourceHistoryTable<RotaVisit>(serviceManager, RotaVisit.class) {
			@Override
			protected ResourceHistoryTableModel<RotaVisit> getTableModel(ServiceManager serviceManager) {
				ResourceHistoryTableModel<RotaVisit> model = new ResourceHistoryTableModel<RotaVisit>(serviceManager, RotaVisit.class);

				// Replaces the base id filter with one that skips null rows; it reads
				// model.resource, which setSelection fills.
				model.setFilters(Arrays.asList(
					(RotaVisit r) -> r != null && Objects.equals(r.getId(), model.resource.getId())
				));
				return model;
			}
		});
		this.serviceManager = serviceManager;
	}

	@Override
	protected String getTitle(RotaVisit r) {
		// Takes the child or all family members, resolves each service agreement id, drops those
		// that resolve to null, sorts the descriptions and joins them, e.g. "Cleaning, Shopping".
		String d =
			new RotaVisitFamilyUtil((ResourceBySourceProvider<RotaVisit>) serviceManager.getRota())
				.streamChildOrAllFamilyMembers(r)
				.map(RotaVisit::getServiceAgreementId)
				.map(serviceManager.getServiceAgreementService()::getResource)
				.filter(Objects::nonNull)
				.map(ServiceAgreement::getDescription)
				.sorted()
				.collect(Collectors.joining(", "));
		// A joined text of 60 characters keeps only its first 50.
		if (d.length() > 50) {
			d = d.substring(0, 50);
		}

		Customer c = serviceManager.getCustomerService().getResource(r.getCustomerId());
		return c.getFullName() + ": " + d;
	}

	public static void showPanel(ServiceManager sm, RotaVisit resource) {
		showHistoryDialog(new RotaVisitHistoryPanel(sm), resource);
    }
}
