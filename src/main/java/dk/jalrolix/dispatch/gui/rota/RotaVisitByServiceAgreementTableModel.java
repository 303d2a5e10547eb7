/*
 * Table model of rota visits that belong to one service agreement, plus its children when that
 * agreement is a parent. Deleted visits are included. Setting the source ids starts an
 * asynchronous fetch, which queries the trunk once per id and merges the results; nothing is
 * fetched before ids are set.
 */
package dk.jalrolix.dispatch.gui.rota;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableModel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RotaVisitByServiceAgreementTableModel extends
		ResourceTableModel<RotaVisit> {

	private Set<String> sourceIds;

	@Override
	protected boolean acceptResource(RotaVisit r){
		// Visits without an agreement id are rejected before the set lookup.
		return r.getServiceAgreementId() != null && sourceIds.contains(r.getServiceAgreementId()) &&
				super.acceptResource(r);
	}

	public RotaVisitByServiceAgreementTableModel(ServiceManager serviceManager) {
		super(serviceManager, RotaVisit.class, null);
	}

	@Override
	protected boolean getShowDeleted() {
		return true;
	}

	public void setSource(ServiceAgreement sa){
		Set<String> ids = new HashSet<>();
		ids.add(sa.getId());

		// For a parent agreement the children's ids are added, so their visits appear in the same
		// table.
		if (ServiceAgreementFamilyUtil.isParent(sa)){
			ids.addAll(new ServiceAgreementFamilyUtil(
					(ResourceBySourceProvider) serviceManager.getServiceAgreementService())
					.getChildren(sa)
					.stream()
					.map(AbstractResource::getId)
					.toList());
		}

		setSourceIds(ids);
	}

	public void setSourceIds(Set<String> sourceIds) {
		this.sourceIds = sourceIds;
		// Every new set of ids triggers a fresh asynchronous fetch.
		fetchResourcesAsync();
	}

	@Override
	protected boolean fetchResourcesCondition() {
		return sourceIds != null;
	}

	@Override
	protected List<RotaVisit> fetchResources() {
		// A visit is returned once for each id that matches it as its source.
		return sourceIds.stream().map(
				sourceId -> serviceManager.getRota().getResourcesBySource(ServiceAgreement.class,sourceId, ResourceBranchFilter.trunk.includeDeleted()))
		.flatMap(Collection::stream).toList();

	}
}
