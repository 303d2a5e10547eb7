/*
 * Flags service visits whose agreement needs two employees but whose twin visit is missing or does
 * not match. The required-employee count on the agreement picks the case. One employee needs
 * nothing. Two employees triggers a twin lookup in the route calendar and a comparison through
 * VisitValidatorUtil. Any other count gives a calculation-error violation. Visits are rechecked
 * when an agreement is new or its required employees or duration change.
 */
package dk.jalrolix.dispatch.validation.servicevisit;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitRelations;
import dk.jalrolix.dispatch.database.StorageException;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.AbstractValidationStorage;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;
import dk.jalrolix.dispatch.validation.impl.VisitValidatorUtil;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;

/**
 * This validator creates a violation if a visit, with a service agreement that
 * requires two visits, only has one visit connected to it, or if the twin
 * visits do not match each other.
 *
 */
public class TooFewAssignedEmployees extends AbstractServiceVisitValidator {

    private RouteCalendar calendar;
    /**
     * Passed on to compareTwinVisits.
     */
    private AbstractValidationStorage storage;

    public TooFewAssignedEmployees(RouteCalendar calendar,
            AbstractValidationStorage storage) {
        this.calendar = calendar;
        this.storage = storage;
    }

    @Override
    public boolean isValidationNeeded(ServiceAgreement prev,
            ServiceAgreement current) {
        // A null prev always requires validation. Otherwise both required employees and duration
        // are compared with !=.
        return prev == null || prev.getRequiredEmployees() != current
                .getRequiredEmployees()
                || prev.getDuration() != current.getDuration();
    }

    @Override
    public List<Violation> calculate(ServiceVisit visit)
            throws StorageException {
        List<Violation> violations = new LinkedList<>();
        ServiceAgreement sa = visit.getServiceAgreement();
        // This date is stamped on every violation produced here.
        LocalDate d = getDate(visit);
        // For example, a count of 0 or 3 falls to the default branch and gives a CalculationError.
        switch (sa.getRequiredEmployees()) {
            case 1: {
                break;
            }
            case 2: {
                String twinSA = VisitRelations.getTwinServiceAgreement(sa);
                // An agreement with no twin agreement gives no violation, even when it requires
                // two employees.
                if (twinSA != null) {
                    // The twin is searched on the visit's own scheduled date, which can differ
                    // from d.
                    ServiceVisit twinVisit = VisitRelations.
                            getTwin(visit, sa,
                                    visit.when().getLocalDate(), calendar);

                    Violation vi = null;
                    if (twinVisit != null) {
                        // A null result means no violation was found, and the null check below
                        // then skips adding one.
                        vi = VisitValidatorUtil.compareTwinVisits(
                                visit.getId(), twinVisit.getId(),
                                visit.when(), twinVisit.when(),
                                d, d, storage);
                    } else {
                        // create violation
                        vi = new ViolationImpl(
                                SubType.Visit_TooFewAssignedEmployees,
                                visit.getId(), d);
                    }
                    // Covers the null from compareTwinVisits, so the list holds at most one
                    // violation.
                    if (vi != null) {
                        violations.add(vi);
                    }
                }
                break;
            }
            default: {
                Violation vi = new ViolationImpl(
                        SubType.CalculationError,
                        visit.getId(), d);
                violations.add(vi);
            }
        }
        return violations;
    }
}
