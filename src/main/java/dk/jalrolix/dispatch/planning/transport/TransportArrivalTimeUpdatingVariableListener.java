/*
 * Maintains the arrivalTime shadow value along each vehicle's chain of visits. afterEntityAdded
 * and afterVariableChanged call updateArrivalTime. That method recomputes arrival for the starting
 * visit and walks forward through getNextVisit. It brackets each write with score director
 * notifications and stops at the first visit whose stored arrival already matches. A visit's
 * arrival is the previous departure (or the depot ready time for the first visit) plus travel
 * time. That value is raised to the visit's ready time and may be pushed later to cut waiting
 * before the next visit of the same ride.
 */
package dk.jalrolix.dispatch.planning.transport;

import ai.timefold.solver.core.impl.score.director.ScoreDirector;

import java.util.Objects;

/**
 * Keeps arrivalTime up to date along a vehicle's list of visits whenever a visit's place in a
 * list changes. The solver's cascading update calls calculateArrivalTime for each visit from the
 * changed place on.
 */
public class TransportArrivalTimeUpdatingVariableListener {

    public TransportArrivalTimeUpdatingVariableListener() {
    }

    public void beforeEntityAdded(ScoreDirector<TransportSolution> scoreDirector, TransportVisit customer) {

    }

    public void afterEntityAdded(ScoreDirector<TransportSolution> scoreDirector, TransportVisit customer) {
        if (customer instanceof TransportVisit) {
            // The recomputation starts at the preceding visit because that visit's arrival depends
            // on its next visit: the downtime reduction reads getNextVisit.
            if (customer.getPreviousStandstill() instanceof TransportVisit) {
                customer = (TransportVisit) customer.getPreviousStandstill();
            }
            updateArrivalTime(scoreDirector, customer);
        }
    }

    public void beforeVariableChanged(ScoreDirector<TransportSolution> scoreDirector, TransportVisit customer) {

    }

    public void afterVariableChanged(ScoreDirector<TransportSolution> scoreDirector, TransportVisit customer) {
        if (customer instanceof TransportVisit) {
            updateArrivalTime(scoreDirector, customer);
        }
    }

    public void beforeEntityRemoved(ScoreDirector<TransportSolution> scoreDirector, TransportVisit customer) {

    }

    public void afterEntityRemoved(ScoreDirector<TransportSolution> scoreDirector, TransportVisit customer) {

    }

    protected void updateArrivalTime(ScoreDirector<TransportSolution> scoreDirector,
                                     TransportVisit sourceTransportVisit) {
        // Collect all necessary data
        Long departureTime = getPreviousDepartureTime(sourceTransportVisit);
        TransportVisit shadowTransportVisit = sourceTransportVisit;
        Long arrivalTime = calculateArrivalTime(shadowTransportVisit, departureTime);
        // The walk ends at the chain end, or at the first visit whose stored arrival equals the
        // new value. Visits after that point are left untouched.
        while (shadowTransportVisit != null
                && !Objects.equals(shadowTransportVisit.getArrivalTime(), arrivalTime)) {
            // Bracketing the write lets the score director register the shadow variable change.
            scoreDirector.beforeVariableChanged(shadowTransportVisit, "arrivalTime");
            shadowTransportVisit.setArrivalTime(arrivalTime);
            scoreDirector.afterVariableChanged(shadowTransportVisit, "arrivalTime");
            // The departure is read after the new arrival has been stored, and the next visit's
            // arrival is derived from it.
            departureTime = shadowTransportVisit.getDepartureTime();
            shadowTransportVisit = shadowTransportVisit.getNextVisit();
            // For the last visit, next is null, so the loop condition ends the walk.
            arrivalTime = calculateArrivalTime(shadowTransportVisit, departureTime);
        }
    }

    /**
     * The arrival time of the visit after the departure from its previous standstill.
     */
    public Long calculateArrivalTime(TransportVisit visit) {
        return calculateArrivalTime(visit, getPreviousDepartureTime(visit));
    }

    private Long getPreviousDepartureTime(TransportVisit sourceTransportVisit) {
        TransportStandstill previousStandstill = sourceTransportVisit.getPreviousStandstill();
        // Returns null when there is no predecessor. A vehicle as predecessor means this is the
        // first visit, so the depot ready time is used as the departure.
        return previousStandstill == null ? null : previousStandstill instanceof TransportVisit ?
                        ((TransportVisit) previousStandstill).getDepartureTime() :
                        ((TransportVehicle) previousStandstill).getDepot().getReadyTime();
    }

    /**
     * Same lookup as above, but it returns the previous visit's arrival; a vehicle still yields
     * the depot ready time.
     */
    private Long getPreviousArrivalTime(TransportVisit sourceTransportVisit) {
        TransportStandstill previousStandstill = sourceTransportVisit.getPreviousStandstill();
        return previousStandstill == null ? null : previousStandstill instanceof TransportVisit ?
                ((TransportVisit) previousStandstill).getArrivalTime() :
                ((TransportVehicle) previousStandstill).getDepot().getReadyTime();
    }

    private Long calculateArrivalTime(TransportVisit customer, Long previousDepartureTime) {
        if (customer == null || customer.getPreviousStandstill() == null) {
            // The customer is not on a chain, so there is no arrival time
            return null;
        }
        long d = customer.getDurationFromPreviousStandstill();
        // For example, departure 100 plus travel 20 gives 120.
        long myArrivalTime = previousDepartureTime + d;
        // Zero travel allows an earlier arrival: the later of the previous arrival and the
        // previous departure minus this visit's service duration. With previous arrival 50,
        // departure 80 and service 10, max(50, 70) gives 70 instead of 80.
        if(d == 0) {
            Long previousArrivalTime = getPreviousArrivalTime(customer);
            if (previousArrivalTime != null) {
                myArrivalTime = Math.max(previousArrivalTime, previousDepartureTime - customer.getServiceDuration());
            }
        }
        // Arrival is never before the ready time: a ready time of 130 with a computed 120 yields
        // 130.
        myArrivalTime = Math.max(customer.getReadyTime(), myArrivalTime);
        TransportVisit next = customer.getNextVisit();
        // Try to reduce downtime
        if (next != null && next.getRide().equals(customer.getRide())) {
            long durationToNextArrival = customer.getServiceDuration() + next.getDurationFromPreviousStandstill();
            long nextArrivalTime = myArrivalTime + durationToNextArrival;
            if (nextArrivalTime < next.getReadyTime()) {
                //downtime if we don't delay visit. We try to close the gap satisfying the due time
                myArrivalTime = Math.max(myArrivalTime,
                        Math.min(customer.getDueTime(), next.getReadyTime() - durationToNextArrival));
            }
        }
        return myArrivalTime;
    }

}
