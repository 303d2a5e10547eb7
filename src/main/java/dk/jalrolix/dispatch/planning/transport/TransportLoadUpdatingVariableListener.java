/*
 * One static function derives a visit's load from the load already computed for its previous
 * visit, so loads are only right when they are computed in list order.
 */
package dk.jalrolix.dispatch.planning.transport;

/**
 * Keeps the load of the visits up to date along a vehicle's list of visits: a pickup adds the
 * size of its ride to the load of the previous standstill, a delivery removes it. The vehicle
 * itself starts empty. The solver's cascading update calls calculateLoad for each visit from the
 * changed place on.
 */
public class TransportLoadUpdatingVariableListener {

    /**
     * Null while the visit is unassigned.
     */
    public static Integer calculateLoad(TransportVisit visit) {
        TransportStandstill previousStandstill = visit.getPreviousStandstill();
        if (previousStandstill == null) {
            return null;
        }
        // Example: a previous load of 3 and a pickup of size 2 give 5; the matching delivery then
        // brings it back to 3.
        int previousLoad = previousStandstill instanceof TransportVisit previousVisit && previousVisit.getLoad() != null
                ? previousVisit.getLoad() : 0;
        return visit.getVisitType() == TransportVisitType.PICKUP ? previousLoad + visit.getRideSize()
                : previousLoad - visit.getRideSize();
    }
}
