package dk.jalrolix.dispatch.planning.transport;

import ai.timefold.solver.core.api.domain.entity.PlanningEntity;
import ai.timefold.solver.core.api.domain.variable.InverseRelationShadowVariable;

import dk.jalrolix.dispatch.location.GeoLocation;

/**
 * Anchor of a vehicle chain: either the vehicle itself or a visit that others can follow.
 */
@PlanningEntity
public interface TransportStandstill {

    String getId();

    GeoLocation getLocation();

    TransportVehicle getVehicle();

    Integer getVisitIndex();

    /**
     * Kept up to date by the solver as the inverse of each visit's previousStandstill.
     */
    @InverseRelationShadowVariable(sourceVariableName = "previousStandstill")
    TransportVisit getNextVisit();

    void setNextVisit(TransportVisit nextVisit);

}
