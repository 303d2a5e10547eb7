/*
 * Flags rota visits whose service agreement needs more than one employee but that lack a matching
 * twin visit. Only visits whose agreement requires a count other than one are included. For two
 * employees, calculate finds the twin agreement through VisitRelations and searches the rota for a
 * live counterpart visit. It then either compares the two visits' times through VisitValidatorUtil
 * with the validation storage, or reports too few employees. Any other count, or an exception in
 * the two-employee path, yields a CalculationError.
 */
package dk.jalrolix.dispatch.validation.rotavisit;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.VisitRelations;
import dk.jalrolix.dispatch.database.StorageException;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.AbstractValidationStorage;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;
import dk.jalrolix.dispatch.validation.impl.VisitValidatorUtil;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class TooFewAssignedEmployees extends AbstractRotaVisitValidator {
	private AbstractValidationStorage storage;

	public TooFewAssignedEmployees(Rota rota, AbstractValidationStorage storage) {
		this.rota = rota;
		this.storage = storage;
	}

	@Override
	public boolean isValidationNeeded(ServiceAgreement prev, ServiceAgreement current) {
		// A null prev means the agreement is new and must be checked, which also keeps the later
		// prev calls from running on null.
		return prev == null || prev.getRequiredEmployees() != current.getRequiredEmployees()
				|| prev.getDuration() != current.getDuration();
	}

	@Override
	public boolean includeResource(RotaVisit visit) {
		// A visit with no agreement or a null employee count is excluded through orElse(false),
		// and so is a single-employee agreement, since it needs no twin.
		return super.includeResource(visit) && Optional.ofNullable(visit.getServiceAgreement())
				.map(ServiceAgreement::getRequiredEmployees).map(n -> n.intValue() != 1).orElse(false);
	}

	@Override
	public List<Violation> calculate(RotaVisit visit) throws StorageException {
		List<Violation> violations = new LinkedList<Violation>();
		ServiceAgreement sa = visit.getServiceAgreement();
		LocalDate d = getDate(visit);
		switch (sa.getRequiredEmployees()) {
		// This case yields no violation, and includeResource already filters single-employee
		// agreements out.
		case 1: {
			break;
		}
		case 2: {
			try {
				String twinSA = VisitRelations.getTwinServiceAgreement(sa);
				// With no twin agreement, the visit produces no violation at all.
				if (twinSA != null) {
					List<RotaVisit> twinVisits = rota.getResourcesBySource(ServiceAgreement.class, twinSA);
					RotaVisit twinVisit = null;
					for (RotaVisit rv : twinVisits) {
						// The visit itself and deleted visits are skipped, and if several
						// candidates match, the last one in the list is kept.
						if (!rv.getId().equals(visit.getId()) && !rv.isDeleted()) {
							// Visits that are not every-nth-week match their twin on the same set
							// of days, while every-nth-week visits match on anchor date instead.
							if (visit.getFrequency().getKind() != VisitFrequency.Kind.EveryNthWeek) {
								if (rv.getDays().equals(visit.getDays())) {
									twinVisit = rv;
								}
							} else {
								if (rv.getAnchorDate().equals(visit.getAnchorDate())) {
									twinVisit = rv;
								}
							}
						}
					}
					Violation vi;
					if (twinVisit != null) {

						// Both dates are the current visit's date, and a null result means the
						// comparison found no violation.
						vi = VisitValidatorUtil.compareTwinVisits(visit.getId(), twinVisit.getId(), visit.when(),
								twinVisit.when(), d, d, storage);
					} else {
						SubType st = SubType.RotaVisit_TooFewAssignedEmployees;
						vi = new ViolationImpl(st, visit.getId(), d);
					}
					if (vi != null) {
						violations.add(vi);
					}
				}
			} catch (Exception e) {
				Violation vi = new ViolationImpl(SubType.CalculationError, visit.getId(), d);
				violations.add(vi);
			}
			break;
		}
		// Counts other than one or two are reported as a CalculationError, not checked.
		default: {
			Violation vi = new ViolationImpl(SubType.CalculationError, visit.getId(), d);
			violations.add(vi);
		}
		}
		return violations;

	}

	private Rota rota;

}
