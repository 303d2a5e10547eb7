package dk.jalrolix.dispatch.planning.optaplanner;

/**
 * A place in a route's list of visits: either the route itself or one of its visits.
 */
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
