/*
 * Gives the same count for rota visits: planned top-level rota visits whose family holds a member
 * with a service-agreement id that the rota version of the hours validator flags. Routes, original
 * and stashed visits are not used.
 */
package dk.jalrolix.dispatch.planning.measures;

import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.validation.rotavisit.OutsideServiceAgreementHours;

import java.util.Collection;
import java.util.List;

public class ServicAgreementsNotFulfilledRotaMeasure implements PlanningMeasure<Route, RotaVisit>
{

    private OutsideServiceAgreementHours validator;

    public ServicAgreementsNotFulfilledRotaMeasure(PropertyService propertyService)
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
    public int calculate(PlanningProfile profile, Collection<Route> dayRoutes, List<RotaVisit> originalVisits, List<RotaVisit> plannedVisits, List<RotaVisit> stashedVisits)
    {
        // Family lookups see only the planned rota visits.
        RotaVisitFamilyUtil familyUtil = RotaVisitFamilyUtil.byCachedVisits(plannedVisits);

        long notFulfilled = plannedVisits.stream()
                .filter(v -> !ServiceVisitFamilyUtil.isChild(v)) //remove children
                .filter(v -> !familyUtil.testAll(v, child -> child.getServiceAgreementId() == null || validator.calculate(child).isEmpty())) //
                .count();
        return (int) notFulfilled;
    }

}
