/*
 * Checks that the rota holds the right number of visits for a service agreement. It first fetches
 * the non-deleted visits sourced from the agreement. For a daily frequency, each day in the
 * agreement's visit hours must be covered by exactly one visit; for any other frequency, the
 * agreement must have exactly one visit. Missing or excess visits are reported over the
 * agreement's start-to-end dates, with one violation per day for daily agreements.
 */
package dk.jalrolix.dispatch.validation.serviceagreement;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;
import dk.jalrolix.dispatch.version.ResourceUtil;

import java.time.LocalDate;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FrequencyFulfillment extends AbstractServiceAgreementValidator {

	public FrequencyFulfillment(Rota rota, ServiceAgreementService serviceAgreementService) {
		super(serviceAgreementService);
		this.rota = rota;
	}

	@Override
	public List<Violation> calculate(ServiceAgreement sa) {
		List<Violation> violations = new LinkedList<>();
		List<RotaVisit> visits = ResourceUtil
				.pruneDeleted(rota.getResourcesBySource(ServiceAgreement.class, sa.getId()));
		LocalDate f = sa.getStartDate();
		LocalDate t = sa.getEndDate();
		if (sa.getVisitFrequency().getKind() == VisitFrequency.Kind.Daily) {
			Map<DayOfWeek, Integer> daygroupCount = new EnumMap<>(DayOfWeek.class);
			for (DayOfWeek day : sa.getVisitHours().getDays()) {
				// Each required day starts at -1 so that exactly one covering visit brings it to
				// 0. For example, two visits on a required Monday give -1+1+1 = 1, which is an
				// excess, while a Monday with no visit stays at -1, which is missing.
				daygroupCount.put(day, -1);
			}
			for (RotaVisit v : visits) {
				for (DayOfWeek day : v.getDays()) {
					Integer current = daygroupCount.get(day);
					// A day missing from the visit hours starts at 1 when it is first seen, so any
					// visit on a day that is not required is reported as excess.
					daygroupCount.put(day, current != null ? current + 1 : 1);
				}
			}
			for (Map.Entry<DayOfWeek, Integer> entry : daygroupCount.entrySet()) {
				DayOfWeek day = entry.getKey();
				Map<String, String> prop = new TreeMap<>();
				// The property map names the affected day under the key DayOfWeek, so each
				// violation identifies its day.
				prop.put(DayOfWeek.class.getSimpleName(), day.name());
				switch (entry.getValue()) {
				case -1: {
					violations.add(
							new ViolationImpl(SubType.ServiceAgreement_MissingVisitsInRota, sa.getId(), f, t, prop));
					break;
				}
				case 0: {
					break;
				}
				default: {
					violations.add(
							new ViolationImpl(SubType.ServiceAgreement_ExcessVisitsInRota, sa.getId(), f, t, prop));
				}
				}
			}
		} else {
			// Non-daily agreements compare only the total visit count, not which days the visits
			// fall on.
			switch (visits.size()) {
			case 0: {
				violations.add(new ViolationImpl(SubType.ServiceAgreement_MissingVisitsInRota, sa.getId(), f, t));
				break;
			}
			case 1: {
				// everything fine so no violations!
				break;
			}
			default: {
				violations.add(new ViolationImpl(SubType.ServiceAgreement_ExcessVisitsInRota, sa.getId(), f, t));
				break;
			}
			}
		}
		return violations;
	}

	private Rota rota;
}
