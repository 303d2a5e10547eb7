package dk.jalrolix.dispatch.validation.servicevisit;

import dk.jalrolix.dispatch.calendar.PersonalVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.validation.impl.AbstractResourceValidator;

import java.time.LocalDate;

/**
 * Base class for validation rules for service calendar visits
 *
 */
public abstract class AbstractServiceVisitValidator
        extends AbstractResourceValidator<ServiceVisit> {

    /**
     * Violations for a service visit are dated by the visit's own date, not by the date of the
     * change that triggered validation.
     */
    @Override
    public LocalDate getDate(ServiceVisit visit) {
        return visit.getDate();
    }

    /**
     * Determines if service visit is to be included in validation. Only calendar owned
     * visits which are neither parents nor ad hoc visits are included.
     * 
     */
    @Override
    public boolean includeResource(ServiceVisit resource) {
        // Parent visits and ad hoc visits are never validated, and neither are visits currently
        // owned by anything other than the calendar.
        return resource.getCurrentOwner() == ServiceVisit.Origin.Calendar && 
                !ServiceVisitFamilyUtil.isParent(resource) && !resource.isAdHoc();
    }

    /**
     * Determines if a new version of the service visit resource triggers validation.
     * 
     */
    @Override
    public boolean isValidationNeeded(ServiceVisit prev, ServiceVisit current) {
        // Default implementation validate if currentOwner changes or if when changes
        return prev == null ||
                prev.getCurrentOwner() != current.getCurrentOwner() ||
                !current.when().equals(prev.when());
    }

    /**
     * Determines if a personal visit is relevant for calculating this violation rule for
     * this service visit resource.
     * 
     */
    @Override
    public boolean isValidationNeeded(PersonalVisit prev, PersonalVisit current) {
        // Any change to a personal visit re-runs the rule, since this base class cannot tell which
        // personal visits matter.
        return true;
    }

    /**
     * Determines if a rota visit is relevant for calculating this violation rule for this
     * service visit resource.
     * 
     */
    @Override
    public boolean isValidationNeeded(RotaVisit prev, RotaVisit current) {
        // Only deleted rota visits which are not parents trigger calculations in service visits
        return !RotaVisitFamilyUtil.isParent(current) && current.isDeleted();
    }
}
