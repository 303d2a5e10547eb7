/*
 * Checks a service visit's time-relation constraints by handing it to TimeRelationFulfilledUtil.
 * That util resolves related visits through the given calendar lookup and reports either a missing
 * fulfillment or an unfulfilled constraint. The visit is also rechecked when its own relations
 * change or its service agreement's constraints change.
 */
package dk.jalrolix.dispatch.validation.servicevisit;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.admin.ServiceAgreementTimeRelationUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitTimeRelationUtil;
import dk.jalrolix.dispatch.resource.ResourceProviderGetResource;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.TimeRelationFulfilledUtil;

import java.util.List;

public class TimeRelationFulfilled extends AbstractServiceVisitValidator {

    private TimeRelationFulfilledUtil<ServiceVisit> util;

    private final TimeRelationUtil<ServiceAgreement> saTimeRelationUtil = new ServiceAgreementTimeRelationUtil();

    private final TimeRelationUtil<ServiceVisit> visitTimeRelationUtil;

    public TimeRelationFulfilled(
            ServiceAgreementService serviceAgreementService,
            ResourceProviderGetResource<ServiceVisit> routeCalendar,
            ResourceProviderGetResource<RotaVisit> rota) {
        // Built from the rota and agreement service, and shared with util so both use the same
        // relation logic.
        this.visitTimeRelationUtil = new ServiceVisitTimeRelationUtil(rota,
                serviceAgreementService);
        // The first sub-type is for a missing fulfillment, the second for an unfulfilled
        // constraint.
        this.util = new TimeRelationFulfilledUtil<>(routeCalendar,
                SubType.Visit_MissingTimeRelationConstraintFulfillment,
                SubType.Visit_UnfulfilledTimeRelationConstraint,
                visitTimeRelationUtil);
    }

    @Override
    public boolean isValidationNeeded(ServiceVisit prev, ServiceVisit current) {
        // Rechecks when the base class asks for it or when relations differ between prev and
        // current.
        return super.isValidationNeeded(prev, current)
                || TimeRelationUtil.changedRelations(prev, current);
    }

    @Override
    public boolean isValidationNeeded(ServiceAgreement prev,
            ServiceAgreement current) {
        return super.isValidationNeeded(prev, current)
                || saTimeRelationUtil.changedConstraints(prev, current);
    }

    @Override
    public List<Violation> calculate(ServiceVisit visit) throws Exception {
        // Checks against the date returned by getDate for the visit.
        return util.calculate(visit, getDate(visit));
    }

}
