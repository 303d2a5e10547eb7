package dk.jalrolix.dispatch.planning.optaplanner;

import ai.timefold.solver.core.api.domain.entity.PlanningEntity;

@PlanningEntity
public interface OptaStandstill {

    /**
     * A bit mask of active days over the planning window.
     */
    public abstract long getDays();

    public abstract Integer getDepartureTime();

    OptaRoute getRoute();

    OptaLocation getOptaLocation(short index);

    OptaVisit getNextVisit();

    void setNextVisit(OptaVisit visit);
}
