/*
 * Supplies a custom Timefold move selector: phaseStarted looks up the vehicles' visits list
 * variable, and createRandomMoveIterator then draws a random ride and a random target standstill
 * for each move. The RideMove it returns places the pickup first and then the delivery, looking up
 * each position when it executes, so the second placement sees the list as the first one left it.
 */
package dk.jalrolix.dispatch.planning.transport;

import ai.timefold.solver.core.impl.heuristic.selector.move.factory.MoveIteratorFactory;
import ai.timefold.solver.core.impl.score.director.InnerScoreDirector;
import ai.timefold.solver.core.impl.score.director.ScoreDirector;
import ai.timefold.solver.core.preview.api.domain.metamodel.PlanningListVariableMetaModel;
import ai.timefold.solver.core.preview.api.domain.metamodel.PositionInList;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.core.preview.api.move.MutableSolutionView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SequencedCollection;
import java.util.random.RandomGenerator;

/**
 * Builds random moves that take one ride and put its pickup behind a random standstill, with the
 * delivery right behind the pickup, so the whole ride moves to that standstill's vehicle. Only
 * random selection is supported.
 */
public class RideChangeMoveIteratorFactory implements MoveIteratorFactory<TransportSolution, Move<TransportSolution>> {

    /**
     * Null until phaseStarted runs.
     */
    private PlanningListVariableMetaModel<TransportSolution, TransportVehicle, TransportVisit> variableMetaModel = null;

    /**
     * Only random selection works here; size counting and ordered iteration throw.
     */
    @Override
    public long getSize(ScoreDirector<TransportSolution> scoreDirector) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<Move<TransportSolution>> createOriginalMoveIterator(ScoreDirector<TransportSolution> scoreDirector) {
        throw new UnsupportedOperationException();
    }

    /**
     * Must run before createRandomMoveIterator, because the moves are built on the list variable
     * found here.
     */
    @Override
    public void phaseStarted(ScoreDirector<TransportSolution> scoreDirector) {
        variableMetaModel = getVariableMetaModel(scoreDirector);
    }

    @Override
    public Iterator<Move<TransportSolution>> createRandomMoveIterator(ScoreDirector<TransportSolution> scoreDirector,
            RandomGenerator workingRandom) {
        // The lists are read from the working solution once per iterator, so every draw uses that
        // solution's own list objects.
        TransportSolution solution = scoreDirector.getWorkingSolution();
        List<TransportRide> rideList = solution.getRideList();
        List<TransportVehicle> vehicleList = solution.getVehicleList();
        List<TransportVisit> visitList = solution.getVisitList();
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                // next() removes nothing, so the iterator is endless while there is a ride and a
                // standstill outside it.
                return !rideList.isEmpty() && vehicleList.size() + visitList.size() >= 3;
            }

