package dk.jalrolix.dispatch.planning.optaplanner;

import ai.timefold.solver.core.api.domain.entity.PlanningEntity;
import ai.timefold.solver.core.api.domain.variable.InverseRelationShadowVariable;

@PlanningEntity
public interface OptaStandstill {

    /**
     * A bit mask of active days over the planning window.
     */
    public abstract long getDays();

    public abstract Integer getDepartureTime();

    /**
     * Maintained by the solver from each visit's previousStandstill.
     */
    @InverseRelationShadowVariable(sourceVariableName = "previousStandstill")
    OptaVisit getNextVisit();

    void setNextVisit(OptaVisit visit);
}
