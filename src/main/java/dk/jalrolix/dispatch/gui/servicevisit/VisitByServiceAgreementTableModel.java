/*
 * Lists service visits for one service agreement and, when that agreement is a parent, for its
 * child agreements too. setSource gathers the agreement ids and passes them with the date range to
 * setSourceIds in VisitBySourceTableModel, which fetches and filters visits by those ids. Deleted
 * resources and child visits are kept in the table.
 */
package dk.jalrolix.dispatch.gui.servicevisit;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

public class VisitByServiceAgreementTableModel extends VisitBySourceTableModel<ServiceAgreement> {

	public VisitByServiceAgreementTableModel(ServiceManager serviceManager) {
		this(serviceManager, null);
	}
	
	public VisitByServiceAgreementTableModel(ServiceManager serviceManager, String reportId) {
		super(serviceManager, reportId);
	}

	@Override
	protected Class<ServiceAgreement> getSourceType() {
		return ServiceAgreement.class;
	}

	@Override
	protected ResourceBranchFilter getResourceBranchFilter() {
		// Tentative versions are excluded but deleted ones are kept, matching getShowDeleted
		// below.
		return TentativeFilter.exclude.includeDeleted();
	}
	
	@Override
	public void setSource(ServiceAgreement sa, LocalDate from, LocalDate to) {
		// A null agreement leaves the set empty, so a fetch still runs but matches no visit.
		Set<String> ids = new HashSet<String>();
		if (sa != null) {
			ids.add(sa.getId());
			if (ServiceAgreementFamilyUtil.isParent(sa)) {
				// The agreement service is cast to a by-source provider so the family helper can
				// look up the child agreements.
				@SuppressWarnings("unchecked")
				ServiceAgreementFamilyUtil util = new ServiceAgreementFamilyUtil(
					(ResourceBySourceProvider<ServiceAgreement>) serviceManager.getServiceAgreementService());
				ids.addAll(util.getChildren(sa).stream().map(AbstractResource::getId).toList());
			}
		}
		setSourceIds(ids, from, to);
	}

	@Override
	protected boolean getShowDeleted() {
		return true;
	}

	@Override
	protected boolean getShowChildren() {
		return true;
	}
}