            @Override
            public Move<TransportSolution> next() {
                // The ride is drawn uniformly from all rides.
                TransportRide ride = rideList.get(workingRandom.nextInt(rideList.size()));
                TransportStandstill to;
                // Redraws until the target is neither visit of the ride, since a visit cannot be
                // placed behind itself or behind its own partner being moved.
                do {
                    // One index covers vehicles first, then visits.
                    int index = workingRandom.nextInt(vehicleList.size() + visitList.size());
                    // With 2 vehicles and 5 visits, index 0 or 1 picks a vehicle and index 4 picks
                    // visitList.get(2).
                    to = index < vehicleList.size() ? vehicleList.get(index) : visitList.get(index - vehicleList.size());
                } while (to == ride.getPickupVisit() || to == ride.getDeliveryVisit());
                // The pickup goes behind the target and the delivery behind the pickup, so the
                // delivery ends directly after the pickup on the target's vehicle.
                return new RideMove(variableMetaModel,
                        List.of(ride.getPickupVisit(), ride.getDeliveryVisit()),
                        List.of(to, ride.getPickupVisit()));
            }
        };
    }

    static PlanningListVariableMetaModel<TransportSolution, TransportVehicle, TransportVisit> getVariableMetaModel(
            ScoreDirector<TransportSolution> scoreDirector) {
        // Casts to InnerScoreDirector to reach the solution descriptor's meta model; the variable
        // is the list named visits on TransportVehicle.
        return ((InnerScoreDirector<TransportSolution, ?>) scoreDirector).getSolutionDescriptor().getMetaModel()
                .genuineEntity(TransportVehicle.class).listVariable("visits", TransportVisit.class);
    }

    /**
     * Puts each visit, in turn, right behind its standstill: at the head of a vehicle's list, or
     * after a visit wherever that visit is when the step runs.
     */
    static class RideMove implements Move<TransportSolution> {
        private final PlanningListVariableMetaModel<TransportSolution, TransportVehicle, TransportVisit> variableMetaModel;
        private final List<TransportVisit> visits;
        private final List<TransportStandstill> behind;

        RideMove(PlanningListVariableMetaModel<TransportSolution, TransportVehicle, TransportVisit> variableMetaModel,
                List<TransportVisit> visits, List<TransportStandstill> behind) {
            this.variableMetaModel = variableMetaModel;
            this.visits = visits;
            this.behind = behind;
        }

        @Override
        public void execute(MutableSolutionView<TransportSolution> view) {
            // Each position is looked up afresh inside the loop, so the delivery's target index
            // reflects where the pickup sits after the first step.
            for (int i = 0; i < visits.size(); i++) {
                TransportVisit visit = visits.get(i);
                // The visit's current position, before this step moves it.
                PositionInList from = view.getPositionOf(variableMetaModel, visit).ensureAssigned();
                TransportVehicle toVehicle;
                int toIndex;
                if (behind.get(i) instanceof TransportVehicle vehicle) {
                    toVehicle = vehicle;
                    // Behind a vehicle means first in its list.
                    toIndex = 0;
                } else {
                    PositionInList after = view.getPositionOf(variableMetaModel, (TransportVisit) behind.get(i)).ensureAssigned();
                    toVehicle = after.entity();
                    // Behind a visit means the index right after that visit's current index.
                    toIndex = after.index() + 1;
                }
                TransportVehicle fromVehicle = from.entity();
                if (fromVehicle == toVehicle) {
                    // The index counts in the list without the moved visit.
                    if (from.index() < toIndex) {
                        // Example: a visit at index 1 that goes behind the visit at index 3 gets
                        // toIndex 4; once index 1 is removed that visit sits at 2, so the target
                        // becomes 3.
                        toIndex--;
                    }
                    // A visit already in place causes no change.
                    if (from.index() != toIndex) {
                        view.moveValueInList(variableMetaModel, fromVehicle, from.index(), toIndex);
                    }
                } else {
                    // Between lists, removing the visit from one list leaves the index in the
                    // other list unchanged.
                    view.moveValueBetweenLists(variableMetaModel, fromVehicle, from.index(), toVehicle, toIndex);
                }
            }
        }

        @Override
        public SequencedCollection<Object> getPlanningEntities() {
            LinkedHashSet<Object> entities = new LinkedHashSet<>();
            // Collects the vehicles of the moved visits and of the targets, without duplicates and
            // in insertion order; null vehicles are dropped next.
            visits.forEach(v -> entities.add(v.getVehicle()));
            behind.forEach(s -> entities.add(s.getVehicle()));
            entities.remove(null);
            return new ArrayList<>(entities);
        }

        @Override
        public SequencedCollection<Object> getPlanningValues() {
            // The moved values are the ride's two visits.
            return new ArrayList<>(visits);
        }

        @Override
        public String describe() {
            return "RideMove";
        }

        @Override
        public String toString() {
            return "RideMove " + visits + " behind " + behind;
        }
    }
}
