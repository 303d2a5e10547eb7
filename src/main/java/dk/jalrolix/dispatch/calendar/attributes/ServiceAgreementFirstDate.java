/*
 * Supplies the "rotaFirstDate" attribute: a date-only string taken from the agreement's rota
 * visits in the order the rota provider returns them. The result is an empty string when no visit
 * exists or all are deleted; refreshing is inherited from ServiceAgreementRotaRefreshAttribute.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.DateFormatter;

import java.util.List;

public class ServiceAgreementFirstDate extends ServiceAgreementRotaRefreshAttribute {

	public ServiceAgreementFirstDate(ResourceBySourceProvider<RotaVisit> rota,
			ResourceProvider<ServiceAgreement> serviceAgreementService) {
		super("rotaFirstDate", rota, serviceAgreementService);
	}

	@Override
	public Object getAttribute(ServiceAgreement sa) {
		List<RotaVisit> visits = rota.getResourcesBySource(ServiceAgreement.class, sa.getId());
		// anchor date of the first non-deleted rota visit
		return visits.stream().filter(v -> !v.isDeleted()).findFirst().map(v -> v.getAnchorDate())
				.map(DateFormatter::formatDateOnly).orElse("");
		
	}

}
