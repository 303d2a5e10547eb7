/*
 * Gathers one planning problem for the Timefold solver and carries its result in the HardSoftScore
 * field. The routes and visits are the planning entities, and they also serve as the value ranges
 * routeRange and visitRange. OptaRoute's visits list variable draws its values from visitRange.
 * delayRange supplies integer values copied from the constraint configuration's delays. The
 * location and sub route lists are problem facts, which the shorter constructor leaves empty.
 */
package dk.jalrolix.dispatch.planning.optaplanner;

import ai.timefold.solver.core.api.domain.solution.ConstraintWeightOverrides;
import ai.timefold.solver.core.api.domain.solution.PlanningEntityCollectionProperty;
import ai.timefold.solver.core.api.domain.solution.PlanningScore;
import ai.timefold.solver.core.api.domain.solution.PlanningSolution;
import ai.timefold.solver.core.api.domain.solution.ProblemFactCollectionProperty;
import ai.timefold.solver.core.api.domain.valuerange.ValueRangeProvider;
import ai.timefold.solver.core.api.score.HardSoftScore;

import dk.jalrolix.dispatch.location.GeoLocation;

import java.util.ArrayList;
import java.util.List;

@PlanningSolution
public class OptaSolution {

    private String name;
    private int days;

    private List<Integer> delayRange;
    
    @ProblemFactCollectionProperty
    private List<GeoLocation> locationList;

    @ProblemFactCollectionProperty
    private List<OptaSubRoute> subRoutes;

    @PlanningEntityCollectionProperty
    @ValueRangeProvider(id = "routeRange")
    private List<OptaRoute> routes;

    @PlanningEntityCollectionProperty
    @ValueRangeProvider(id = "visitRange")
    private List<OptaVisit> visits;

    /**
     * Holds only the weight overrides taken from the OptaConstraintConfiguration passed to the
     * constructor, not the configuration itself.
     */
    private ConstraintWeightOverrides<HardSoftScore> constraintConfiguration;
    
    @PlanningScore
    private HardSoftScore score;

    /**
     * The range is published through this getter, not through the field, so it is read through
     * getDelayRange.
     */
    @ValueRangeProvider(id = "delayRange")
    public List<Integer> getDelayRange() {
        return delayRange;
    }

    public void setDelayRange(List<Integer> delays) {
        this.delayRange = delays;
    }
    

    /**
     * Leaves every field null, including delayRange and constraintConfiguration, until setters
     * fill them.
     */
    public OptaSolution() {
    }

    public OptaSolution(String name,
            int days,
            List<GeoLocation> locationList,
            List<OptaSubRoute> subRoutes,
            List<OptaRoute> routes,
            List<OptaVisit> visits,
            OptaConstraintConfiguration constraintConfiguration
            ) {
        this.name = name;
        this.days = days;
        this.locationList = locationList;
        this.subRoutes = subRoutes;
        this.routes = routes;
        this.visits = visits;
        // constraintConfiguration must be non-null, since both of these lines dereference it.
        this.constraintConfiguration = constraintConfiguration.getConstraintWeightOverrides();
        // The delays are copied into a new ArrayList, so adding to or removing from the
        // configuration's collection later leaves this range unchanged.
        this.delayRange = new ArrayList<Integer>(constraintConfiguration.getDelays());
    }

    /**
     * The routes hold their own sub routes and find visit locations themselves, so no location
     * list or sub route list is given.
     */
    public OptaSolution(String name,
            int days,
            List<OptaRoute> routes,
            List<OptaVisit> visits,
            OptaConstraintConfiguration constraintConfiguration) {
        this(name, days, new ArrayList<>(), new ArrayList<>(), routes, visits, constraintConfiguration);
    }

    public ConstraintWeightOverrides<HardSoftScore> getConstraintConfiguration() {
        return constraintConfiguration;
    }

    public void setConstraintConfiguration(ConstraintWeightOverrides<HardSoftScore> config) {
        this.constraintConfiguration = config;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public List<GeoLocation> getLocationList() {
        return locationList;
    }

    public void setLocationList(List<GeoLocation> locationList) {
        this.locationList = locationList;
    }

    public List<OptaSubRoute> getSubRoutes() {
        return subRoutes;
    }

    public void setSubRoutes(List<OptaSubRoute> subRoutes) {
        this.subRoutes = subRoutes;
    }

    public List<OptaRoute> getRoutes() {
        return this.routes;
    }

    public void setRoutes(List<OptaRoute> routes) {
        this.routes = routes;
    }

    public List<OptaVisit> getVisits() {
        return visits;
    }

    public void setVisits(List<OptaVisit> visits) {
        this.visits = visits;
    }

    public HardSoftScore getScore() {
        return this.score;
    }

    public void setScore(HardSoftScore score) {
        // Receives the HardSoftScore computed for this solution; it stays null until a score is
        // set.
        this.score = score;
    }

}
