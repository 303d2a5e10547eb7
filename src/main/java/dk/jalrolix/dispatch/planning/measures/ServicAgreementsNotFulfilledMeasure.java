/*
 * Counts planned top-level visits whose family has at least one member that has a service
 * agreement and is flagged by the service-agreement-hours validator. Routes, original and stashed
 * visits are not used.
 */
package dk.jalrolix.dispatch.planning.measures;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.validation.servicevisit.OutsideServiceAgreementHours;

import java.util.Collection;
import java.util.List;

public class ServicAgreementsNotFulfilledMeasure implements PlanningMeasure<DayRouteHeader, ServiceVisit>
{

    private OutsideServiceAgreementHours validator;

    public ServicAgreementsNotFulfilledMeasure(PropertyService propertyService)
    {
        // One validator is built per measure and reused on every call.
        validator = new OutsideServiceAgreementHours(propertyService);
    }

    @Override
    public boolean enabled()
    {
        return true;
    }

    @Override
    public int calculate(PlanningProfile profile, Collection<DayRouteHeader> dayRoutes, List<ServiceVisit> originalVisits, List<ServiceVisit> plannedVisits,
            List<ServiceVisit> stashedVisits)
    {
        // Family lookups see only the planned visits.
        ServiceVisitFamilyUtil familyUtil = ServiceVisitFamilyUtil.byCachedVisits(plannedVisits);

        long notFulfilled = plannedVisits.stream()
                .filter(v -> !ServiceVisitFamilyUtil.isChild(v)) //remove children
                .filter(v -> !familyUtil.testAll(v, child -> child.getServiceAgreement() == null || validator.calculate(child).isEmpty())) //
                .count();
        return (int) notFulfilled;
    }

}
