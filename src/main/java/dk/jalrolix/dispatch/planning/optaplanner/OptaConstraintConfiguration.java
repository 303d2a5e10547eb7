/*
 * Turns the solver's tuning inputs into a Timefold ConstraintWeightOverrides that maps constraint
 * names to hard or soft weights, and also keeps a delays list. Several constraint names share one
 * input weight. The customerOnSeveralRoutesOnce flag sends customerOnSeveralRoutesWeight to
 * exactly one of sameRoute and sameRouteOnce and sets the other to zero. Each weight is multiplied
 * by 1000 before it becomes a long score.
 */
package dk.jalrolix.dispatch.planning.optaplanner;

import ai.timefold.solver.core.api.domain.solution.ConstraintWeightOverrides;
import ai.timefold.solver.core.api.score.HardSoftScore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OptaConstraintConfiguration
{

    /**
     * Kept exactly as passed to the constructor and returned unchanged by getDelays.
     */
    private final List<Integer> delays;
    private ConstraintWeightOverrides<HardSoftScore> constraintWeightOverrides;

    public OptaConstraintConfiguration(double routeQualificationW, double hardCodedRoute, double stashForbidden, double unassignedForbidden,
        double timeRelationDifferentRoute, double customerEmployeeMismatch, double illegalArrivalTimeCostW,
        double finishedAfterRouteDueTime, double distanceInKilometersCost, double deviationArrivalTimeCost,
        double deviationExpectedTimeCost, double deviationExpectedTimeInformCost, double deviationLockedTimeCost, double timeRelationCostWeight,
        double idleCost, double startPauseCost, double transportCost, double differentRoute, double poolCustomerVisits,
        double poolSameLocationVisits, double differentOrder, double customerOnSeveralRoutesWeight, double visitProfileNewEmployeeWeight,
        double stashCost, List<Integer> delays, boolean customerOnSeveralRoutesOnce)
    {
        // The keys are constraint names, and the overrides apply each weight to the constraint
        // with that name.
        Map<String, HardSoftScore> constraintWeightMap = new HashMap<>();
        constraintWeightMap.put("routeQualification", ofHard(routeQualificationW));

        constraintWeightMap.put("hardcodedRoute", ofHard(hardCodedRoute));
        constraintWeightMap.put("stashForbidden", ofHard(stashForbidden));
        constraintWeightMap.put("unassignedForbidden", ofHard(unassignedForbidden));

        constraintWeightMap.put("timeRelationDifferentRoute", ofHard(timeRelationDifferentRoute));
        // slaveVisitSameRoute has no input of its own and reuses the timeRelationDifferentRoute
        // hard weight.
        constraintWeightMap.put("slaveVisitSameRoute", ofHard(timeRelationDifferentRoute));
        constraintWeightMap.put("employeeMismatch", ofHard(customerEmployeeMismatch));

        // timeRelationCostWeight also drives timeRelationCost below, so slave-visit time
        // differences and time-relation costs are weighted alike.
        constraintWeightMap.put("slaveVisitDifferentTimeCost", ofSoft(timeRelationCostWeight));

        // One weight covers arriving both too early and too late, once the deviation is counted.
        constraintWeightMap.put("arrivalBeforeReadyTimeWithDeviation", ofSoft(illegalArrivalTimeCostW));
        constraintWeightMap.put("arrivalAfterDueTimeWithDeviation", ofSoft(illegalArrivalTimeCostW));
        constraintWeightMap.put("finishedAfterRouteDueTime", ofSoft(finishedAfterRouteDueTime));
        // The kilometre weight applies to the leg between visits and to the final leg back to the
        // end of the route.
        constraintWeightMap.put("distanceToPreviousStandstill", ofSoft(distanceInKilometersCost));
        constraintWeightMap.put("distanceFromLastVisitToEndOfRoute", ofSoft(distanceInKilometersCost));

        // These two constraints, without deviation, share deviationArrivalTimeCost, which is
        // separate from the illegalArrivalTimeCostW used above.
        constraintWeightMap.put("arrivalAfterDueTime", ofSoft(deviationArrivalTimeCost));
        constraintWeightMap.put("arrivalBeforeReadyTime", ofSoft(deviationArrivalTimeCost));
        constraintWeightMap.put("deviationExpectedTime", ofSoft(deviationExpectedTimeCost));
        constraintWeightMap.put("deviationExpectedTimeInform", ofSoft(deviationExpectedTimeInformCost));
        constraintWeightMap.put("lockedVisitDeviation", ofSoft(deviationLockedTimeCost));

        constraintWeightMap.put("timeRelationCost", ofSoft(timeRelationCostWeight));

        constraintWeightMap.put("idleCost", ofSoft(idleCost));
        constraintWeightMap.put("pauseCost", ofSoft(startPauseCost));
        constraintWeightMap.put("transportCost", ofSoft(transportCost));
        // The transport weight also covers the trip from the last visit to the end of the route.
        constraintWeightMap.put("transportFromLastVisitToEndOfRoute", ofSoft(transportCost));

        constraintWeightMap.put("differentRoute", ofSoft(differentRoute));
        constraintWeightMap.put("poolCustomerVisits", ofSoft(poolCustomerVisits));
        constraintWeightMap.put("poolSameLocationVisits", ofSoft(poolSameLocationVisits));
        constraintWeightMap.put("differentOrder", ofSoft(differentOrder));
        // For example, with the flag true and a weight of 2.5, sameRoute gets soft 0 and
        // sameRouteOnce gets soft 2500.
        constraintWeightMap.put("sameRoute", ofSoft(customerOnSeveralRoutesOnce ? 0 : customerOnSeveralRoutesWeight));
        constraintWeightMap.put("sameRouteOnce", ofSoft(customerOnSeveralRoutesOnce ? customerOnSeveralRoutesWeight : 0));
        constraintWeightMap.put("visitProfile", ofSoft(visitProfileNewEmployeeWeight));

        constraintWeightMap.put("stashCost", ofSoft(stashCost));

        // Only the wrapped overrides are kept, so the map cannot be changed after construction
        // through this class.
        this.constraintWeightOverrides = ConstraintWeightOverrides.of(constraintWeightMap);

        this.delays = delays;
    }

    /**
     * Scales the weight by 1000 so that fractional inputs keep three decimals in the long score.
     */
    private HardSoftScore ofSoft(double score)
    {
        // The long cast truncates toward zero, so 0.0015 becomes 1 and -1.2345 becomes -1234, and
        // any digits beyond three decimals are lost.
        return HardSoftScore.ofSoft((long) (score * 1000d));
    }

    /**
     * Uses the same scaling for hard weights, so a hard input of 1 yields a hard score of 1000.
     */
    private HardSoftScore ofHard(double score)
    {
        return HardSoftScore.ofHard((long) (score * 1000d));
    }

    public ConstraintWeightOverrides<HardSoftScore> getConstraintWeightOverrides()
    {
        return constraintWeightOverrides;
    }

    /**
     * Returns the same list reference that the constructor received, not a copy.
     */
    public List<Integer> getDelays()
    {
        return delays;
    }
}
