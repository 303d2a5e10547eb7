/*
 * Supplies the "rotaAssignmentDays" attribute, which flags a mismatch between the weekdays in the
 * agreement's visit hours and the union of weekdays across its non-deleted rota visits. An empty
 * string means there is nothing to report: the customer is internal, the frequency is neither
 * daily nor every first day, or the two day sets are equal.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.LocaleTerms;
import dk.jalrolix.dispatch.time.VisitFrequency;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ServiceAgreementRotaAssignmentDays extends
		ServiceAgreementRotaRefreshAttribute {

	public ServiceAgreementRotaAssignmentDays(ResourceBySourceProvider<RotaVisit> rota,
			ResourceProvider<ServiceAgreement> serviceAgreementService) {
		super("rotaAssignmentDays", rota, serviceAgreementService);
	}

	@Override
	public Object getAttribute(ServiceAgreement c) {
		if (c.getCustomer().getType() == Customer.Type.Internal)
			return "";
		
		// Days are only compared for daily frequencies (or every 1st day)
		
		if (c.getVisitFrequency().getKind()!=VisitFrequency.Kind.Daily
				&&(c.getVisitFrequency().getKind()!=VisitFrequency.Kind.EveryNthDay || c.getVisitFrequency().every()!=1)) {
			return "";
		}
		
		
		Set<DayOfWeek> inServiceAgreement = new TreeSet<>(c.getVisitHours().getDays());
		
		
		List<RotaVisit> visits = rota.getResourcesBySource(ServiceAgreement.class, c.getId())
				.stream()
				.filter(v -> !v.isDeleted())
				.collect(Collectors.toList());
		
		// An empty rota gets this fixed text instead of a comparison.
		if (visits.isEmpty())
			return "grundplan tom";
		
		Set<DayOfWeek> inRota = new TreeSet<>(
				visits.stream().map(v -> v.getDays()).flatMap(l -> l.stream()).collect(Collectors.toSet())
				);
		
		if (inServiceAgreement.equals(inRota))
			return "";
		
		
		// Each string has one character per DayOfWeek value, in declaration order: the first
		// letter of the abbreviated day name when the day is in the set, otherwise "x". Example: a
		// day that is in the agreement but in no rota visit shows a letter in the first string and
		// "x" in the second.
		String s1 = Stream.of(DayOfWeek.values()).map(d -> inServiceAgreement.contains(d)?LocaleTerms.getAbbreviatedDayName(d):"x").map(s -> s.substring(0, 1)).collect(Collectors.joining(""));
		String s2 = Stream.of(DayOfWeek.values()).map(d -> inRota.contains(d)?LocaleTerms.getAbbreviatedDayName(d):"x").map(s -> s.substring(0, 1)).collect(Collectors.joining(""));
		
		return s1 + " hhv " + s2;
	}

}
