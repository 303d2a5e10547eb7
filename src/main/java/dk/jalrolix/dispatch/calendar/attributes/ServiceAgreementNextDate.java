/*
 * Supplies the "rotaNextDate" attribute: the earliest next date among the agreement's non-deleted
 * rota visits, as a date-only string. RotaVisitFamilyUtil computes each visit's next date from the
 * combined inactive periods of the agreement, of its parent when it is a child, and of its
 * customer.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class ServiceAgreementNextDate extends ServiceAgreementRotaRefreshAttribute {

	private static final String ROTA_NEXT_DATE = "rotaNextDate";
	
	private RotaVisitFamilyUtil rotaVisitFamilyUtil;
	
	private ServiceAgreementFamilyUtil util;
	
	public ServiceAgreementNextDate(ResourceBySourceProvider<RotaVisit> rota,
			ResourceBySourceProvider<ServiceAgreement> serviceAgreementService) {
		
		super(ROTA_NEXT_DATE, rota, serviceAgreementService);
		rotaVisitFamilyUtil = new RotaVisitFamilyUtil(rota);
		util = new ServiceAgreementFamilyUtil(serviceAgreementService);
	}

	@Override
	public Object getAttribute(ServiceAgreement sa) {
		// A copy, so the periods added below do not go into the list the agreement returned.
		List<ActiveResourceInactivePeriod> periods = new LinkedList<>(sa.getInactivePeriods()); 
		if (ServiceAgreementFamilyUtil.isChild(sa)) {
				periods.addAll(util.getParent(sa).getInactivePeriods());
		}
		periods.addAll(sa.getCustomer().getInactivePeriods()); 
		
		List<RotaVisit> visits = rota.getResourcesBySource(ServiceAgreement.class,  sa.getId());
		// Visits without a next date are dropped, and so are dates on which the agreement itself
		// is not active; with nothing left the result is an empty string.
		return visits.stream().filter(v -> !v.isDeleted() )
				.map(v -> rotaVisitFamilyUtil.getNextDate(v, periods))
				.filter(Objects::nonNull)
				.filter(sa::isActiveOn)
				.min(LocalDate::compareTo)
				.map(DateFormatter::formatDateOnly)
				.orElse("");
	}

	/**
	 * Of the periods that include today at the given time of day, returns the latest end date, or
	 * null when none does.
	 */
	protected LocalDate nextDate(List<ActiveResourceInactivePeriod> periods, int timeOfDay) {
		return periods.stream()
				.filter( a -> a.includes(LocalDate.now(), timeOfDay))
				.map(a -> a.getTo())
				.max(LocalDate::compareTo)
				.orElse(null);
	}
}
