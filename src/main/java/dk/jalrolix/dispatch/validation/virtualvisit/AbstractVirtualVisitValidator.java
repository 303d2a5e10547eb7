/*
 * Shared base for checks on service visits that are currently owned by the rota. It limits
 * validation to rota-owned visits that are not family parents and decides which changes trigger
 * revalidation. It also turns two flags into at most one violation: whether the day's actual
 * assignment breaks the rule, and whether the rota's default plan does.
 */
package dk.jalrolix.dispatch.validation.virtualvisit;

import dk.jalrolix.dispatch.calendar.PersonalVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.ViolationState;
import dk.jalrolix.dispatch.validation.impl.AbstractResourceValidator;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;

import java.time.LocalDate;

public abstract class AbstractVirtualVisitValidator extends AbstractResourceValidator<ServiceVisit> {

    /**
     * Only the service side violated gives a violation built without an explicit state. Only the
     * rota side violated gives a Cancelled violation. Neither side, or both, gives null. For
     * example, an avoided employee on the day route but an acceptable route default gives the
     * first case.
     */
    protected Violation getViolation(ServiceVisit visit, SubType subType, boolean hasServiceVisitViolation, boolean hasRotaVisitViolation) {
        if (hasServiceVisitViolation && !hasRotaVisitViolation) {
            // Service visit violation persists and rota visit violation is resolved.
            return new ViolationImpl(subType, visit.getId(), getDate(visit));
        } else if (!hasServiceVisitViolation && hasRotaVisitViolation) {
            // Service visit violation is resolved and rota visit violation persists.
            return new ViolationImpl(subType, visit.getId(), getDate(visit), ViolationState.Cancelled);
        }

        // Not violation or violation in both service and rota
        return null;
    }

    @Override
    public LocalDate getDate(ServiceVisit visit) {
        return visit.getDate();
    }


    @Override
    public boolean includeResource(ServiceVisit resource) {
        return resource.getCurrentOwner() == ServiceVisit.Origin.Rota
                && !ServiceVisitFamilyUtil.isParent(resource);
    }

    @Override
    public boolean isValidationNeeded(ServiceVisit prev, ServiceVisit current) {
        // A change in origin is interpreted as a recalculation of the visit.
        return prev == null || prev.getCurrentOwner() != current.getCurrentOwner();
    }

    @Override
    public boolean isValidationNeeded(PersonalVisit prev, PersonalVisit current) {
        return false;
    }

    @Override
    public boolean isValidationNeeded(RotaVisit prev, RotaVisit current) {
        // Rota visit changes alone trigger revalidation only when a non-parent visit is deleted;
        // subclasses add further triggers.
        return !RotaVisitFamilyUtil.isParent(current) && current.isDeleted();
    }


}
