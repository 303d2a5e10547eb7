package dk.jalrolix.dispatch.validation.impl;

import dk.jalrolix.dispatch.database.StorageException;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;

import java.time.LocalDate;

public class VisitValidatorUtil {

    /**
     * When the twin exists and overlaps this visit, the shared violation is stored on the twin and
     * null is returned. Otherwise this visit gets the violation, and a twin that is present has
     * its stored violation updated with the flag false.
     */
    public static Violation compareTwinVisits(String visitId, String twinVisitId,
            When visit, When twinVisit, LocalDate from, LocalDate to, AbstractValidationStorage storage) throws StorageException {
        SubType st = SubType.Visit_TooFewAssignedEmployees;
        Violation violation = null;
        if (twinVisitId != null && visitOverlap(visit, twinVisit)) {
            Violation vi = new ViolationImpl(st, twinVisitId, from, to);
            storage.updateSingleViolation(twinVisitId, vi, true);
        } else {
            violation = new ViolationImpl(st, visitId, from, to);
            if (twinVisit != null) {
                Violation vi = new ViolationImpl(st, twinVisitId, from, to);
                storage.updateSingleViolation(twinVisitId, vi, false);
            }
        }
        return violation;
    }

    /**
     * Checks if the time of two visits overlap. Returns <code>true</code> if
     * and only if the overlap duration is 80% or more of the duration of the
     * shortest visit
     *
     * @param visit       the first visit.
     * @param othervisit  the second visit.
     *
     * @return boolean indicating if the two time slots overlap.
     */
    protected static boolean visitOverlap(When visit, When othervisit) {
        // Example: visit 10..70 and other 40..100 give min(70,100) - max(10,40) = 30. If the
        // shorter one lasts 60, 80% is 48, so 30 does not count.
        int overlap = Math.min(othervisit.getTo(), visit.getTo()) - Math.max(visit.getFrom(), othervisit.getFrom());
        // Zero means the slots only touch. Negative means they are disjoint.
        if (overlap <= 0) {
            return false;
        }
        return overlap >= .8 * Math.min(visit.getDuration(), othervisit.getDuration());
    }

}
